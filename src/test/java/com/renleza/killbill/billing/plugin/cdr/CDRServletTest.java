/*
 * Exercises every CDRServlet route through service, using mocked requests and responses over
 * TestSupport's live database and broker. call builds a request from a method, a path, a Basic
 * Authorization header, the killbill_tenant attribute and a body, runs a new servlet, and captures
 * what it writes in responseBody. The credentials and withTenant fields change what the next call
 * sends. The tests cover invoice lookup, health-check counts, both republish routes, account
 * tagging, the PUT that maps an external charge to a category, and the order of the credential,
 * tenant and path checks.
 */
package com.renleza.killbill.billing.plugin.cdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.security.sasl.AuthenticationException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.killbill.billing.ObjectType;
import org.killbill.billing.account.api.Account;
import org.killbill.billing.catalog.api.Plan;
import org.killbill.billing.catalog.api.ProductCategory;
import org.killbill.billing.entitlement.api.Subscription;
import org.killbill.billing.invoice.api.Invoice;
import org.killbill.billing.invoice.api.InvoiceItem;
import org.killbill.billing.invoice.api.InvoiceItemType;
import org.killbill.billing.payment.api.PaymentMethod;
import org.killbill.billing.security.api.SecurityApi;
import org.killbill.billing.tenant.api.Tenant;
import org.killbill.billing.util.entity.Pagination;
import org.skife.jdbi.v2.Handle;

public class CDRServletTest extends TestSupport {

	/**
	 * JUnit builds a new test instance for each test, so this buffer starts empty each time;
	 * within one test, later calls append to it.
	 */
	private final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
	/**
	 * user:password pair encoded into the Basic header on every call; a test changes it to send
	 * credentials that the login rejects.
	 */
	private String credentials = "admin:password";
	/**
	 * When false, the killbill_tenant attribute is null, which the servlet refuses before doing
	 * any work.
	 */
	private boolean withTenant = true;

	private HttpServletResponse call(String method, String path, String body) throws Exception {
		Tenant tenant = mock(Tenant.class);
		when(tenant.getId()).thenReturn(tenantId);
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn(method);
		when(request.getPathInfo()).thenReturn(path);
		// The servlet logs in with the decoded pair, as the verify in the last test shows.
		when(request.getHeader("Authorization"))
				.thenReturn("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		when(request.getAttribute("killbill_tenant")).thenReturn(withTenant ? tenant : null);
		// A null body becomes an empty stream, so Utils.getBody reads straight to -1 and returns
		// an empty string.
		ByteArrayInputStream input = new ByteArrayInputStream(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
		// delegatesTo forwards read(byte[]) and the other InputStream calls to the byte array
		// stream, which is how Utils.getBody reads the body.
		when(request.getInputStream()).thenReturn(mock(ServletInputStream.class, delegatesTo(input)));
		HttpServletResponse response = mock(HttpServletResponse.class);
		// Written bytes land in responseBody so that responseJson can parse them.
		when(response.getOutputStream()).thenReturn(mock(ServletOutputStream.class, delegatesTo(responseBody)));
		new CDRServlet(logService, dbi, killbillApi, mapper, connection).service(request, response);
		return response;
	}

	private JsonNode responseJson() throws Exception {
		return mapper.readTree(responseBody.toByteArray());
	}

	/**
	 * A one-page Pagination whose iterator answer builds a fresh iterator on each call, so the
	 * page can be walked more than once; a null next offset marks it as the last page.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Pagination<T> page(List<T> entries) {
		Pagination<T> page = mock(Pagination.class);
		when(page.iterator()).thenAnswer(invocation -> entries.iterator());
		when(page.getNextOffset()).thenReturn(null);
		return page;
	}

	/**
	 * Joins every stored category for the item, so a second row would show as, for example,
	 * SUBSCRIPTION,OTHER; returns null when no row exists.
	 */
	private String storedCategory(InvoiceItem item) {
		try (Handle handle = dbi.open()) {
			List<String> categories = handle.createQuery("select category from cartwheel_invoice_items where item_id = :id")
					.bind("id", item.getId().toString()).map((index, r, ctx) -> r.getString(1)).list();
			return categories.isEmpty() ? null : String.join(",", categories);
		}
	}

	private void storeCategory(InvoiceItem item, String category) {
		sql("insert into cartwheel_invoice_items (item_id, invoice_id, category, stcs_chart_of_accounts_category) values (?, ?, ?, 'REVENUE')",
				item.getId().toString(), item.getInvoiceId().toString(), category);
	}

	/**
	 * Three items go in and two come out: the recurring item with its stored category, and one
	 * entry that carries the fixed VAT category pair and needs no stored row.
	 */
	@Test
	public void getInvoiceAnswersItsStoredCategories() throws Exception {
		UUID invoiceId = UUID.randomUUID();
		InvoiceItem recurring = item(invoiceId, InvoiceItemType.RECURRING, "gold-monthly", null);
		storeCategory(recurring, "SUBSCRIPTION");
		invoice(invoiceId, recurring, item(invoiceId, InvoiceItemType.TAX, null, null),
				item(invoiceId, InvoiceItemType.CBA_ADJ, null, null));

		HttpServletResponse response = call("GET", "/invoices/" + invoiceId, null);

		verify(response).setStatus(200);
		JsonNode items = responseJson().get("invoice").get("invoiceItems");
		assertEquals(2, items.size());
		assertEquals("SUBSCRIPTION", items.get(0).get("category").asText());
		assertEquals("VAT_CATEGORY", items.get(1).get("category").asText());
		assertEquals("VAT_STCS_CHART_OF_ACCOUNTS_CATEGORY", items.get(1).get("stcsChartOfAccountsCategory").asText());

		// an item with no stored row is an error
		UUID unmappedInvoiceId = UUID.randomUUID();
		invoice(unmappedInvoiceId, item(unmappedInvoiceId, InvoiceItemType.RECURRING, "gold-monthly", null));
		assertThrows(RuntimeException.class, () -> call("GET", "/invoices/" + unmappedInvoiceId, null));
	}

	@Test
	public void healthCheckAnswersTheCounts() throws Exception {
		// Two true rows and one false row give inserted 3, published 2 and unpublished 1.
		for (boolean status : new boolean[] { true, true, false }) {
			sql("insert into invoice_publish_status (invoice_id, account_id, tenant_id, status) values (?, ?, ?, ?)",
					UUID.randomUUID().toString(), accountId.toString(), tenantId.toString(), status);
		}
		// Each count is the total record count of a page starting at offset 0 with limit 1, so
		// only one record is fetched. Here 5 invoices are generated against 3 inserted status
		// rows.
		when(killbillApi.getInvoiceUserApi().getInvoices(eq(0L), eq(1L), any()).getTotalNbRecords()).thenReturn(5L);
		when(killbillApi.getAccountUserApi().getAccounts(eq(0L), eq(1L), any()).getTotalNbRecords()).thenReturn(2L);
		when(killbillApi.getSubscriptionApi().getSubscriptionBundles(eq(0L), eq(1L), any()).getTotalNbRecords()).thenReturn(4L);

		call("GET", "/health-check", null);

		JsonNode health = responseJson();
		assertEquals(5, health.get("invoices").get("generated").asLong());
		assertEquals(3, health.get("invoices").get("inserted").asLong());
		assertEquals(2, health.get("invoices").get("published").asLong());
		assertEquals(1, health.get("invoices").get("unpublished").asLong());
		assertEquals(2, health.get("accounts").get("active").asLong());
		assertEquals(4, health.get("subscriptions").get("active").asLong());
	}

	@Test
	public void republishFailedInvoicesAddsTheMissingStatusRowsAndPublishes() throws Exception {
		// The plan row lets the fixed gold-monthly item get its categories when it is republished.
		plan("gold-monthly", "SUBSCRIPTION", "REVENUE", "svc");
		UUID invoiceId = UUID.randomUUID();
		Invoice invoice = invoice(invoiceId, item(invoiceId, InvoiceItemType.FIXED, "gold-monthly", null));
		// a single page, the last one
		Pagination<Invoice> invoices = page(Collections.singletonList(invoice));
		// Every getInvoices call from offset 0 gets the single page, whatever limit the servlet
		// asks for.
		when(killbillApi.getInvoiceUserApi().getInvoices(eq(0L), any(), any())).thenReturn(invoices);

		// The invoice has no status row beforehand; the route is expected to add one and publish,
		// which leaves the status true.
		call("POST", "/republish-failed-invoices", null);

		assertEquals(invoiceId.toString(), published().get("invoice").get("id").asText());
		assertTrue(status(invoiceId));
	}

	/**
	 * The first republish throws because the external charge has no category row and leaves the
	 * status false; once a row is stored, the second republish publishes the item with that stored
	 * category.
	 */
	@Test
	public void republishInvoicePublishesAnInvoiceThatFailedBefore() throws Exception {
		UUID invoiceId = UUID.randomUUID();
		InvoiceItem externalCharge = item(invoiceId, InvoiceItemType.EXTERNAL_CHARGE, null, null);
		invoice(invoiceId, externalCharge);
		assertThrows(RuntimeException.class, () -> call("POST", "/republish-invoice/" + invoiceId, null));
		assertNull(published());
		assertFalse(status(invoiceId));

		storeCategory(externalCharge, "SETUP_FEE");
		call("POST", "/republish-invoice/" + invoiceId, null);

		assertEquals("SETUP_FEE", published().get("invoice").get("invoiceItems").get(0).get("category").asText());
		assertTrue(status(invoiceId));
	}

	/**
	 * The admin pair comes from system properties rather than from the request's header. These
	 * properties stay set for the rest of the JVM.
	 */
	@Test
	public void autopayoffTagsTheAccountsWithoutPaymentMethod() throws Exception {
		System.setProperty("com.renleza.killbill.adminUser", "billing-admin");
		System.setProperty("com.renleza.killbill.adminPassword", "admin-secret");
		Account withPaymentMethod = mock(Account.class);
		when(withPaymentMethod.getId()).thenReturn(UUID.randomUUID());
		Account without = mock(Account.class);
		when(without.getId()).thenReturn(UUID.randomUUID());
		// the account without one is on the second page
		Pagination<Account> firstPage = page(Collections.singletonList(withPaymentMethod));
		// A next offset of 500 makes the route request a second page at offset 500; both requests
		// use limit 500, the only page size that is stubbed.
		when(firstPage.getNextOffset()).thenReturn(500L);
		when(killbillApi.getAccountUserApi().getAccounts(eq(0L), eq(500L), any())).thenReturn(firstPage);
		Pagination<Account> lastPage = page(Collections.singletonList(without));
		when(killbillApi.getAccountUserApi().getAccounts(eq(500L), eq(500L), any())).thenReturn(lastPage);
		// Payment methods are listed with false as the second argument; a non-empty list spares
		// the account.
		when(killbillApi.getPaymentApi().getAccountPaymentMethods(eq(withPaymentMethod.getId()), eq(false), any(), any()))
				.thenReturn(Collections.singletonList(mock(PaymentMethod.class)));
		when(killbillApi.getPaymentApi().getAccountPaymentMethods(eq(without.getId()), eq(false), any(), any()))
				.thenReturn(Collections.<PaymentMethod>emptyList());

		call("POST", "/autopayoff-stc-accounts", null);

		// The route logs in with the admin properties, not only with the request credentials.
		verify(killbillApi.getSecurityApi()).login("billing-admin", "admin-secret");
		// The two tag definition ids the route must add, in this order, since eq compares the
		// lists.
		List<UUID> tags = Arrays.asList(UUID.fromString("00000000-0000-0000-0000-000000000003"),
				UUID.fromString("00000000-0000-0000-0000-000000000005"));
		verify(killbillApi.getTagUserApi()).addTags(eq(without.getId()), eq(ObjectType.ACCOUNT), eq(tags), any());
		verify(killbillApi.getTagUserApi(), never()).addTags(eq(withPaymentMethod.getId()), any(), any(), any());
	}

	/**
	 * Stubs only the subscription's last active product category and plan name, which the PUT
	 * route uses to pick a category.
	 */
	private void subscription(UUID subscriptionId, ProductCategory category, String planName) throws Exception {
		Plan plan = mock(Plan.class);
		when(plan.getName()).thenReturn(planName);
		Subscription subscription = mock(Subscription.class);
		when(subscription.getLastActiveProductCategory()).thenReturn(category);
		when(subscription.getLastActivePlan()).thenReturn(plan);
		when(killbillApi.getSubscriptionApi().getSubscriptionForEntitlementId(eq(subscriptionId), any())).thenReturn(subscription);
	}

	/**
	 * gold is a BASE subscription on plan gold-monthly-3, and the stored category comes from the
	 * gold-monthly row, so the suffix is dropped. The second PUT with silver, an ADD_ON in
	 * category OTHER, must leave the single SUBSCRIPTION row unchanged.
	 */
	@Test
	public void putMapsAnExternalChargeToItsSubscriptionPlanOnce() throws Exception {
		plan("gold-monthly", "SUBSCRIPTION", "REVENUE", "svc");
		plan("silver-monthly", "OTHER", "REVENUE", "svc");
		UUID invoiceId = UUID.randomUUID();
		InvoiceItem externalCharge = item(invoiceId, InvoiceItemType.EXTERNAL_CHARGE, null, null);
		invoice(invoiceId, externalCharge);
		UUID gold = UUID.randomUUID();
		subscription(gold, ProductCategory.BASE, "gold-monthly-3");
		UUID silver = UUID.randomUUID();
		subscription(silver, ProductCategory.ADD_ON, "silver-monthly");
		String path = "/invoice-items/" + externalCharge.getId();

		call("PUT", path, "{\"invoiceId\": \"" + invoiceId + "\", \"subscriptionId\": \"" + gold + "\"}");
		assertEquals("SUBSCRIPTION", storedCategory(externalCharge));

		// an item already mapped is left as it is
		call("PUT", path, "{\"invoiceId\": \"" + invoiceId + "\", \"subscriptionId\": \"" + silver + "\"}");
		assertEquals("SUBSCRIPTION", storedCategory(externalCharge));
	}

	/**
	 * A STANDALONE subscription makes the PUT throw, and no category row is written.
	 */
	@Test
	public void putRefusesASubscriptionThatIsNotBaseOrAddOn() throws Exception {
		UUID invoiceId = UUID.randomUUID();
		InvoiceItem externalCharge = item(invoiceId, InvoiceItemType.EXTERNAL_CHARGE, null, null);
		invoice(invoiceId, externalCharge);
		UUID standalone = UUID.randomUUID();
		subscription(standalone, ProductCategory.STANDALONE, "sms-pack");

		assertThrows(RuntimeException.class, () -> call("PUT", "/invoice-items/" + externalCharge.getId(),
				"{\"invoiceId\": \"" + invoiceId + "\", \"subscriptionId\": \"" + standalone + "\"}"));
		assertNull(storedCategory(externalCharge));
	}

	/**
	 * The unknown path still triggers a login before the 404, so credentials are checked before
	 * the path is matched. A rejected login propagates its exception out of service. A request
	 * without a tenant fails with AuthenticationException, and across the three calls the invoice
	 * listing is never called.
	 */
	@Test
	public void requestsAreCheckedForCredentialsTenantAndPath() throws Exception {
		HttpServletResponse response = call("GET", "/unknown", null);
		verify(killbillApi.getSecurityApi()).login("admin", "password");
		verify(response).sendError(404, "wrong path");

		credentials = "admin:wrong";
		SecurityApi securityApi = killbillApi.getSecurityApi();
		doThrow(new IllegalArgumentException("wrong credentials")).when(securityApi).login("admin", "wrong");
		assertThrows(IllegalArgumentException.class, () -> call("POST", "/republish-failed-invoices", null));

		credentials = "admin:password";
		withTenant = false;
		assertThrows(AuthenticationException.class, () -> call("PUT", "/invoice-items/" + UUID.randomUUID(), "{}"));
		verify(killbillApi.getInvoiceUserApi(), never()).getInvoices(any(), any(), any());
	}
}
