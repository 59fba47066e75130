/*
 * Stores the category and chart-of-accounts category of each invoice item in
 * cartwheel_invoice_items, keyed by item id. findById reads a single row back through
 * InvoiceItemMapper.
 */
package com.renleza.killbill.billing.plugin.cdr.dao;

import com.renleza.killbill.billing.plugin.cdr.model.InvoiceItem;
import com.renleza.killbill.billing.plugin.cdr.model.InvoiceItemMapper;

import java.io.Closeable;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;

public interface InvoiceItemDao extends Closeable{

	/**
	 * The ids are bound as strings, so InvoiceItemMapper can read them back only if they are valid
	 * UUID text.
	 */
	@SqlUpdate("insert into cartwheel_invoice_items (item_id, invoice_id, category, stcs_chart_of_accounts_category) "
			+ "values (:item_id, :invoice_id, :category, :stcs_chart_of_accounts_category)")
	void insert(@Bind("item_id") String itemId, @Bind("invoice_id") String invoiceId,
			@Bind("category") String category, @Bind("stcs_chart_of_accounts_category") String stcsChartOfAccountsCategory);

	/**
	 * Returns null when the item id is absent.
	 */
	@SqlQuery("select * from cartwheel_invoice_items where item_id = :item_id")
	@Mapper(InvoiceItemMapper.class)
	InvoiceItem findById(@Bind("item_id") String itemId);
}
