/*
 * Subscription section of the health-check response; active holds the count.
 */
package com.renleza.killbill.billing.plugin.cdr.model;

import lombok.Data;

@Data
public class HealthCheckSubscription {
	private Long active;
}
