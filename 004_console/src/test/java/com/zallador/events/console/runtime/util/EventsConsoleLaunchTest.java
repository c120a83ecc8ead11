/*
 * Drives the launch path without a workbench. A map-backed launch configuration is adapted to the
 * internal form and turned into the events-console.jar command line, and a started process is
 * registered and then stopped by name. The install area property is set within a test and cleared
 * after each one.
 */
package com.zallador.events.console.runtime.util;

import static com.zallador.events.console.core.EventsConsoleLaunchConfiguration.ATTR_CONFIG_LOCATION;
import static com.zallador.events.console.core.EventsConsoleLaunchConfiguration.ATTR_CONFIG_USE_EXTERNAL;
import static com.zallador.events.console.core.EventsConsoleLaunchConfiguration.ATTR_EVENT_TYPES;
import static com.zallador.events.console.core.EventsConsoleLaunchConfiguration.ATTR_FORMAT_SHOW_EVENT_PRETTY;
import static com.zallador.events.console.core.EventsConsoleLaunchConfiguration.ATTR_FORMAT_SHOW_FULL_TYPE_NAME;
import static com.zallador.events.console.core.EventsConsoleLaunchConfiguration.ATTR_FORMAT_SHOW_NO_TYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zallador.events.console.TestLaunchConfiguration;
import com.zallador.events.console.core.EventsConsoleInternalLaunchConfiguration;
import com.zallador.events.console.core.EventsConsoleLaunchConfiguration;
import com.zallador.events.console.core.EventsConsoleLaunchConfigurationAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A launch of the Events Console: the command line of events-console.jar, and the terminate action's stop.
 */
class EventsConsoleLaunchTest {

  @AfterEach
  void clearInstallArea() {
    System.clearProperty("osgi.install.area");
  }

  @Test
  void chosenTypesAndFormatsGoToEventsConsoleJar(@TempDir Path sagHome) throws Exception {
    // The install area is a URI two folders below the temporary home; the jar is expected under
    // common/lib of that home.
    System.setProperty("osgi.install.area", sagHome.resolve("Designer/eclipse").toUri().toString());
    Map<String, Object> attributes = new HashMap<>();
    // With the external configuration on, the folder attribute becomes the -c value.
    attributes.put(ATTR_CONFIG_USE_EXTERNAL, true);
    attributes.put(ATTR_CONFIG_LOCATION, sagHome.toString());
    attributes.put(ATTR_EVENT_TYPES, Arrays.asList("com.acme.Temperature", "com.acme.Location"));
    // No-type off with full name and pretty on yields -s full followed by -s formatted.
    attributes.put(ATTR_FORMAT_SHOW_NO_TYPE, false);
    attributes.put(ATTR_FORMAT_SHOW_FULL_TYPE_NAME, true);
    attributes.put(ATTR_FORMAT_SHOW_EVENT_PRETTY, true);

    EventsConsoleInternalLaunchConfiguration launch = EventsConsoleLaunchConfigurationAdapter
        .toInternalLaunchConfiguration(new EventsConsoleLaunchConfiguration(TestLaunchConfiguration.of(attributes)));

    // Each event type keeps its list order behind its own -e; a null JvmCreator argument is enough
    // to build the parameters.
    assertEquals(Arrays.asList("-jar", sagHome.resolve("common/lib/events-console.jar").toString(),
        "-e", "com.acme.Temperature", "-e", "com.acme.Location", "-c", sagHome.toString(), "-s", "full", "-s", "formatted"),
        new JvmCreator(null).createCommandLineParameters(launch));
  }

  @Test
  void terminateStopsTheProcessAndRemovesItsTempFolder(@TempDir Path tmp) throws Exception {
    // createDirectories returns the inner folder; getParent gives DESconfiguration, which the stop
    // must delete together with its contents.
    Path configuration = Files.createDirectories(tmp.resolve("DESconfiguration/DigitalEventServices")).getParent();
    // reads the space the stop writes, then ends
    Process process = new ProcessBuilder("head", "-c", "1").start();
    // Registered under the same name that stopProcess is later called with, and with the folder
    // that is to be removed.
    JvmProcessStorage.addProcess("Events Console [test]", process, new EventsConsoleInternalLaunchConfiguration(
        Collections.singletonList("com.acme.Temperature"), configuration, Collections.emptyList(), false));

    JvmProcessStorage.stopProcess("Events Console [test]");

    // Checked right after stopProcess returns, so the stop must wait for the process to end.
    assertFalse(process.isAlive());
    assertFalse(Files.exists(configuration));
  }
}
