/*
 * Starts the plugin bundle by building a JDBI handle over Kill Bill's data source, one RabbitMQ
 * connection configured from system properties, and a Jackson mapper with Joda support. It then
 * passes the same three objects to an invoice event listener, registered with the event
 * dispatcher, and to a servlet, registered as an OSGi service. Stopping the bundle closes that
 * shared connection through the listener.
 */
package com.renleza.killbill.billing.plugin.cdr;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;

import org.killbill.billing.osgi.libs.killbill.KillbillActivatorBase;
import org.osgi.framework.BundleContext;
import org.skife.jdbi.v2.DBI;

public class CDRActivator extends KillbillActivatorBase {

    public static final String PLUGIN_NAME = "kb-invoice-plugin";
    private CDRListener invoicesListener;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);

        final DBI dbi = new DBI(dataSource.getDataSource());
        
        ConnectionFactory factory = prepareConnectionFactory();
        // This is the one broker connection for the whole bundle. If the broker can't be reached,
        // this throws and start ends before the listener or servlet exists.
        Connection connection = factory.newConnection(); 
        ObjectMapper mapper = new ObjectMapper();
        // The Joda module lets the shared mapper read and write Joda date and time types, which
        // Kill Bill objects use.
        mapper.registerModule(new JodaModule());

        // The listener and the servlet share this DBI, connection and mapper instead of getting
        // their own copies.
        invoicesListener = new CDRListener(logService, killbillAPI, dbi, configProperties, connection,mapper);
        dispatcher.registerEventHandlers(invoicesListener);

        final CDRServlet cartWheelServlet = new CDRServlet(logService, dbi, killbillAPI, mapper, connection);

        registerServlet(context, cartWheelServlet);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // If start failed before the listener was made, invoicesListener is null and the last
        // line throws.
        super.stop(context);
        // Close the broker connection shared by the listener and the servlet
        invoicesListener.getConnection().close();
    }

    private void registerServlet(final BundleContext context, final HttpServlet servlet) {
        final Hashtable<String, String> props = new Hashtable<String, String>();
        // The property key tells Kill Bill which plugin name the servlet belongs to, so requests
        // for this plugin reach it.
        props.put("killbill.pluginName", PLUGIN_NAME);
        registrar.registerService(context, Servlet.class, servlet, props);
    }
    
    public static ConnectionFactory prepareConnectionFactory() {   
        ConnectionFactory factory =  new ConnectionFactory();  
        // With automatic recovery the client reconnects after network failures, so the single
        // long-lived connection can survive a broker restart.
        factory.setAutomaticRecoveryEnabled(true);
        factory.setUsername(System.getProperty("com.renleza.killbill.billing.plugin.broker.username"));
        factory.setPassword(System.getProperty("com.renleza.killbill.billing.plugin.broker.password"));
        factory.setVirtualHost(System.getProperty("com.renleza.killbill.billing.plugin.broker.vhost"));
        factory.setHost(System.getProperty("com.renleza.killbill.billing.plugin.broker.hostname"));
        // If the port property is unset or not a number, parseInt throws NumberFormatException and
        // the plugin fails to start.
        factory.setPort(Integer.parseInt(System.getProperty("com.renleza.killbill.billing.plugin.broker.port")));
        
        return factory;    
    }  
	
}
