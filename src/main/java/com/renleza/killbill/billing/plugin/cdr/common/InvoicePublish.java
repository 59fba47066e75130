/*
 * Builds a call-detail message for one Kill Bill invoice and publishes it to a RabbitMQ topic
 * exchange, keeping a per-invoice status row in a DAO. publishInvoiceEvent records the invoice,
 * loads the invoice and account through the Kill Bill API with the stored tenant context, and maps
 * the items through lookupItemsCategories. It then serializes a CDRModel with the shared
 * ObjectMapper, sends it through publish and calls updateStatus with true. When asked, it then
 * works through allFailedInvoices by way of retryFailedEvent, which re-enters publishInvoiceEvent
 * with retry false so the retry pass does not start another.
 */
package com.renleza.killbill.billing.plugin.cdr.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.MessageProperties;
import com.renleza.killbill.billing.plugin.cdr.CDRContext;
import com.renleza.killbill.billing.plugin.cdr.dao.InvoiceDao;
import com.renleza.killbill.billing.plugin.cdr.dao.InvoiceItemDao;
import com.renleza.killbill.billing.plugin.cdr.dao.ProductAndPlanDao;
import com.renleza.killbill.billing.plugin.cdr.model.CDRInvoice;
import com.renleza.killbill.billing.plugin.cdr.model.CDRItem;
import com.renleza.killbill.billing.plugin.cdr.model.CDRModel;
import com.renleza.killbill.billing.plugin.cdr.model.Constants;
import com.renleza.killbill.billing.plugin.cdr.model.InvoiceStatus;
import com.renleza.killbill.billing.plugin.cdr.model.Plan;
import com.renleza.killbill.billing.plugin.cdr.model.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;

import org.killbill.billing.account.api.Account;
import org.killbill.billing.account.api.AccountApiException;
import org.killbill.billing.entitlement.api.Subscription;
import org.killbill.billing.invoice.api.Invoice;
import org.killbill.billing.invoice.api.InvoiceApiException;
import org.killbill.billing.invoice.api.InvoiceItem;
import org.killbill.billing.invoice.api.InvoiceItemType;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillAPI;
import org.killbill.billing.plugin.api.PluginCallContext;
import org.killbill.billing.util.callcontext.TenantContext;
import org.osgi.service.log.LogService;
import org.skife.jdbi.v2.DBI;

public class InvoicePublish {

	private LogService logService;
	private OSGIKillbillAPI osgiKillbillAPI;
	private DBI dbi;
	private Connection connection;
	/**
	 * Holds either a CDRContext or a PluginCallContext; every subscription, invoice and account
	 * lookup in this class passes it.
	 */
	private TenantContext context;
	private ObjectMapper mapper;

	/**
	 * Any other context type, null included since instanceof is false for null, ends construction
	 * with a RuntimeException.
	 */
	public InvoicePublish(Object genericContext, DBI dbi, LogService logService,
			OSGIKillbillAPI osgiKillbillAPI, Connection connection,
			ObjectMapper mapper) {
		if (genericContext instanceof CDRContext) {
			context = (CDRContext) genericContext;
		} else if (genericContext instanceof PluginCallContext) {
			context = (PluginCallContext) genericContext;
		} else {
			throw new RuntimeException("passed context is not supported!");
		}

		this.logService = logService;
		this.osgiKillbillAPI = osgiKillbillAPI;
		this.connection = connection;
		this.dbi = dbi;
		this.mapper = mapper;
	}

	/**
	 * Returns one CDRItem for each EXTERNAL_CHARGE, USAGE, FIXED or RECURRING item, in input
	 * order. The list must not be empty, because get(0) is read for logging here and again at the
	 * end.
	 */
	public List<CDRItem> lookupItemsCategories(
			List<InvoiceItem> invoiceItems) {
		logService
				.log(LogService.LOG_INFO,"start looking-up products & plans Categories for invoice "
						+ invoiceItems.get(0)
								.getInvoiceId());
		List<CDRItem> cdrItems = new ArrayList<CDRItem>();
		ProductAndPlanDao productAndPlanDao = dbi.onDemand(ProductAndPlanDao.class);
		InvoiceItemDao invoiceItemDao = dbi.onDemand(InvoiceItemDao.class);

		// look up the stored cartwheel item for each kb item
		for (InvoiceItem item : invoiceItems) {
			 // Looked up before the type check so that, further down, only items with no stored
			 // row get inserted.
			 com.renleza.killbill.billing.plugin.cdr.model.InvoiceItem cartwheelInvoiceItem = invoiceItemDao
					.findById(item.getId().toString());

			if (item.getInvoiceItemType().equals(InvoiceItemType.EXTERNAL_CHARGE)) {
				// external charges must already be stored with their categories
				if (cartwheelInvoiceItem == null)
					throw new RuntimeException("EXTERNAL_CHARGE Item: "
							+ item.getId() + " is not found in the database");
				if(cartwheelInvoiceItem.getStcsChartOfAccountsCategory() == null || cartwheelInvoiceItem.getStcsChartOfAccountsCategory().isEmpty())
					throw new RuntimeException("EXTERNAL_CHARGE Item: "
							+ item.getId() + " stcs charts of accounts category is not found in the database");
		
				// External charges take both categories from the stored row and carry a null
				// subscription key, null slug and empty service id.
				CDRItem cdrItem = new CDRItem(item, cartwheelInvoiceItem.getCategory(), cartwheelInvoiceItem.getStcsChartOfAccountsCategory(), null, null, null, "");
				cdrItems.add(cdrItem);
				logService.log(LogService.LOG_INFO,cdrItem.getCategory());
				logService.log(LogService.LOG_INFO,"finish adding an external charge item with " + cdrItem.getCategory() + " category and a comment is: " + item.getDescription());
				continue;
			}
			
			// Items of any other type are neither mapped nor stored.
			if (!item.getInvoiceItemType().equals(InvoiceItemType.USAGE)
					&& !item.getInvoiceItemType().equals(
							InvoiceItemType.FIXED)
					&& !item.getInvoiceItemType().equals(
							InvoiceItemType.RECURRING)) {
				continue;
			}
			
			// A failed subscription lookup is logged as a warning and does not stop the item
			// from being mapped; the item's key then stays empty.
			String subscriptionExternalKey = "";
			// Items without a subscription id keep the empty key and make no API call.
			if(item.getSubscriptionId() != null) {
				try {
					Subscription subscription = osgiKillbillAPI	
							.getSubscriptionApi().getSubscriptionForEntitlementId(item.getSubscriptionId(), context);
					subscriptionExternalKey = subscription.getExternalKey();
				} catch (Exception e) {
						logService.log(LogService.LOG_WARNING,"Unable to find subscription: " + item.getSubscriptionId()
									+ " for this item: " + item.getId(), e);
				}
			}

			
			CDRItem cdrItem = null;
			// products and plans are looked up differently
			if (item.getInvoiceItemType().equals(InvoiceItemType.USAGE)) {
				// if a usage item
				Product cartwheelProduct = productAndPlanDao.findProduct(item.getUsageName());
				// create a new item
				cdrItem = new CDRItem(item, cartwheelProduct.getCategory(), cartwheelProduct.getStcsChartOfAccountsCategory(), subscriptionExternalKey, null, cartwheelProduct.getOriginalProductSlug(), cartwheelProduct.getServiceId());
				cdrItems.add(cdrItem);
				
				logService.log(LogService.LOG_INFO,"USAGE_NAME:" + item.getUsageName() + " "
						+ "CATEGORY:" + cdrItem.getCategory() + " " + "SUB_ID:"
						+ item.getSubscriptionId() + " " + "SUB_EXTERNAL_KEY"
						+ subscriptionExternalKey + " " + "STCS_CATEGORY:"
						+ cdrItem.getStcsChartOfAccountsCategory() + " " + "ITEM_ID:"
						+ item.getId() + " " + "INVOICE_ID:"
						+ item.getInvoiceId() + " " + "KB_SUB_ID:"
						+ item.getSubscriptionId() + " " + "KB_BUNDLE_ID:"
						+ item.getBundleId() + " " + "ACCOUNT_ID:"
						+ item.getAccountId());
				
			} else if (item.getInvoiceItemType().equals(InvoiceItemType.FIXED) || item.getInvoiceItemType().equals(InvoiceItemType.RECURRING)) {
				// if a plan item
				logService.log(LogService.LOG_INFO,"starting plan Name inquiry process for item: " + item.getPlanName());
				Matcher m = Constants.CUSTOM_PLAN_NAME_PATTERN.matcher(item.getPlanName());
				String planName = null;
				// if matches the CUSTOM_PLAN_NAME_PATTERN pattern, then it is an overriden plan, else just get the name
				if(m.matches()) {
					// drop the suffix after the last "-" to get the original plan name
					planName = item.getPlanName().substring(0, item.getPlanName().lastIndexOf("-"));
					logService.log(LogService.LOG_INFO,"##########################");
					logService.log(LogService.LOG_INFO,"overridden slug is: " + item.getPlanName());
					logService.log(LogService.LOG_INFO,"original plan name is: " + planName);
					logService.log(LogService.LOG_INFO,"##########################");
				} else {
					planName = item.getPlanName();
				}
				Plan cartwheelPlan = productAndPlanDao.findPlan(planName);
				// create a new item
				cdrItem = new CDRItem(item, cartwheelPlan.getCategory(), cartwheelPlan.getStcsChartOfAccountsCategory(), subscriptionExternalKey, null, null, cartwheelPlan.getServiceId());
				cdrItems.add(cdrItem);
				logService.log(LogService.LOG_INFO,"PLAN_NAME:" + item.getPlanName() + " "
						+ "CATEGORY:" + cdrItem.getCategory() + " " + "SUB_ID:"
						+ item.getSubscriptionId() + " " + "SUB_EXTERNAL_KEY:"
						+ subscriptionExternalKey + " " + "STCS_CATEGORY:"
						+ cdrItem.getStcsChartOfAccountsCategory() + " " + "ITEM_ID:"
						+ item.getId() + " " + "INVOICE_ID:"
						+ item.getInvoiceId() + " " + "KB_SUB_ID:"
						+ item.getSubscriptionId() + " " + "KB_BUNDLE_ID:"
						+ item.getBundleId() + " " + "ACCOUNT_ID:"
						+ item.getAccountId());
			}
			
			// cdrItem is set here, because only USAGE, FIXED and RECURRING items reach this point
			// and each of those branches assigns it. The row stores the item's invoice id and both
			// categories, and it is written only the first time an item is seen.
			if (cartwheelInvoiceItem == null) {
				invoiceItemDao.insert(cdrItem.getId().toString(), cdrItem.getInvoiceId().toString(), cdrItem.getCategory(), cdrItem.getStcsChartOfAccountsCategory());
				logService.log(LogService.LOG_INFO,"new invoice item has been saved into db successfully.");
			}

		}
		logService.log(
				LogService.LOG_INFO,"finish looking-up items Categories for invoice "
						+ invoiceItems.get(0).getInvoiceId());
		return cdrItems;
	}

	// Publish the serialized body into rabbitmq
	public void publish(byte[] body) {
		// the channel is closed when the publish ends, also when it fails
		try (Channel channel = connection.createChannel()) {
			logService.log(LogService.LOG_INFO,"start publishing kb.invoice.generated event.");
			// Exchange name and routing key come from JVM system properties; the exchange is
			// declared as a durable topic exchange before every send.
			channel.exchangeDeclare(System.getProperty("com.renleza.killbill.billing.plugin.broker.topic"),
					"topic", true);
			
			// Sent with the mandatory flag set and persistent text/plain properties.
			channel.basicPublish(
					System.getProperty("com.renleza.killbill.billing.plugin.broker.topic"),
					System.getProperty("com.renleza.killbill.billing.plugin.broker.cdr.routingKey"), true,
					MessageProperties.PERSISTENT_TEXT_PLAIN,
					body);
			logService.log(LogService.LOG_INFO,"finish publishing kb.invoice.generated event.");
		} catch (Exception e) {
			logService.log(LogService.LOG_ERROR,
					"Unable to publish kb.invoice.generated event.", e);
			// Rethrown so that publishInvoiceEvent stops before updateStatus.
			throw new RuntimeException("Unable to publish kb.invoice.generated event.", e);
		}
	}

	/**
	 * Each failure is logged as a warning and the loop goes on, so one bad invoice does not block
	 * the rest.
	 */
	public void retryFailedEvent(InvoiceDao invoiceDao, boolean retry) {
		List<InvoiceStatus> invoiceStatusList = invoiceDao.allFailedInvoices();
		for (InvoiceStatus invoiceStatus : invoiceStatusList) {
			try {
				// Passes retry false so this call does not begin another retry pass.
				publishInvoiceEvent(invoiceStatus.getInvoiceId(), invoiceStatus
						.getAccountId(), invoiceStatus.getTenantId(), false);
			} catch (Exception e) {
				logService.log(LogService.LOG_WARNING,
						"Unable to publish failed event for invoice "
								+ invoiceStatus.getInvoiceId(), e);
			}
		}
	}

	public void publishInvoiceEvent(UUID invoiceId, UUID accountId,
			UUID tenantId, boolean retry) {
		try {
			// The DAO is obtained here and is handed on to retryFailedEvent.
			InvoiceDao invoiceDao = dbi
					.onDemand(InvoiceDao.class);
			
			// An existing row is reused, so a repeated call for the same invoice inserts no second
			// record.
			InvoiceStatus invoiceStatus  = invoiceDao.findById(invoiceId.toString());
			// create a record for this generated invoice
			if (invoiceStatus == null) {
				invoiceDao.insert(invoiceId.toString(),
						accountId.toString(), tenantId.toString());
			}
			
			Invoice kbInvoice = osgiKillbillAPI.getInvoiceUserApi()
					.getInvoice(invoiceId, context);
			logService.log(LogService.LOG_INFO,"Invoice information: " + kbInvoice);

			Account account = osgiKillbillAPI.getAccountUserApi()
					.getAccountById(accountId, context);
			logService.log(LogService.LOG_INFO,"Account information: " + account);
			
			List<CDRItem> cdrItems = lookupItemsCategories(kbInvoice.getInvoiceItems());
			CDRInvoice cdrInvoice = new CDRInvoice(kbInvoice, cdrItems);
			
			// Accounts with a payment method id are labeled CREDIT_CARD and all others STC.
			String paymentMethodType = "";
			if (account.getPaymentMethodId() != null) {
				paymentMethodType = "CREDIT_CARD";
			} else {
				paymentMethodType = "STC";
			}

			CDRModel cdrModel = new CDRModel(account, cdrInvoice, paymentMethodType);

			// If publish throws, its RuntimeException passes through none of the catch clauses
			// below, so updateStatus is skipped.
			publish(mapper.writeValueAsBytes(cdrModel));
			invoiceDao.updateStatus(true, invoiceId.toString());

			// The retry pass runs only after this invoice was published and its status updated.
			if (retry) {
				retryFailedEvent(invoiceDao, false);
			}
		} catch (InvoiceApiException e) {
			logService.log(LogService.LOG_ERROR,
					"Unable to find invoice " + invoiceId, e);
			throw new RuntimeException("Unable to find invoice " + invoiceId, e);
		} catch (AccountApiException e) {
			logService.log(LogService.LOG_ERROR,
					"Unable to find account " + accountId, e);
			throw new RuntimeException("Unable to find account " + accountId, e);
		} catch (JsonProcessingException e) {
			logService.log(LogService.LOG_ERROR,
					"Unable to serialize CDRModel for invoice " + invoiceId, e);
			throw new RuntimeException(
					"Unable to serialize CDRModel for invoice " + invoiceId, e);
		} 
	}
}
