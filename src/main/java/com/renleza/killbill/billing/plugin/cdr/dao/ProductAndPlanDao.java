/*
 * Read-only lookups that classify a catalog product or plan by its slug, each returning one mapped
 * row. They read cartwheel_flavor and cartwheel_plans respectively.
 */
package com.renleza.killbill.billing.plugin.cdr.dao;

import com.renleza.killbill.billing.plugin.cdr.model.Plan;
import com.renleza.killbill.billing.plugin.cdr.model.PlanMapper;
import com.renleza.killbill.billing.plugin.cdr.model.Product;
import com.renleza.killbill.billing.plugin.cdr.model.ProductMapper;

import java.io.Closeable;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;

public interface ProductAndPlanDao extends Closeable {
	/**
	 * With no order by, limit 1 leaves unspecified which row is chosen when several share a slug.
	 */
	@SqlQuery("select product_category, original_product_slug, stcs_chart_of_accounts_category, service_id from cartwheel_flavor where product_slug = :product_slug limit 1")
	@Mapper(ProductMapper.class)
	Product findProduct(@Bind("product_slug") String productSlug);
	
	/**
	 * Has no limit; if several rows share the slug, only the first row returned is mapped.
	 */
	@SqlQuery("select plan_category, stcs_chart_of_accounts_category, service_id from cartwheel_plans where plan_price_slug = :plan_price_slug")
	@Mapper(PlanMapper.class)
	Plan findPlan(@Bind("plan_price_slug") String planPriceSlug);
}
