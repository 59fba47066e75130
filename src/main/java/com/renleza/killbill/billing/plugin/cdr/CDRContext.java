/*
 * Tenant context that carries only a tenant id, so the Kill Bill API calls made for an event are
 * scoped to that event's tenant.
 */
package com.renleza.killbill.billing.plugin.cdr;

import java.util.UUID;

import org.killbill.billing.util.callcontext.TenantContext;

public final class CDRContext implements TenantContext {

    private final UUID tenantId;

    public CDRContext(final UUID tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public UUID getTenantId() {
        return tenantId;
    }
}
