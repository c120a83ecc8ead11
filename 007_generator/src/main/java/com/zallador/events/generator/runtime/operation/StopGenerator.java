package com.zallador.events.generator.runtime.operation;

import com.zallador.events.generator.runtime.CommandLineActionMBean;
import com.zallador.events.generator.runtime.RuntimeParameters;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to stop the generator by connecting to the JMX server of the running generator and calling shutdown
 * through an MBean proxy.
 */
public class StopGenerator {
    /**
     * Logs the stopping operation.
     */
    private static final Logger log = LoggerFactory.getLogger(StopGenerator.class);

    private long port;
    /**
     * The host is always localhost, so only a generator on the same machine can be stopped.
     */
    private String hostName = "localhost";

    /**
     * Generator JMX port.
     * @param runtimeParameters
     */
    public StopGenerator(RuntimeParameters runtimeParameters) {
        this.port = runtimeParameters.getPort();
    }

    /**
     * Shuts down the running generator by invoking the shutdown() method through JMX
     * 
     * @throws Exception
     */
    public void execute() throws Exception {

        // This uses the standard RMI connector address: the JNDI registry at the host and
        // generator port, under the name jmxrmi.
        JMXServiceURL u = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + hostName + ":" + port + "/jmxrmi");
        JMXConnector jmxc = null;
        try {
            jmxc = JMXConnectorFactory.connect(u);
            MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();
            // This must equal the name the running generator registered its MBean under, or the
            // shutdown call fails.
            ObjectName name = new ObjectName("com.zallador.events.generator:type=GeneratorShutdown");
            // The last argument makes the proxy also implement NotificationEmitter.
            CommandLineActionMBean commandLineAction = JMX.newMBeanProxy(mbsc, name, CommandLineActionMBean.class, true);

            // The proxy forwards this call to the remote MBean.
            commandLineAction.shutdown();
        } finally {
            if (jmxc != null) {
                try {
                    // Close failures are only logged, so they never hide an exception from
                    // shutdown().
                    jmxc.close();
                } catch (Exception e) {
                    log.warn("Ignored exception during close of JMX connection", e);
                }
            }
        }

    }
}
