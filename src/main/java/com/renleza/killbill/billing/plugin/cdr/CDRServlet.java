/*
 * Serves HTTP endpoints of a Kill Bill plugin that build invoice views enriched with category
 * data, report health counts, republish invoices and record category mappings for single invoice
 * items. Each handler first runs login on Basic credentials and resolves the tenant, then builds a
 * PluginCallContext tied to that tenant before matching the path against patterns in Constants.
 * GET either joins a Kill Bill invoice with enriched item rows from the plugin database into a
 * CDRModel, or gathers counts into a HealthCheck. POST fills in missing invoice status rows and
 * hands them to InvoicePublish for retry, tags accounts that have no payment method, or
 * republishes one invoice. PUT stores the enriched category row for one external-charge item, the
 * kind of row the GET invoice view reads back through the same InvoiceItemDao.
 */
package com.renleza.killbill.billing.plugin.cdr;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Connection;
import com.renleza.killbill.billing.plugin.cdr.common.InvoicePublish;
import com.renleza.killbill.billing.plugin.cdr.dao.InvoiceDao;
import com.renleza.killbill.billing.plugin.cdr.dao.InvoiceItemDao;
import com.renleza.killbill.billing.plugin.cdr.dao.ProductAndPlanDao;
import com.renleza.killbill.billing.plugin.cdr.model.CDRInvoice;
import com.renleza.killbill.billing.plugin.cdr.model.CDRItem;
import com.renleza.killbill.billing.plugin.cdr.model.CDRModel;
import com.renleza.killbill.billing.plugin.cdr.model.Constants;
import com.renleza.killbill.billing.plugin.cdr.model.HealthCheck;
import com.renleza.killbill.billing.plugin.cdr.model.HealthCheckAccount;
import com.renleza.killbill.billing.plugin.cdr.model.HealthCheckInvoice;
import com.renleza.killbill.billing.plugin.cdr.model.HealthCheckSubscription;
import com.renleza.killbill.billing.plugin.cdr.model.InvoiceStatus;
import com.renleza.killbill.billing.plugin.cdr.model.Plan;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.security.sasl.AuthenticationException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.killbill.billing.ObjectType;
import org.killbill.billing.account.api.Account;
import org.killbill.billing.account.api.AccountApiException;
import org.killbill.billing.catalog.api.ProductCategory;
import org.killbill.billing.entitlement.api.Subscription;
import org.killbill.billing.entitlement.api.SubscriptionApiException;
import org.killbill.billing.invoice.api.Invoice;
import org.killbill.billing.invoice.api.InvoiceApiException;
import org.killbill.billing.invoice.api.InvoiceItem;
import org.killbill.billing.invoice.api.InvoiceItemType;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillAPI;
import org.killbill.billing.payment.api.PaymentApiException;
import org.killbill.billing.plugin.api.PluginCallContext;
import org.killbill.billing.plugin.core.PluginServlet;
import org.killbill.billing.tenant.api.Tenant;
import org.killbill.billing.util.api.TagApiException;
import org.killbill.billing.util.entity.Pagination;
import org.osgi.service.log.LogService;
import org.skife.jdbi.v2.DBI;

/**
 * Servlet whose handlers share the injected DBI, Kill Bill API, mapper and message connection; no
 * per-request state is kept in fields, so every request builds its own DAOs and call context.
 */
public class CDRServlet extends PluginServlet {

	private final LogService logService;
	/**
	 * Source of the on-demand DAOs (InvoiceItemDao, ProductAndPlanDao, InvoiceDao) used against
	 * the plugin's own tables.
	 */
	private DBI cartWheelDBI;
	private OSGIKillbillAPI killbillApi;
	/**
	 * Serializes every response body and parses the PUT request body.
	 */
	private ObjectMapper mapper;
	/**
	 * Not used directly here; only passed on to each InvoicePublish instance.
	 */
	private final Connection connection;

	public CDRServlet(final LogService logService, DBI cartWheelDBI, OSGIKillbillAPI killbillApi,
			ObjectMapper mapper, Connection connection) {
		this.logService = logService;
		this.cartWheelDBI = cartWheelDBI;
		this.killbillApi = killbillApi;
		this.mapper = mapper;
		this.connection = connection;
	}

	/**
	 * Expects a header of the form "Basic <base64 of user:password>" and hands the decoded pair to
	 * the Kill Bill security API, whose own failure propagates to the caller; with no header, or a
	 * scheme other than Basic, the method returns without calling login at all.
	 */
	public void login(HttpServletRequest req) throws AuthenticationException {
		String auth = req.getHeader("Authorization");
		if (auth != null) {

			StringTokenizer st = new StringTokenizer(auth);
			if (st.hasMoreTokens()) {

				String basic = st.nextToken();

				if (basic.equalsIgnoreCase("Basic")) {
					try {

						// Decodes the second token and reads the bytes as UTF-8;
						// UnsupportedEncodingException is caught below and turned into an
						// AuthenticationException.
						String credentials = new String(Base64.decodeBase64(st.nextToken()), "UTF-8");

						// Splits on the first colon only, so "ann:pa:ss" yields user "ann" and
						// password "pa:ss", each trimmed of surrounding spaces.
						int p = credentials.indexOf(":");

						if (p != -1) {
							final String login = credentials.substring(0, p).trim();
							final String password = credentials.substring(p + 1).trim();

							killbillApi.getSecurityApi().login(login, password);

							logService.log(LogService.LOG_INFO, "Authentication is Successful");

						} else {
							logService.log(LogService.LOG_INFO, "Invalid authentication token");
							// javax.security.sasl.AuthenticationException is an IOException
							// subclass, which lets it pass through the IOException clause of the
							// servlet methods.
							throw new AuthenticationException();
						}

					} catch (UnsupportedEncodingException e) {
						logService.log(LogService.LOG_WARNING, "Couldn't retrieve authentication", e);
						throw new AuthenticationException();
					}
				}
			}

		}

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		// Login runs before the tenant lookup; a null tenant ends the request with
		// AuthenticationException before any path is examined.
		login(req);
		final Tenant tenant = getTenant(req);
		if (tenant == null) {
			logService.log(LogService.LOG_INFO, "no tenant is not authorized");
			throw new AuthenticationException();
		}
	
		
		// Both matchers are evaluated up front so the log shows which routes matched; matches() is
		// called again in the branches below and gives the same result.
		Matcher invoiceMatcher = Constants.INVOICE_RESOURCE_PATH.matcher(req.getPathInfo());
		logService.log(LogService.LOG_INFO, "this request path matches /invoices/{id} ? " + invoiceMatcher.matches());

		Matcher healthCheckMatcher = Constants.HEALTH_CHECK_PATH.matcher(req.getPathInfo());
		logService.log(LogService.LOG_INFO, "this request path matches /health-check ? " + healthCheckMatcher.matches());

		// Every Kill Bill API call in this request uses this context, which scopes the call to the
		// resolved tenant id.
		PluginCallContext pluginCallContext = new PluginCallContext("kb-invoice-plugin", DateTime.now(),
				tenant.getId());

		/*
		 * /invoices/{id} get complete CartWheel info from invoice id
		 */
		if (invoiceMatcher.matches()) {
			// The invoice id is the text after the last slash; if that text is not a UUID,
			// UUID.fromString throws IllegalArgumentException.
			UUID invoiceId = UUID.fromString(req.getPathInfo().substring(req.getPathInfo().lastIndexOf("/") + 1));

			try {

				// onDemand DAOs obtain a handle per call, so nothing needs closing here.
				InvoiceItemDao invoiceItemDao = cartWheelDBI.onDemand(InvoiceItemDao.class);
				ProductAndPlanDao productAndPlanDao = cartWheelDBI.onDemand(ProductAndPlanDao.class);
				Invoice invoice = killbillApi.getInvoiceUserApi().getInvoice(invoiceId, pluginCallContext);
				Account account = killbillApi.getAccountUserApi().getAccountById(invoice.getAccountId(),
						pluginCallContext);

				List<CDRItem> cdrItems = new ArrayList<>();

				// get invoice items from KillBill
				for (InvoiceItem item : invoice.getInvoiceItems()) {

					// credit balance adjustment (CBA_ADJ) items are skipped
					String overriddenPlanName = null;
					String overriddenUsageName = null;
					if (item.getInvoiceItemType().equals(InvoiceItemType.CBA_ADJ)) {
						continue;
					}

					// we take the plan name normally, but we check first if
					// this plan has been
					// overridden
					if (item.getInvoiceItemType().equals(InvoiceItemType.FIXED)
							|| item.getInvoiceItemType().equals(InvoiceItemType.RECURRING)) {

						// Only fixed and recurring items have their plan name checked; for a name
						// the pattern accepts, everything from the last hyphen is dropped, so
						// "basic-x1" would become "basic".
						Matcher customPlanNameMatcher = Constants.CUSTOM_PLAN_NAME_PATTERN
								.matcher(item.getPlanName());

						if (customPlanNameMatcher.matches()) {
							overriddenPlanName = item.getPlanName()
									.substring(0, item.getPlanName().lastIndexOf("-"));
						}

					}

					// overridden usage name is used with usage items to hold the
					// original slug of the product
					if (item.getInvoiceItemType().equals(InvoiceItemType.USAGE)) {

						// Usage items look up the product by their usage name and keep its
						// original product slug as the overridden usage name.
						overriddenUsageName = productAndPlanDao.findProduct(item.getUsageName())
								.getOriginalProductSlug();

					}

					// The enriched row is keyed by the Kill Bill item id as a string.
					com.renleza.killbill.billing.plugin.cdr.model.InvoiceItem cartwheelInvoiceItem = invoiceItemDao
							.findById(item.getId().toString());

					// Tax items get a fixed VAT category mapping
					if (item.getInvoiceItemType().equals(InvoiceItemType.TAX)) {
						// Tax items ignore the lookup result and always get this fixed category
						// pair, so they can never fail the checks below.
						cartwheelInvoiceItem = new com.renleza.killbill.billing.plugin.cdr.model.InvoiceItem(
								item.getId(), item.getInvoiceId(), "VAT_CATEGORY",
								"VAT_STCS_CHART_OF_ACCOUNTS_CATEGORY");
					}

					/* if this item has not been persisted then this is wrong data */

					if (cartwheelInvoiceItem == null) {

						// A single unmapped item aborts the whole response, so every non-tax,
						// non-CBA_ADJ item needs a row stored beforehand, for example through the
						// PUT endpoint.
						throw new RuntimeException(
								"No enriched mapping could be found for invoice item " + item.getId());
					} else if (cartwheelInvoiceItem.getCategory() == null) {

						throw new RuntimeException(
								"Enriched mapping found doesn't contain the category for invoice item "
										+ item.getId());

					}

					// The fourth argument, which createCDRItemForInvoiceItem fills with the
					// subscription external key, is null here, and the last argument is an empty
					// string where that method passes the plan's service id.
					CDRItem cdrItem = new CDRItem(item, cartwheelInvoiceItem.getCategory(),
							cartwheelInvoiceItem.getStcsChartOfAccountsCategory(), null, overriddenPlanName,
							overriddenUsageName, "");

					cdrItems.add(cdrItem);
				}
				CDRInvoice cdrInvoice = new CDRInvoice(invoice, cdrItems);
				// An account with a default payment method id is reported as "CREDIT_CARD"; any
				// other account is reported as "STC".
				String paymentMethodType = "";
				if (account.getPaymentMethodId() != null) {
					paymentMethodType = "CREDIT_CARD";
				} else {
					paymentMethodType = "STC";
				}
				buildOKResponse(mapper.writeValueAsBytes(new CDRModel(account, cdrInvoice, paymentMethodType)),
						resp);

			} catch (InvoiceApiException e) {
				// Checked Kill Bill exceptions are wrapped as RuntimeException, so the caller sees
				// the failure with the invoice id in the message.
				throw new RuntimeException("cannot find invoice " + invoiceId, e);

			} catch (AccountApiException e) {
				throw new RuntimeException("cannot find invoice " + invoiceId + " account", e);
			}

		/*
		 * /health-check/
		 */
		} else if (healthCheckMatcher.matches()) {
			logService.log(LogService.LOG_INFO, "starting the health check processing.");

			HealthCheck healthCheck = new HealthCheck();
			HealthCheckInvoice healthCheckInvoice = new HealthCheckInvoice();

			// Retrieve total invoices count
			healthCheckInvoice
					.setGenerated(killbillApi.getInvoiceUserApi().getInvoices(0L, 1L, pluginCallContext).getTotalNbRecords());

			InvoiceDao invoiceDao = cartWheelDBI.onDemand(InvoiceDao.class);
			// These three counts come from the plugin's own invoice status table, not from Kill
			// Bill.
			healthCheckInvoice.setInserted(Long.valueOf(invoiceDao.getInsertedInvoicesCount()));
			healthCheckInvoice.setPublished(Long.valueOf(invoiceDao.getPublishedInvoicesCount()));
			healthCheckInvoice.setUnpublished(Long.valueOf(invoiceDao.getUnpublishedInvoicesCount()));

			// Set Invoices details
			healthCheck.setInvoices(healthCheckInvoice);

			HealthCheckAccount healthCheckAccount = new HealthCheckAccount();

			// Retrieve total number of accounts from Kb
			healthCheckAccount.setActive(killbillApi.getAccountUserApi().getAccounts(0L, 1L, pluginCallContext).getTotalNbRecords());
			healthCheck.setAccounts(healthCheckAccount);

			HealthCheckSubscription healthCheckSubscription = new HealthCheckSubscription();

			// Retrieve total number of Subscriptions from Kb
			healthCheckSubscription.setActive(killbillApi.getSubscriptionApi().getSubscriptionBundles(0L, 1L, pluginCallContext)
					.getTotalNbRecords());
			healthCheck.setSubscriptions(healthCheckSubscription);

			byte[] results = mapper.writeValueAsBytes(healthCheck);
			buildOKResponse(results, resp);

			logService.log(LogService.LOG_INFO, "completed the health check processing.");

		} else {
			logService.log(LogService.LOG_INFO, "this request path is wrong");
			// Any path matching none of the GET patterns gets a not-found response instead of an
			// exception.
			buildNotFoundResponse("wrong path", resp);
		}
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		login(req);
		final Tenant tenant = getTenant(req);
		if (tenant == null) {
			logService.log(LogService.LOG_INFO, "no tenant is not authorized");
			throw new AuthenticationException();
		}
		// All three POST route matchers are evaluated before branching so their results appear in
		// the log.
		Matcher failedInvoicesMatcher = Constants.FAILED_INVOICES_REPUBLISHING_PATH.matcher(req.getPathInfo());
		logService.log(LogService.LOG_INFO, "this request path matches /republish-failed-invoices ? " + failedInvoicesMatcher.matches());
		Matcher autopayoffMatcher = Constants.AUTOPAYOFF_STC_ACCOUNTS_PATH.matcher(req.getPathInfo());
		logService.log(LogService.LOG_INFO, "this request path matches /autopayoff-stc-accounts ? " + autopayoffMatcher.matches());
		Matcher invoiceRepublishMatcher = Constants.INVOICE_REPUBLISH_PATH.matcher(req.getPathInfo());
		logService.log(LogService.LOG_INFO, "this request path matches /republish-invoice/{id} ? " + invoiceRepublishMatcher.matches());

		PluginCallContext pluginCallContext = new PluginCallContext("kb-invoice-plugin", DateTime.now(),
				tenant.getId());
	

		/* /republish-failed-invoices */
		if (failedInvoicesMatcher.matches()) {
			// Pages through every Kill Bill invoice, PAGINATION_LIMIT at a time, and inserts a
			// status row for any invoice the plugin has not recorded, so the retry below covers
			// invoices that never reached the status table.
			InvoiceDao invoiceDao = cartWheelDBI.onDemand(InvoiceDao.class);
		
			Pagination<Invoice> invoices = killbillApi.getInvoiceUserApi().getInvoices(0L,
					Constants.PAGINATION_LIMIT, pluginCallContext);
			while (invoices != null) {

				logService.log(LogService.LOG_INFO, "OFFSET IS: " + invoices.getCurrentOffset() + " NEXT OFFSET IS: "
						+ invoices.getNextOffset());

				for (Invoice invoice : invoices) {

					logService.log(LogService.LOG_INFO, "INVOICE ID IS: " + invoice.getId());
					InvoiceStatus invoiceStatus = invoiceDao.findById(invoice.getId().toString());

					if (invoiceStatus == null) {
						logService.log(LogService.LOG_INFO, "MISSING INVOICE ID IS: " + invoice.getId());
						// The new row stores invoice id, account id and tenant id as strings;
						// existing rows are left as they are.
						invoiceDao.insert(invoice.getId().toString(), invoice.getAccountId().toString(),
								tenant.getId().toString());
					}
				}
				// The loop ends when getNextOffset returns null; otherwise the next page starts at
				// that offset.
				invoices = invoices.getNextOffset() == null ? null : killbillApi.getInvoiceUserApi().getInvoices(invoices.getNextOffset(),
						Constants.PAGINATION_LIMIT, pluginCallContext);
			}
		
			// A fresh InvoicePublish is built per request with this request's context, DBI,
			// connection and mapper.
			InvoicePublish invoicePublish = new InvoicePublish(pluginCallContext, cartWheelDBI, this.logService,
					killbillApi,connection, mapper);

			
			invoicePublish.retryFailedEvent(invoiceDao, true);

		/* /autopayoff-stc-accounts */
		} else if (autopayoffMatcher.matches()) {
			logService.log(LogService.LOG_INFO, "starting the autopayoff stc accounts processing.");

			// Accounts are read 500 per page here rather than with PAGINATION_LIMIT.
			Pagination<Account> accounts = killbillApi.getAccountUserApi().getAccounts(0L, 500L, pluginCallContext);
			Collection<UUID> tags = new ArrayList<UUID>();
			// These two fixed tag definition ids are added together to each qualifying account.
			tags.add(UUID.fromString("00000000-0000-0000-0000-000000000003"));
			tags.add(UUID.fromString("00000000-0000-0000-0000-000000000005"));
			// Logs in a second time with a user and password read from JVM system properties,
			// before any account is examined or tagged.
			killbillApi.getSecurityApi().login(System.getProperty("com.renleza.killbill.adminUser"),
					System.getProperty("com.renleza.killbill.adminPassword"));

			while (accounts != null) {
				for (Account account : accounts) {
					try {
						// An account is tagged only when the payment API returns no payment
						// methods for it; accounts that have any are left untouched.
						if (killbillApi.getPaymentApi()
								.getAccountPaymentMethods(account.getId(), false, null, pluginCallContext).size() < 1) {
							killbillApi.getTagUserApi().addTags(account.getId(), ObjectType.ACCOUNT, tags,
									pluginCallContext);
						}
					} catch (PaymentApiException e) {
						// The first payment or tag failure stops the loop, and accounts already
						// tagged keep their tags.
						throw new RuntimeException("error while auto paying off stc customers", e);
					} catch (TagApiException e) {

						throw new RuntimeException("error while auto paying off stc customers", e);
					}
				}
				accounts = accounts.getNextOffset() == null ? null : killbillApi.getAccountUserApi().getAccounts(accounts.getNextOffset(),
						500L, pluginCallContext);
			}

			// Jackson writes an empty Java string as the JSON text "", so the body is two quote
			// characters.
			byte[] results = mapper.writeValueAsBytes("");
			buildOKResponse(results, resp);

		/*
		 * /republish-invoice/{id}
		 */
		} else if (invoiceRepublishMatcher.matches()) {
			// As with GET, the invoice id is the last path segment and must parse as a UUID.
			UUID invoiceId = UUID.fromString(req.getPathInfo().substring(req.getPathInfo().lastIndexOf("/") + 1));

			try {

				Invoice invoice = killbillApi.getInvoiceUserApi().getInvoice(invoiceId, pluginCallContext);

				InvoicePublish invoicePublish = new InvoicePublish(pluginCallContext, cartWheelDBI, this.logService,
						killbillApi, connection, mapper);

				// The invoice is fetched first so that a missing invoice surfaces as
				// InvoiceApiException before anything is published; the tenant id comes from the
				// call context.
				invoicePublish.publishInvoiceEvent(invoice.getId(), invoice.getAccountId(),
						pluginCallContext.getTenantId(), false);

			} catch (InvoiceApiException e) {
				throw new RuntimeException("cannot find invoice " + invoiceId, e);
			}
		} else {
			logService.log(LogService.LOG_INFO, "this request path is wrong");
			buildNotFoundResponse("wrong path", resp);
		}
	}
	

	@Override
	protected void doPut(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		login(req);
		final Tenant tenant = getTenant(req);
		if (tenant == null) {
			logService.log(LogService.LOG_INFO, "no tenant is not authorized");
			throw new AuthenticationException();
		}

		// Only one PUT route exists; any other path falls to the not-found branch.
		Matcher invoiceItemMatcher = Constants.PUT_MAP_INVOICE_ITEM_TO_CATEGORY_PATH.matcher(req.getPathInfo());
		logService.log(LogService.LOG_INFO, String.format("this request path matches %s ? %s",
				Constants.PUT_MAP_INVOICE_ITEM_TO_CATEGORY_PATH.toString(), invoiceItemMatcher.matches()));

		PluginCallContext pluginCallContext = new PluginCallContext("kb-invoice-plugin", DateTime.now(),
				tenant.getId());

		/* This will create the enriched record for the given invoice item */
		if (invoiceItemMatcher.matches()) {
			// A leading slash makes element 0 of the split empty, so index 2 is the second path
			// segment, which must be the invoice item id.
			String[] pathParts = req.getPathInfo().split("/");
			UUID invoiceItemId = UUID.fromString(pathParts[2]);
			Invoice invoice;
			try {
				InvoiceItemDao invoiceItemDao = cartWheelDBI.onDemand(InvoiceItemDao.class);
				ProductAndPlanDao productAndPlanDao = cartWheelDBI.onDemand(ProductAndPlanDao.class);
				// If the item already has an enriched row, nothing is read, inserted or written to
				// the response.
				com.renleza.killbill.billing.plugin.cdr.model.InvoiceItem cartwheelInvoiceItem = invoiceItemDao
						.findById(invoiceItemId.toString());
				/*
				 * If the given invoice item is already mapped, we ignore the request and send a response without changing anything
				 */
				if (cartwheelInvoiceItem == null) {
					// We start by retrieving invoice id and subscription id
					// from payload
					String body = Utils.getBody(req);
					// The body must be a flat JSON object of strings; a missing "invoiceId" or
					// "subscriptionId" key gives UUID.fromString a null and throws
					// NullPointerException.
					HashMap<String, String> bodyMap = mapper.readValue(body,
							new TypeReference<HashMap<String, String>>() {
					});
					UUID invoiceId = UUID.fromString(bodyMap.get("invoiceId"));
					UUID subscriptionId = UUID.fromString(bodyMap.get("subscriptionId"));
					// Then process the enriched mapping record
					invoice = killbillApi.getInvoiceUserApi().getInvoice(invoiceId, pluginCallContext);
					Subscription subscription = killbillApi.getSubscriptionApi()
							.getSubscriptionForEntitlementId(subscriptionId, pluginCallContext);
					// Both lookups are checked for null before the mapping is built, so the helper
					// always receives a real invoice and subscription.
					if (invoice == null) {
						throw new RuntimeException(String.format("Invoice with Id: %s does not exist", invoiceId));
					} else if (subscription == null) {
						throw new RuntimeException(
								String.format("Subscription with Id: %s does not exist", subscriptionId));
					}

					// The helper returns null when the invoice has no external-charge item with
					// this id, which is reported as a bad argument.
					CDRItem cdrItem = createCDRItemForInvoiceItem(invoiceItemId, productAndPlanDao, invoice,
							subscription);
					if (cdrItem == null) {
						throw new IllegalArgumentException(String.format(
								"Invoice item with Id: %s is not an external charge of invoice %s", invoiceItemId, invoiceId));
					}
					// The stored row holds item id, invoice id, category and chart-of-accounts
					// category, the same fields the GET view reads back.
					invoiceItemDao.insert(cdrItem.getId().toString(), cdrItem.getInvoiceId().toString(),
							cdrItem.getCategory(), cdrItem.getStcsChartOfAccountsCategory());
				}
			} catch (InvoiceApiException e) {
				throw new RuntimeException(
						"Error happened while mapping invoice item to category :  " + invoiceItemId, e);
			} catch (SubscriptionApiException e) {
				throw new RuntimeException(
						"Error happened while mapping invoice item to category :  " + invoiceItemId, e);
			} catch (Exception ex) {
				logService.log(LogService.LOG_INFO, "Error happened while mapping invoice item to category :  " + invoiceItemId);
				throw ex;
			}
		} else {
			logService.log(LogService.LOG_INFO, "this request path is wrong");
			// Unmatched PUT paths get a not-found response.
			buildNotFoundResponse("wrong path", resp);
		}

	}

	/*
	 * Usage: Used by PUT request This Method is used to create CDR Item record
	 * for specific invoice item
	 */
	private CDRItem createCDRItemForInvoiceItem(UUID invoiceItemId, ProductAndPlanDao productAndPlanDao, Invoice invoice,
			Subscription subscription) {

		String subscriptionExternalKey;
		String planName;
		Plan cartwheelPlan;
		CDRItem cdrItem = null;

		// Only BASE and ADD_ON categories are mapped; any other category ends in the
		// RuntimeException below.
		if (subscription.getLastActiveProductCategory().equals(ProductCategory.BASE)
				|| subscription.getLastActiveProductCategory().equals(ProductCategory.ADD_ON)) {
			subscriptionExternalKey = subscription.getExternalKey();

			// we check the overridden name
			Matcher customPlanNameMatcher = Constants.CUSTOM_PLAN_NAME_PATTERN
					.matcher(subscription.getLastActivePlan().getName());
			if (customPlanNameMatcher.matches()) {
				// Same suffix rule as in doGet: for a matching name, the part from the last hyphen
				// on is dropped before the plan lookup.
				planName = subscription.getLastActivePlan().getName().substring(0,
						subscription.getLastActivePlan().getName().lastIndexOf("-"));
				logService.log(LogService.LOG_INFO, "##########################");
				logService.log(LogService.LOG_INFO, "overridden slug is: " + subscription.getLastActivePlan().getName());
				logService.log(LogService.LOG_INFO, "original plan name is: " + planName);
				logService.log(LogService.LOG_INFO, "##########################");
			} else {
				planName = subscription.getLastActivePlan().getName();
			}
			// The plan is looked up once, by the possibly shortened name, and its categories and
			// service id feed the item built below.
			cartwheelPlan = productAndPlanDao.findPlan(planName);
			for (InvoiceItem item : invoice.getInvoiceItems()) {

				// only the external charge item with the given id is mapped
				if (!item.getInvoiceItemType().equals(InvoiceItemType.EXTERNAL_CHARGE)
						|| !item.getId().equals(invoiceItemId)) {
					continue;
				}

				// Carries the plan's category, chart-of-accounts category and service id plus the
				// subscription external key; the override name arguments are null here.
				cdrItem = new CDRItem(item, cartwheelPlan.getCategory(),
						cartwheelPlan.getStcsChartOfAccountsCategory(), subscriptionExternalKey, null, null,
						cartwheelPlan.getServiceId());
				logService.log(LogService.LOG_INFO, "PLAN_NAME:" + item.getPlanName() + " CATEGORY:" + cdrItem.getCategory()
						+ " SUB_ID:" + item.getSubscriptionId() + " STCS_CATEGORY:"
						+ cdrItem.getStcsChartOfAccountsCategory() + " ITEM_ID:" + item.getId() + " INVOICE_ID:"
						+ item.getInvoiceId() + " KB_SUB_ID:" + item.getSubscriptionId() + " KB_BUNDLE_ID:"
						+ item.getBundleId() + " ACCOUNT_ID:" + item.getAccountId());

				// Item ids are unique within an invoice, so the search stops at the first match.
				break;
			}
		} else

		{
			throw new RuntimeException("Mapping usage service invoice item is not supported.");
		}
		// Null means no external-charge item with the given id was found, which the PUT handler
		// turns into an IllegalArgumentException.
		return cdrItem;
	}
}
