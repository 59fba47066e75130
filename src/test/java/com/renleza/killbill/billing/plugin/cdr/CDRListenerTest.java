/*
 * Drives CDRListener with mocked Kill Bill bus events and checks what reaches the RabbitMQ queue
 * and the database. Each test first stages table rows and a mocked invoice, then fires one event
 * through handle, then reads the published message, the invoice_publish_status row and the stored
 * item rows. Together the tests fix three outcomes: an invoice creation publishes one message with
 * every item enriched, other event types leave no trace, and a failed lookup throws, publishes
 * nothing and records the status as false.
 */
package com.renleza.killbill.billing.plugin.cdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.Test;
import org.killbill.billing.entitlement.api.Subscription;
import org.killbill.billing.entitlement.api.SubscriptionApiException;
import org.killbill.billing.invoice.api.InvoiceItem;
import org.killbill.billing.invoice.api.InvoiceItemType;
import org.killbill.billing.notification.plugin.api.ExtBusEvent;
import org.killbill.billing.notification.plugin.api.ExtBusEventType;

public class CDRListenerTest extends TestSupport {

	/**
	 * Builds a new listener for each event over the shared mocks, DBI, connection and mapper; the
	 * event's object id carries the invoice id.
	 */
	private void handle(ExtBusEventType type, UUID invoiceId) {
		ExtBusEvent event = mock(ExtBusEvent.class);
		when(event.getEventType()).thenReturn(type);
		when(event.getObjectId()).thenReturn(invoiceId);
		when(event.getAccountId()).thenReturn(accountId);
		when(event.getTenantId()).thenReturn(tenantId);
		new CDRListener(logService, killbillApi, dbi, null, connection, mapper).handleKillbillEvent(event);
	}

	@Test
	public void invoiceCreationPublishesEachItemWithItsCategories() throws Exception {
		// The row is keyed by the base name gold-monthly, yet items planned as gold-monthly and
		// gold-monthly-12 both receive its categories (asserted below), so the numeric suffix is
		// matched back to the base row.
		plan("gold-monthly", "SUBSCRIPTION", "REVENUE_PLANS", "svc-plan");
		// The usage item is found through product_slug calls; its original_product_slug value,
		// voice-calls, comes back as overriddenUsageName.
		sql("insert into cartwheel_flavor (product_slug, product_category, original_product_slug, stcs_chart_of_accounts_category, service_id) values ('calls', 'USAGE', 'voice-calls', 'REVENUE_USAGE', 'svc-usage')");
		UUID invoiceId = UUID.randomUUID();
		InvoiceItem fixed = item(invoiceId, InvoiceItemType.FIXED, "gold-monthly", null);
		InvoiceItem recurring = item(invoiceId, InvoiceItemType.RECURRING, "gold-monthly-12", null);
		InvoiceItem usage = item(invoiceId, InvoiceItemType.USAGE, null, "calls");
		UUID knownSubscription = UUID.randomUUID();
		Subscription subscription = mock(Subscription.class);
		when(subscription.getExternalKey()).thenReturn("gold-key");
		// Deep stubs let the chained call be stubbed directly; only this subscription id yields an
		// external key.
		when(killbillApi.getSubscriptionApi().getSubscriptionForEntitlementId(eq(knownSubscription), any())).thenReturn(subscription);
		when(fixed.getSubscriptionId()).thenReturn(knownSubscription);
		when(recurring.getSubscriptionId()).thenReturn(knownSubscription);
		UUID unknownSubscription = UUID.randomUUID();
		when(usage.getSubscriptionId()).thenReturn(unknownSubscription);
		// A failed subscription lookup does not stop the publish: that item still goes out, with
		// an empty string as its subscriptionExternalKey.
		when(killbillApi.getSubscriptionApi().getSubscriptionForEntitlementId(eq(unknownSubscription), any()))
				.thenThrow(new SubscriptionApiException(new RuntimeException("gone"), 0, "gone"));
		invoice(invoiceId, fixed, recurring, usage);

		handle(ExtBusEventType.INVOICE_CREATION, invoiceId);

		JsonNode message = published();
		assertEquals(accountId.toString(), message.get("account").get("id").asText());
		// The payment method type is a fixed value expected on every message.
		assertEquals("STC", message.get("paymentMethodType").asText());
		JsonNode items = message.get("invoice").get("invoiceItems");
		assertEquals(invoiceId.toString(), message.get("invoice").get("id").asText());
		// All three item types are kept, in the invoice's order, so index 0 is the fixed item and
		// index 2 is the usage item.
		assertEquals(3, items.size());
		for (int i = 0; i < 2; i++) {
			assertEquals("SUBSCRIPTION", items.get(i).get("category").asText());
			assertEquals("REVENUE_PLANS", items.get(i).get("stcsChartOfAccountsCategory").asText());
			assertEquals("svc-plan", items.get(i).get("serviceId").asText());
			assertEquals("gold-key", items.get(i).get("subscriptionExternalKey").asText());
		}
		assertEquals(fixed.getId().toString(), items.get(0).get("id").asText());
		assertEquals("gold-monthly-12", items.get(1).get("planName").asText());
		assertEquals("USAGE", items.get(2).get("category").asText());
		assertEquals("REVENUE_USAGE", items.get(2).get("stcsChartOfAccountsCategory").asText());
		assertEquals("voice-calls", items.get(2).get("overriddenUsageName").asText());
		assertEquals("", items.get(2).get("subscriptionExternalKey").asText());
		// A second read finds the queue empty, so one event produces exactly one message.
		assertNull(published());
		assertTrue(status(invoiceId));
		// Each published item is also stored as its own row, giving three rows for this invoice.
		try (org.skife.jdbi.v2.Handle handle = dbi.open()) {
			assertEquals(3, handle.select("select * from cartwheel_invoice_items where invoice_id = ?", invoiceId.toString()).size());
		}
	}

	/**
	 * An INVOICE_ADJUSTMENT event leaves no status row at all; the result is null, not false.
	 */
	@Test
	public void otherEventTypesPublishNothing() throws Exception {
		UUID invoiceId = UUID.randomUUID();
		invoice(invoiceId, item(invoiceId, InvoiceItemType.FIXED, "gold-monthly", null));

		handle(ExtBusEventType.INVOICE_ADJUSTMENT, invoiceId);

		assertNull(published());
		assertNull(status(invoiceId));
	}

	/**
	 * An EXTERNAL_CHARGE item with no stored category row makes the listener throw. assertFalse
	 * unboxes the status, so this test also requires that a status row exists with false even
	 * though nothing was published.
	 */
	@Test
	public void externalChargeWithoutStoredRowFailsThePublishAndLeavesTheInvoiceUnpublished() throws Exception {
		UUID invoiceId = UUID.randomUUID();
		invoice(invoiceId, item(invoiceId, InvoiceItemType.EXTERNAL_CHARGE, null, null));

		assertThrows(RuntimeException.class, () -> handle(ExtBusEventType.INVOICE_CREATION, invoiceId));

		assertNull(published());
		assertFalse(status(invoiceId));
	}
}
