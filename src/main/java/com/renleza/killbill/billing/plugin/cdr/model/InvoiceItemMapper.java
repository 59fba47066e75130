/*
 * Turns the current result-set row into an InvoiceItem, reading columns by name. It is the row
 * mapper named on InvoiceItemDao.findById.
 */
package com.renleza.killbill.billing.plugin.cdr.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class InvoiceItemMapper implements ResultSetMapper<InvoiceItem> {

	@Override
	public InvoiceItem map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException {
		// UUID.fromString throws on malformed text, and a NULL id column gives a null string and a
		// NullPointerException, so both id columns must hold UUIDs.
		return new InvoiceItem(UUID.fromString(resultSet.getString("item_id")), UUID.fromString(resultSet.getString("invoice_id")),
				resultSet.getString("category"), resultSet.getString("stcs_chart_of_accounts_category"));
	}

}
