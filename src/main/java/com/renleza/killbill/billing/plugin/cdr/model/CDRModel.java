/*
 * Groups an account, its converted CDRInvoice and a payment-method type string into one immutable
 * value, with getters and equality generated by @Data.
 */
package com.renleza.killbill.billing.plugin.cdr.model;

import lombok.Data;

import org.killbill.billing.account.api.Account;

@Data
public class CDRModel {

	private final Account account;
	
	private final CDRInvoice invoice;
	
	private final String paymentMethodType;

	public CDRModel(Account account, CDRInvoice invoice, String paymentMethodType) {
		this.account = account;
		this.invoice = invoice;
		this.paymentMethodType = paymentMethodType;
	}

}
