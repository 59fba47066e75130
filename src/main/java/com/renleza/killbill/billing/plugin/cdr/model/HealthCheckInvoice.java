/*
 * Mutable holder for four invoice counters, each null until it is set.
 */
package com.renleza.killbill.billing.plugin.cdr.model;

import lombok.Data;

@Data
public class HealthCheckInvoice {
	private Long generated;

	private Long inserted;

	private Long published;

	private Long unpublished;

}
