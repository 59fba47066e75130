/*
 * One cartwheel_invoice_items row, with its ids held as UUIDs; its package-private fields have
 * generated getters, setters and an all-fields constructor.
 */
package com.renleza.killbill.billing.plugin.cdr.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class InvoiceItem {
	UUID itemId;

	UUID invoiceId;

	String category;

	String stcsChartOfAccountsCategory;
}
