package com.renleza.killbill.billing.plugin.cdr.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Constructor arguments follow field order: invoiceId, accountId, tenantId, status.
 */
@AllArgsConstructor
@Getter
@Setter
public class InvoiceStatus {
	UUID invoiceId;

	UUID accountId;

	UUID tenantId;

	boolean status;
}
