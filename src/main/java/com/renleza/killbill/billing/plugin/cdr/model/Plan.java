/*
 * Mutable plan classification holding the category, the chart-of-accounts category and the service
 * id, as read by ProductAndPlanDao.findPlan.
 */
package com.renleza.killbill.billing.plugin.cdr.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class Plan {
	String category;
	String stcsChartOfAccountsCategory;
	String serviceId;
}
