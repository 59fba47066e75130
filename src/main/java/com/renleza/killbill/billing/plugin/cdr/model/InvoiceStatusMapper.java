/*
 * Turns an invoice_publish_status row into an InvoiceStatus, parsing the three id columns as
 * UUIDs. It is the row mapper named on InvoiceDao's lookups.
 */
package com.renleza.killbill.billing.plugin.cdr.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class InvoiceStatusMapper implements ResultSetMapper<InvoiceStatus> {

	@Override
	public InvoiceStatus map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException {
		// JDBC getBoolean returns false for a NULL status, so such a row maps to false even though
		// allFailedInvoices would not have selected it.
		return new InvoiceStatus(UUID.fromString(resultSet.getString("invoice_id")), UUID.fromString(resultSet.getString("account_id")),
				UUID.fromString(resultSet.getString("tenant_id")), resultSet.getBoolean("status"));
	}

}
