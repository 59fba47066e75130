/*
 * Checks that the broker connection factory takes its host and virtual host from the system
 * properties set in TestSupport, and that it can reach the local RabbitMQ.
 */
package com.renleza.killbill.billing.plugin.cdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.junit.Test;

public class CDRActivatorTest extends TestSupport {

	@Test
	public void brokerConnectionOpensFromTheSystemProperties() throws Exception {
		ConnectionFactory factory = CDRActivator.prepareConnectionFactory();

		assertEquals("127.0.0.1", factory.getHost());
		assertEquals("/", factory.getVirtualHost());
		// try-with-resources closes this extra connection; the shared connection from TestSupport
		// is closed separately in closeBroker.
		try (Connection opened = factory.newConnection()) {
			assertTrue(opened.isOpen());
		}
	}
}
