/*
 * Turns each result row into a Plan built from three columns.
 */
package com.renleza.killbill.billing.plugin.cdr.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class PlanMapper implements ResultSetMapper<Plan> {

	@Override
	public Plan map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException {
		// Columns are read by name, so the query must select all three of them; a NULL column
		// gives a null string.
		return new Plan(resultSet.getString("plan_category"), resultSet.getString("stcs_chart_of_accounts_category"),
				resultSet.getString("service_id"));
	}

}
