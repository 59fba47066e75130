/* Tables of the kb-invoice-plugin, in Kill Bill's own database (MariaDB / MySQL) */

/* One row per Kill Bill invoice; status false until the invoice is published */
create table if not exists invoice_publish_status (
    record_id int(11) unsigned not null auto_increment,
    invoice_id varchar(36) not null,
    account_id varchar(36) not null,
    tenant_id varchar(36) not null,
    status boolean not null default false,
    primary key (record_id),
    index invoice_publish_status_invoice_id (invoice_id)
);

/* The categories of each published invoice item */
create table if not exists cartwheel_invoice_items (
    record_id int(11) unsigned not null auto_increment,
    item_id varchar(36) not null,
    invoice_id varchar(36) not null,
    category varchar(255),
    stcs_chart_of_accounts_category varchar(255),
    primary key (record_id),
    index cartwheel_invoice_items_item_id (item_id)
);

/* Categories of usage items, by Kill Bill usage name (product_slug); loaded by the operator */
create table if not exists cartwheel_flavor (
    record_id int(11) unsigned not null auto_increment,
    product_slug varchar(255) not null,
    product_category varchar(255),
    original_product_slug varchar(255),
    stcs_chart_of_accounts_category varchar(255),
    service_id varchar(255),
    primary key (record_id),
    index cartwheel_flavor_product_slug (product_slug)
);

/* Categories of fixed and recurring items, by Kill Bill plan name (plan_price_slug); loaded by the operator */
create table if not exists cartwheel_plans (
    record_id int(11) unsigned not null auto_increment,
    plan_price_slug varchar(255) not null,
    plan_category varchar(255),
    stcs_chart_of_accounts_category varchar(255),
    service_id varchar(255),
    primary key (record_id),
    index cartwheel_plans_plan_price_slug (plan_price_slug)
);
