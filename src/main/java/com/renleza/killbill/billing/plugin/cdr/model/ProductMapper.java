/*
 * Turns each result row into a Product built from four columns.
 */
package com.renleza.killbill.billing.plugin.cdr.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ProductMapper implements ResultSetMapper<Product> {

	@Override
	public Product map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException {
		// Columns are read by name, so the query must select all four; the argument order matches
		// Product's constructor, and a NULL column gives null.
		return new Product(resultSet.getString("product_category"), resultSet.getString("original_product_slug"),
				resultSet.getString("stcs_chart_of_accounts_category"), resultSet.getString("service_id"));
	}

}
