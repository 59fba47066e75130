package com.renleza.killbill.billing.plugin.cdr.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Constructor takes category, originalProductSlug, stcsChartOfAccountsCategory and serviceId in
 * that order.
 */
@AllArgsConstructor
@Getter
@Setter
public class Product {
	String category;
	String originalProductSlug;
	String stcsChartOfAccountsCategory;
	String serviceId;
}
