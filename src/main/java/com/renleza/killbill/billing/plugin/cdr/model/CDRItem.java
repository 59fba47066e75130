/*
 * Holds one Kill Bill invoice item as flat strings and values, together with the category,
 * chart-of-accounts category, subscription external key, overridden names and service id that the
 * caller passes in. The constructor copies the InvoiceItem's fields and turns UUIDs and enums into
 * strings. Lombok's @Data supplies the getters, equals, hashCode and toString, and the getters
 * give the field names that show up in the tests' published JSON items.
 */
package com.renleza.killbill.billing.plugin.cdr.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigDecimal;

import lombok.Data;

import org.joda.time.LocalDate;
import org.killbill.billing.invoice.api.InvoiceItem;

@Data
public class CDRItem {

	// UUID (The id of the Kill Bill invoice item)
	private final String id;

	// UUID
	private final String invoiceId;

	// UUID
	private final String accountId;

	// UUID
	private final String bundleId;

	// UUID
	private final String subscriptionId;

	private final String invoiceItemType;

	private final String planName;

	private final String phaseName;

	private final String usageName;

	private final String description;

	/**
	 * The Joda LocalDate is written as a plain yyyy-MM-dd string rather than in the mapper's
	 * default shape for that type.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private final LocalDate startDate;

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private final LocalDate endDate;

	private final BigDecimal amount;

	private final BigDecimal rate;

	private final String currency;

	private final String category;

	private final String stcsChartOfAccountsCategory;

	private final String subscriptionExternalKey;

	private final String overriddenPlanName;

	private final String overriddenUsageName;

	private final String serviceId;

	public CDRItem(InvoiceItem input, String category, String stcsChartOfAccountsCategory,
			String subscriptionExternalKey, String overriddenPlanName, String overriddenUsageName, String serviceId) {
		// id, invoiceId and invoiceItemType are dereferenced without a check, so an input without
		// any one of them ends construction with a NullPointerException.
		this.id = input.getId().toString();
		this.invoiceId = input.getInvoiceId().toString();
		this.accountId = input.getAccountId() == null ? null : input.getAccountId().toString();
		this.bundleId = input.getBundleId() == null ? null : input.getBundleId().toString();
		this.subscriptionId = input.getSubscriptionId() == null ? null : input.getSubscriptionId().toString();
		this.invoiceItemType = input.getInvoiceItemType().toString();
		this.planName = input.getPlanName();
		this.phaseName = input.getPhaseName();
		this.usageName = input.getUsageName();
		this.description = input.getDescription();
		this.startDate = input.getStartDate();
		this.endDate = input.getEndDate();
		this.amount = input.getAmount();
		this.rate = input.getRate();
		this.currency = input.getCurrency() == null ? null : input.getCurrency().toString();
		this.category = category;
		this.stcsChartOfAccountsCategory = stcsChartOfAccountsCategory;
		this.subscriptionExternalKey = subscriptionExternalKey;
		this.overriddenPlanName = overriddenPlanName;
		this.overriddenUsageName = overriddenUsageName;
		this.serviceId = serviceId;
	}
}
