/*
 * Flattens a Kill Bill Invoice and an already-built CDRItem list into an immutable snapshot. Ids
 * and currency become strings, and the invoice number becomes a string or null. @Data adds
 * getters, equals, hashCode and toString.
 */
package com.renleza.killbill.billing.plugin.cdr.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

import org.joda.time.LocalDate;
import org.killbill.billing.invoice.api.Invoice;
import org.killbill.billing.invoice.api.InvoicePayment;

@Data
public class CDRInvoice {

	private final List<CDRItem> invoiceItems;

	// Total amount of this invoice
	private final BigDecimal amount;

	private final String currency;

	// UUID (The id of the invoice)
	private final String id;

	/**
	 * Serialized by Jackson as text such as "2024-03-01"; targetDate has no such annotation and
	 * follows the mapper's defaults.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private final LocalDate invoiceDate;

	private final LocalDate targetDate;

	private final String invoiceNumber;

	private final BigDecimal balance;

	// UUID
	private final String accountId;

	private final Object bundleKeys;

	private final Object credits;

	private final int numberOfItems;

	private final List<InvoicePayment> payments;

	private final BigDecimal paidAmount;

	private final BigDecimal originalChargedAmount;

	private final BigDecimal chargedAmount;

	private final BigDecimal creditedAmount;

	private final BigDecimal refundedAmount;

	public CDRInvoice(Invoice input, List<CDRItem> invoiceItems) {
		this.invoiceItems = invoiceItems;
		// amount and chargedAmount both come from getChargedAmount, so they always hold the same
		// value.
		this.amount = input.getChargedAmount();
		// Calling toString here and on the id and account id throws NullPointerException if the
		// invoice leaves any of them null.
		this.currency = input.getCurrency().toString();
		this.id = input.getId().toString();
		this.invoiceDate = input.getInvoiceDate();
		this.targetDate = input.getTargetDate();
		// Checks for null first, because String.valueOf on a null Integer would yield "null"; an
		// invoice number of 42 becomes "42".
		this.invoiceNumber = input.getInvoiceNumber() == null ? null : String.valueOf(input.getInvoiceNumber());
		this.balance = input.getBalance();
		this.accountId = input.getAccountId().toString();
		// bundleKeys and credits are always null for every instance built here.
		this.bundleKeys = null;
		this.credits = null;
		this.numberOfItems = input.getNumberOfItems();
		this.payments = input.getPayments();
		this.paidAmount = input.getPaidAmount();
		this.originalChargedAmount = input.getOriginalChargedAmount();
		this.chargedAmount = input.getChargedAmount();
		this.creditedAmount = input.getCreditedAmount();
		this.refundedAmount = input.getRefundedAmount();
	}
}
