/*
 * Saves a runtime configuration with a changed in-memory capacity and waits up to 30 seconds for a
 * registered listener to be told about it. The listener completes a future with the new and the
 * previous configuration, and only when the new capacity is "2000". The test then checks that the
 * previous capacity was "1000". The listener is unregistered in finally, so it is removed even
 * when the wait fails.
 */
package com.zallador.events.routing.configuration.impl.runwatchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.RuntimeConfiguration;
import com.zallador.events.routing.configuration.RuntimeConfigurationListener;
import com.zallador.events.routing.configuration.impl.ConfigurationPropertiesProvider;
import com.zallador.events.routing.configuration.nonosgi.EventRoutingConfigurationProvider;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunWatchdogTest {

	@TempDir
	Path dir;

	@Test
	void changedRuntimeConfigurationFileReachesItsListener() throws Exception {
		// The folder is empty, so the configuration is the one loaded from an empty folder.
		EventRoutingConfiguration erc = EventRoutingConfigurationProvider.getEventRoutingConfiguration(dir);
		PersistedConfiguration persisted = ((ConfigurationPropertiesProvider) erc).getPersistedConfiguration();
		CompletableFuture<RuntimeConfiguration[]> change = new CompletableFuture<>();
		RuntimeConfigurationListener listener = (changed, previous) -> {
			// Notifications with any other capacity are ignored, and the future completes at most
			// once.
			if ("2000".equals(changed.getDefaultInMemoryCapacity())) {
				change.complete(new RuntimeConfiguration[] { changed, previous });
			}
		};
		persisted.registerRuntimeConfigurationListener(listener);
		try {
			RuntimeConfiguration runtime = erc.getRuntimeConfiguration();
			runtime.setDefaultInMemoryCapacity("2000");
			erc.saveRuntimeConfiguration(runtime);

			// Waits up to 30 seconds; a missing notification ends the test with a
			// TimeoutException.
			RuntimeConfiguration[] received = change.get(30, TimeUnit.SECONDS);
			// Element 1 is the previous configuration, whose capacity must be "1000".
			assertEquals("1000", received[1].getDefaultInMemoryCapacity());
		} finally {
			persisted.unregisterRuntimeConfigurationListener(listener);
		}
	}
}
