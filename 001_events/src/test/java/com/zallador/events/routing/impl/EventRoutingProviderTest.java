/*
 * The provider builds a single routing on the configuration folder that the fixture prepares. Its
 * services and clean-up thread are checked, and the test shows that closing it makes later state
 * checks throw. Without the configuration-directory system property, the provider fails with an
 * error whose message carries code DEVDERCE0084. The after-each method closes any routing, so none
 * is left over for the next test.
 */
package com.zallador.events.routing.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.EventRoutingStoppedException;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.impl.ip.service.IpService;
import com.zallador.events.routing.nonosgi.EventRoutingProvider;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventRoutingProviderTest {

    @TempDir
    Path root;

    @AfterEach
    void closeRouting() {
        EventRoutingProvider.closeEventRouting();
    }

    @Test
    void startsTheRoutingOnAConfigurationFolderAndStopsIt() throws Exception {
        // The fixture is only built, not started; here the provider starts the routing itself.
        new RoutingFixture(root);

        EventRouting eventRouting = EventRoutingProvider.getEventRouting();

        EventRoutingImpl routing = assertInstanceOf(EventRoutingImpl.class, eventRouting);
        // A second call must return the same instance, not build a new one.
        assertSame(routing, EventRoutingProvider.getEventRouting());
        assertInstanceOf(IpService.class, routing.getServiceTest("In-Process"));
        // The clean-up thread is private, so it is read through reflection. The test waits up to
        // ten seconds for it to end before checking the state.
        Field field = EventRoutingImpl.class.getDeclaredField("cleanUpThread");
        field.setAccessible(true);
        Thread cleanUpThread = (Thread) field.get(routing);
        cleanUpThread.join(10000);
        assertFalse(cleanUpThread.isAlive());
        routing.checkState("emit");

        EventRoutingProvider.closeEventRouting();

        // Once the routing is closed, the same check that passed before throws, and no services
        // are left.
        assertThrows(EventRoutingStoppedException.class, () -> routing.checkState("emit"));
        assertTrue(routing.getServicesTest().isEmpty());
    }

    @Test
    void failsWithoutTheConfigurationDirectoryProperty() throws Exception {
        new RoutingFixture(root);
        // The property is cleared after the fixture is built, so only its absence can explain the
        // failure.
        System.clearProperty(RoutingFixture.CONFIGURATION_DIRECTORY);

        EventRoutingConfigurationException e = assertThrows(EventRoutingConfigurationException.class,
                EventRoutingProvider::getEventRouting);
        assertTrue(e.getMessage().contains("[DEVDERCE0084]"), e.getMessage());
    }
}
