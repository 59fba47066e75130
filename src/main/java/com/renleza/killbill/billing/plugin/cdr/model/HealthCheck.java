/*
 * Health-check response body, with one section each for invoice, account and subscription counts.
 */
package com.renleza.killbill.billing.plugin.cdr.model;

import lombok.Data;

@Data
public class HealthCheck {
	private HealthCheckInvoice invoices;

	private HealthCheckAccount accounts;

	private HealthCheckSubscription subscriptions;
}
