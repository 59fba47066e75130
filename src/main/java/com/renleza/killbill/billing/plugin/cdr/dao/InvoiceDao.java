/*
 * JDBI SQL-object interface over the invoice_publish_status table, which records one row per
 * invoice with its account and tenant ids and a publish flag. Rows are added by insert and later
 * marked with updateStatus; allFailedInvoices and the count queries read them back. The counts
 * come back as String, so callers must parse them.
 */
package com.renleza.killbill.billing.plugin.cdr.dao;

import com.renleza.killbill.billing.plugin.cdr.model.InvoiceStatus;
import com.renleza.killbill.billing.plugin.cdr.model.InvoiceStatusMapper;

import java.io.Closeable;
import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;

public interface InvoiceDao extends Closeable {
	/**
	 * Sets no status, so a new row's status is whatever the column default is.
	 */
	@SqlUpdate("insert into invoice_publish_status (invoice_id, account_id, tenant_id) values (:invoice_id, :account_id, :tenant_id)")
	void insert(@Bind("invoice_id") String invoiceId, @Bind("account_id") String accountId,
			@Bind("tenant_id") String tenantId);
	
	/**
	 * Updates every row with this invoice_id; if there is none, nothing changes and no error is
	 * raised.
	 */
	@SqlUpdate("update invoice_publish_status set status = :status where invoice_id = :invoice_id")
	void updateStatus(@Bind("status") boolean status, @Bind("invoice_id") String invoiceId);
	
	/**
	 * Returns null when no row matches; otherwise InvoiceStatusMapper builds the result.
	 */
	@SqlQuery("select * from invoice_publish_status where invoice_id = :invoice_id")
	@Mapper(InvoiceStatusMapper.class)
	InvoiceStatus findById(@Bind("invoice_id") String invoiceId);

	/**
	 * Only rows whose status is false match; by SQL rules, a row with a NULL status is neither
	 * failed nor published here.
	 */
	@SqlQuery("select * from invoice_publish_status where status = false")
	@Mapper(InvoiceStatusMapper.class)
	List<InvoiceStatus> allFailedInvoices();
	
	@SqlQuery("select count(*) from invoice_publish_status")
	String getInsertedInvoicesCount();
	
	@SqlQuery("select count(*) from invoice_publish_status where status = true")
	String getPublishedInvoicesCount();
	
	@SqlQuery("select count(*) from invoice_publish_status where status = false")
	String getUnpublishedInvoicesCount();

}
