package com.renleza.killbill.billing.plugin.cdr.model;

import java.util.regex.Pattern;

public final class Constants {

	private static final String UUID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

	public static final Pattern INVOICE_RESOURCE_PATH = Pattern.compile("/invoices/" + UUID);

	public static final Pattern HEALTH_CHECK_PATH = Pattern.compile("/health-check");

	public static final Pattern FAILED_INVOICES_REPUBLISHING_PATH = Pattern.compile("/republish-failed-invoices");

	public static final Pattern AUTOPAYOFF_STC_ACCOUNTS_PATH = Pattern.compile("/autopayoff-stc-accounts");

	public static final Pattern INVOICE_REPUBLISH_PATH = Pattern.compile("/republish-invoice/" + UUID);

	public static final Pattern PUT_MAP_INVOICE_ITEM_TO_CATEGORY_PATH = Pattern.compile("/invoice-items/" + UUID);

	// A plan name that Kill Bill made for a price override: the original name, "-" and a number
	public static final Pattern CUSTOM_PLAN_NAME_PATTERN = Pattern.compile(".+-\\d+");

	// Page size used when reading invoices from Kill Bill
	public static final Long PAGINATION_LIMIT = 100L;

	private Constants() {
	}
}
