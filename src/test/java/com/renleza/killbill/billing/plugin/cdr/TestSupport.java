/*
 * Base class that gives each test a fresh MariaDB schema, a RabbitMQ connection with a private
 * queue, and a deep-stubbed Kill Bill API. The static block sets the broker system properties
 * before CDRActivator.prepareConnectionFactory reads them. setUpDatabaseAndBroker runs before each
 * test: it rebuilds the database, opens the connection, binds the queue and stubs the account
 * lookup. closeBroker closes the connection after each test. The helpers insert rows, build mocked
 * items and invoices, and read back the publish status and the next message.
 */
package com.renleza.killbill.billing.plugin.cdr;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.UUID;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.killbill.billing.account.api.Account;
import org.killbill.billing.catalog.api.Currency;
import org.killbill.billing.invoice.api.Invoice;
import org.killbill.billing.invoice.api.InvoiceItem;
import org.killbill.billing.invoice.api.InvoiceItemType;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillAPI;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillLogService;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

/**
 * Runs the plug-in's classes against the local MariaDB (a test database loaded from ddl.sql) and
 * RabbitMQ (a queue bound to the exchange), with Kill Bill's API mocked.
 */
public abstract class TestSupport {

	/**
	 * Dropped and recreated before every test, so rows never carry over from one test to the next.
	 */
	static final String DATABASE = "kb_invoice_plugin_test";
	/**
	 * Also set as the broker topic property, so the plug-in publishes to the exchange that the
	 * test queue is bound to.
	 */
	static final String TOPIC = "kb-invoice-plugin-test";
	/**
	 * Only messages sent with this key reach the test queue.
	 */
	static final String ROUTING_KEY = "kb.invoice.generated";

	/**
	 * Random for each test instance; the item, invoice and account helpers all use these same ids.
	 */
	protected final UUID tenantId = UUID.randomUUID();
	protected final UUID accountId = UUID.randomUUID();
	/**
	 * The JodaModule lets this mapper handle Joda date fields; the same mapper is passed to the
	 * classes under test and used to read their output.
	 */
	protected final ObjectMapper mapper = new ObjectMapper().registerModule(new JodaModule());
	protected final OSGIKillbillLogService logService = mock(OSGIKillbillLogService.class);
	/**
	 * With deep stubs, each getter returns the same nested mock every time, so chained calls can
	 * be stubbed and calls made by the servlet can be verified on getSecurityApi().
	 */
	protected final OSGIKillbillAPI killbillApi = mock(OSGIKillbillAPI.class, RETURNS_DEEP_STUBS);
	protected DBI dbi;
	protected Connection connection;
	protected Account account;
	private Channel channel;
	/**
	 * Name of a queue generated by the server, one for each test.
	 */
	private String queue;

	static {
		System.setProperty("com.renleza.killbill.billing.plugin.broker.hostname", "127.0.0.1");
		System.setProperty("com.renleza.killbill.billing.plugin.broker.port", "5672");
		System.setProperty("com.renleza.killbill.billing.plugin.broker.username", "guest");
		System.setProperty("com.renleza.killbill.billing.plugin.broker.password", "guest");
		System.setProperty("com.renleza.killbill.billing.plugin.broker.vhost", "/");
		System.setProperty("com.renleza.killbill.billing.plugin.broker.topic", TOPIC);
		System.setProperty("com.renleza.killbill.billing.plugin.broker.cdr.routingKey", ROUTING_KEY);
	}

	@Before
	public void setUpDatabaseAndBroker() throws Exception {
		// allowMultiQueries lets the whole ddl.sql file run in a single execute call; the URL
		// names no database until the use statement.
		try (java.sql.Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true", "root", "");
				Statement statement = db.createStatement()) {
			statement.execute("drop database if exists " + DATABASE);
			statement.execute("create database " + DATABASE);
			statement.execute("use " + DATABASE);
			// The path is relative, so the tests must run from the project root.
			statement.execute(new String(Files.readAllBytes(Paths.get("src/main/resources/ddl.sql")), StandardCharsets.UTF_8));
		}
		dbi = new DBI("jdbc:mariadb://127.0.0.1:3306/" + DATABASE, "root", "");
		// Built by the plug-in's own factory; the listener and servlet share this connection, and
		// closeBroker closes it.
		connection = CDRActivator.prepareConnectionFactory().newConnection();
		channel = connection.createChannel();
		// Declares a durable topic exchange; a repeat declaration with the same arguments leaves
		// the existing exchange as it is.
		channel.exchangeDeclare(TOPIC, "topic", true);
		// queueDeclare with no arguments makes an exclusive, auto-delete queue, which disappears
		// with the connection.
		queue = channel.queueDeclare().getQueue();
		channel.queueBind(queue, TOPIC, ROUTING_KEY);
		// a proxy, not a mock, since the account is written into the published JSON
		account = (Account) Proxy.newProxyInstance(Account.class.getClassLoader(), new Class<?>[] { Account.class },
				(proxy, method, args) -> method.getName().equals("getId") ? accountId : null);
		// The account lookup is stubbed only for accountId; any other id returns a deep-stub mock.
		when(killbillApi.getAccountUserApi().getAccountById(eq(accountId), any())).thenReturn(account);
	}

	@After
	public void closeBroker() throws Exception {
		connection.close();
	}

	/**
	 * Each call opens and closes its own handle; the args bind positionally to the question marks.
	 */
	protected void sql(String sql, Object... args) {
		try (Handle handle = dbi.open()) {
			handle.execute(sql, args);
		}
	}

	/** A cartwheel_plans row, as the operator loads them. */
	protected void plan(String planName, String category, String stcsChartOfAccountsCategory, String serviceId) {
		// plan_price_slug holds the plan name that items are matched against.
		sql("insert into cartwheel_plans (plan_price_slug, plan_category, stcs_chart_of_accounts_category, service_id) values (?, ?, ?, ?)",
				planName, category, stcsChartOfAccountsCategory, serviceId);
	}

	/** The status of the invoice's row in invoice_publish_status, null when it has none. */
	protected Boolean status(UUID invoiceId) {
		try (Handle handle = dbi.open()) {
			// first() gives null when the invoice has no row; assertTrue and assertFalse unbox the
			// result, so on a missing row they fail with a NullPointerException.
			return handle.createQuery("select status from invoice_publish_status where invoice_id = :id")
					.bind("id", invoiceId.toString()).map((index, r, ctx) -> r.getBoolean(1)).first();
		}
	}

	/**
	 * Getters left unstubbed, such as the subscription and bundle ids, return null from the mock,
	 * so CDRItem's null branches apply unless a test stubs them.
	 */
	protected InvoiceItem item(UUID invoiceId, InvoiceItemType type, String planName, String usageName) {
		InvoiceItem item = mock(InvoiceItem.class);
		when(item.getId()).thenReturn(UUID.randomUUID());
		when(item.getInvoiceId()).thenReturn(invoiceId);
		when(item.getAccountId()).thenReturn(accountId);
		when(item.getInvoiceItemType()).thenReturn(type);
		when(item.getPlanName()).thenReturn(planName);
		when(item.getUsageName()).thenReturn(usageName);
		when(item.getStartDate()).thenReturn(new LocalDate(2026, 12, 1));
		when(item.getAmount()).thenReturn(BigDecimal.TEN);
		when(item.getCurrency()).thenReturn(Currency.USD);
		return item;
	}

	/** An invoice of the account that Kill Bill's invoice API returns by its id. */
	protected Invoice invoice(UUID invoiceId, InvoiceItem... items) throws Exception {
		// Registers the invoice for getInvoice with its id and any context; Arrays.asList keeps
		// the argument order, which the tests rely on when indexing published items.
		Invoice invoice = mock(Invoice.class);
		when(invoice.getId()).thenReturn(invoiceId);
		when(invoice.getAccountId()).thenReturn(accountId);
		when(invoice.getCurrency()).thenReturn(Currency.USD);
		when(invoice.getInvoiceDate()).thenReturn(new LocalDate(2026, 12, 1));
		when(invoice.getInvoiceItems()).thenReturn(Arrays.asList(items));
		when(killbillApi.getInvoiceUserApi().getInvoice(eq(invoiceId), any())).thenReturn(invoice);
		return invoice;
	}

	/** The next message on the exchange with the plug-in's routing key, null when there is none. */
	protected JsonNode published() throws Exception {
		// Auto-ack removes the message as it is read; basicGet returns null when the queue is
		// empty.
		GetResponse response = channel.basicGet(queue, true);
		return response == null ? null : mapper.readTree(response.getBody());
	}
}
