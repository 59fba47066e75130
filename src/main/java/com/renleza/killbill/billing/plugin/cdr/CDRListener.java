/*
 * Handles Kill Bill bus events and acts only on invoice creation. For that event it passes the
 * invoice, account and tenant ids to InvoicePublish, which is built anew for each event from the
 * shared DBI, log service, API, broker connection and mapper. Every other event type is logged and
 * then dropped. Lombok generates getters for all fields, setters for the DBI and mapper, and
 * equals, hashCode and toString over the fields. The activator uses the connection getter when it
 * shuts down.
 */
package com.renleza.killbill.billing.plugin.cdr;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Connection;
import com.renleza.killbill.billing.plugin.cdr.common.InvoicePublish;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.killbill.billing.notification.plugin.api.ExtBusEvent;
import org.killbill.billing.notification.plugin.api.ExtBusEventType;
import org.killbill.billing.osgi.libs.killbill.OSGIConfigPropertiesService;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillAPI;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillEventDispatcher;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillLogService;
import org.osgi.service.log.LogService;
import org.skife.jdbi.v2.DBI;

@EqualsAndHashCode
@ToString
public class CDRListener implements OSGIKillbillEventDispatcher.OSGIKillbillEventHandler {

    @Getter private final LogService logService;
    @Getter private final OSGIKillbillAPI osgiKillbillAPI;
    /**
     * Because this field has a setter, a DBI swapped in later is used by every event handled after
     * that, since each event reads the field anew.
     */
    @Getter @Setter private DBI cartWheelDBI;
    @Getter private final OSGIConfigPropertiesService configProperties;
    @Getter private final Connection connection;
    @Getter @Setter private ObjectMapper mapper;

  
    public CDRListener(final OSGIKillbillLogService logService, final OSGIKillbillAPI killbillAPI,
    							final DBI cartWheelDBI, final OSGIConfigPropertiesService configProperties,
    							final Connection connection,final ObjectMapper mapper ) {
        this.logService = logService;
        this.osgiKillbillAPI = killbillAPI;
        this.cartWheelDBI = cartWheelDBI;
        this.configProperties = configProperties;
        this.connection = connection;
        this.mapper = mapper;

    }

    @Override
    public void handleKillbillEvent(final ExtBusEvent killbillEvent) {
    	logService.log(LogService.LOG_INFO, "%%%%%%%%%%%%%%% RECEIVED AN INVOICE NOTIFICATION PLUGIN %%%%%%%%%%%");
    	logService.log(LogService.LOG_INFO, "Received event " + killbillEvent.getEventType() + " for object id " + killbillEvent.getObjectId() + " for account id " + killbillEvent.getAccountId() + " of type " + killbillEvent.getObjectType());        
        
        // Only INVOICE_CREATION continues past this check. Any other type, such as a payment
        // event, returns here after the log line.
        if (!killbillEvent.getEventType().equals(ExtBusEventType.INVOICE_CREATION)) {
        	logService.log(LogService.LOG_INFO, "%%%%%%%%%%%%%%% EVENT IS NOT APPLICABLE %%%%%%%%%%%");
            return;
        }

        logService.log(LogService.LOG_INFO, "Received event " + killbillEvent.getEventType() + " for object id " + killbillEvent.getObjectId() + " for account id " + killbillEvent.getAccountId() + " of type " + killbillEvent.getObjectType());        
        
        // The context is built from the event's own tenant id, so each event is processed under
        // the tenant it came from.
        final CDRContext cdrContext = new CDRContext(killbillEvent.getTenantId());
        // A new publisher is made for each event, so nothing carries over between events except
        // the shared fields passed in here.
        InvoicePublish invoicePublish = new InvoicePublish(cdrContext, cartWheelDBI, logService, osgiKillbillAPI, connection, mapper);
	     // For an INVOICE_CREATION event, the object id is the new invoice's id.
	     invoicePublish.publishInvoiceEvent(killbillEvent.getObjectId(), killbillEvent.getAccountId(), killbillEvent.getTenantId(), true);
    }
}
