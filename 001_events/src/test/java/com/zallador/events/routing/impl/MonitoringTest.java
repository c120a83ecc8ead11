package com.zallador.events.routing.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.InterestList;
import com.zallador.events.routing.ObserverTerminatedException;
import com.zallador.events.routing.RoutingStatus;
import com.zallador.events.routing.SendingObserver;
import com.zallador.events.routing.ServiceStatus;
import com.zallador.events.routing.monitoring.EventTypeInfoMBean;
import com.zallador.events.routing.monitoring.QueueMBean;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.routing.nonosgi.EventRoutingProvider;
import com.zallador.events.routing.subscriber.ExclusiveNonDurableParams;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The status of the destination services reported to sending observers, and the JMX MBeans.
 */
class MonitoringTest {

    private static final String ENABLE_JMX = "com.zallador.events.routing.enable.jmx";

    @TempDir
    Path root;

    @AfterEach
    void stop() {
        EventRoutingProvider.closeEventRouting();
    }

    @Test
    void sendingObserverIsToldTheStatusOfTheDestinationServices() throws Exception {
        RoutingFixture fixture = new RoutingFixture(root);
        EventRoutingImpl routing = fixture.start();
        RoutingFixture.Received<RoutingStatus> statuses = new RoutingFixture.Received<>();
        InterestList interests = routing.registerSendingObserver(statuses::add, fixture.type);
        EventTypeUsage usage = fixture.usage();
        usage.subscribeExclusiveNonDurable(event -> { }, ExclusiveNonDurableParams.create(fixture.type));

        usage.send(fixture.event(0), true);

        List<ServiceStatus> services = statuses.next().getEntries().get(fixture.type);
        assertEquals(1, services.size());
        assertEquals("In-Process", services.get(0).getId());
        assertTrue(services.get(0).isConnected());
        assertNotNull(services.get(0).getConnectTime());
        interests.terminate();
    }

    @Test
    void anObserverIsRegisteredOnceUntilItsInterestListIsTerminated() throws Exception {
        RoutingFixture fixture = new RoutingFixture(root);
        EventRoutingImpl routing = fixture.start();
        SendingObserver observer = status -> { };
        InterestList interests = routing.registerSendingObserver(observer, fixture.type);

        EventRoutingException e = assertThrows(EventRoutingException.class,
                () -> routing.registerSendingObserver(observer, fixture.plainType));
        assertTrue(e.getMessage().contains("[DEVDERE0025]"), e.getMessage());
        interests.terminate();
        assertThrows(ObserverTerminatedException.class, () -> interests.addEventTypes(fixture.plainType));
        routing.registerSendingObserver(observer, fixture.plainType).terminate();
        assertThrows(IllegalArgumentException.class, () -> routing.registerSendingObserver(null, fixture.type));
    }

    /**
     * The routing reads the flag once per class loader, so it runs in a class loader of its own here.
     */
    @Test
    @SuppressWarnings("unchecked")
    void mbeansAreRegisteredAndReadableWithJmxEnabled() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName allMBeans = new ObjectName("com.zallador.events.routing:*");
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        System.setProperty(ENABLE_JMX, "true");
        try (URLClassLoader loader = new URLClassLoader(classPath(), ClassLoader.getPlatformClassLoader())) {
            // Spring loads the beans through the context class loader
            Thread.currentThread().setContextClassLoader(loader);
            Constructor<?> constructor = loader.loadClass(JmxScenario.class.getName()).getDeclaredConstructor();
            constructor.setAccessible(true);
            Function<Path, AutoCloseable> scenario = (Function<Path, AutoCloseable>) constructor.newInstance();

            try (AutoCloseable routing = scenario.apply(root)) {
                String type = RoutingFixture.TYPE;
                ObjectName service = new ObjectName(ServiceMBean.generateMBeanObjectName(type, "In-Process"));
                assertEquals("[d1]", String.valueOf(server.getAttribute(service, ServiceMBean.ATTR_ACTIVE_EXCLUSIVE_DURABLE_SUB_IDS)));
                // the reader counts an event as sent once the delivery call has returned
                RoutingFixture.await(() -> Long.valueOf(2L).equals(attribute(server, service, ServiceMBean.ATTR_SENT_EVENTS)), "2 sent events");
                ObjectName queue = new ObjectName(QueueMBean.generateMBeanObjectName(type, true));
                assertEquals(2L, server.getAttribute(queue, QueueMBean.ATTR_CURRENT_SIZE));
                assertEquals(1000000L, server.getAttribute(queue, QueueMBean.ATTR_CAPACITY));
                ObjectName info = new ObjectName(EventTypeInfoMBean.generateMBeanObjectName(type));
                assertEquals("Persistent", server.getAttribute(info, EventTypeInfoMBean.ATTR_DELIVERY_MODE));
                Set<ObjectName> subscribers = server.queryNames(
                        new ObjectName("com.zallador.events.routing:type=EventTypes,eventType=" + type + ",category=Subscribers,*"), null);
                assertEquals(1, subscribers.size());
                ObjectName subscriber = subscribers.iterator().next();
                assertEquals("d1", server.getAttribute(subscriber, "subscriberId"));
                assertEquals("Active", server.getAttribute(subscriber, "status"));
                RoutingFixture.await(() -> Long.valueOf(2L).equals(attribute(server, subscriber, "receivedEvents")), "2 received events");
            }
            assertTrue(server.queryNames(allMBeans, null).isEmpty(), () -> String.valueOf(server.queryNames(allMBeans, null)));
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
            System.clearProperty(ENABLE_JMX);
        }
    }

    private static Object attribute(MBeanServer server, ObjectName name, String attribute) {
        try {
            return server.getAttribute(name, attribute);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static URL[] classPath() throws Exception {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            urls[i] = Paths.get(entries[i]).toUri().toURL();
        }
        return urls;
    }
}
