/*
 * Each test starts from a fresh copy of the example configuration and tries changes that the
 * service-group, runtime and event-type validators refuse. Each refusal is checked by the code in
 * brackets in the exception message. One more test makes a save that is accepted with a warning.
 * The type repository location is set once for the class to the example repository, so event type
 * names can be checked against it.
 */
package com.zallador.events.routing.configuration.impl.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.RuntimeConfiguration;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.ServiceUsage;
import com.zallador.events.routing.configuration.nonosgi.EventRoutingConfigurationProvider;
import com.zallador.events.routing.configuration.service.Severity;
import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidationTest {

	@TempDir
	Path dir;

	private EventRoutingConfiguration erc;

	@BeforeAll
	static void setRepositoryLocation() {
		// Resolved to an absolute path against the working directory at the time this runs.
		System.setProperty("com.zallador.events.repository.location", Paths.get("../example/TypeRepository").toAbsolutePath().toString());
	}

	@BeforeEach
	void copyExample() throws Exception {
		Path source = Paths.get("../example/configuration");
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// The first walked path is the example folder itself, which maps onto the already
				// existing, still empty dir; REPLACE_EXISTING lets that copy succeed.
				Files.copy(path, dir.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// A new configuration per test, loaded from the fresh copy.
		erc = EventRoutingConfigurationProvider.getEventRoutingConfiguration(dir);
	}

	private void assertRefused(String code, String group, Consumer<ServiceGroup> change) throws Exception {
		ServiceGroup existing = erc.getServiceGroup(group);
		// A group that does not exist yet, such as "1st", is created so the change applies to a
		// new group.
		ServiceGroup serviceGroup = existing == null ? erc.createServiceGroup(group) : existing;
		change.accept(serviceGroup);
		// The save must throw, and its message must carry the code in brackets.
		EventRoutingConfigurationException e = assertThrows(EventRoutingConfigurationException.class, () -> erc.saveServiceGroup(serviceGroup));
		assertTrue(e.getMessage().contains("[" + code + "]"), e.getMessage());
	}

	@Test
	void serviceGroupValidatorRefusesWhatIsWrong() throws Exception {
		// The first argument of each check below is the code the save must fail with.
		assertRefused("DEVDERCE0059", "Default", g -> g.addService("UM9", ServiceUsage.DESTINATION_ONLY));
		assertRefused("DEVDERCE0057", "Sensors", g -> g.addService("UM1", ServiceUsage.SOURCE_ONLY));
		assertRefused("DEVDERCE0060", "Sensors", g -> g.getService("UM1").setUsage(ServiceUsage.SOURCE_AND_DESTINATION));
		assertRefused("DEVDERCE0092", "Default", g -> g.addEventType("com.acme.Alarm"));
		assertRefused("DEVDERCE0083", "Sensors", g -> g.addEventType("com.acme.Unknown"));
		// A description change on the new group "1st" is refused with DEVDERCE0079.
		assertRefused("DEVDERCE0079", "1st", g -> g.setDescription("bad name"));
		assertRefused("DEVDERCE0040", "Alarms", g -> g.addEventType("com.acme.Alarm"));
		// Removing the Default group is refused with DEVDERCE0069.
		EventRoutingConfigurationException e = assertThrows(EventRoutingConfigurationException.class, () -> erc.removeServiceGroup("Default"));
		assertTrue(e.getMessage().contains("[DEVDERCE0069]"), e.getMessage());
	}

	@Test
	void serviceGroupValidatorWarnsWhenItSwitchesInProcess() throws Exception {
		ServiceGroup group = erc.getServiceGroup("Default");
		// Requests destination-only use of the In-Process service in the Default group.
		group.getService("In-Process").setUsage(ServiceUsage.DESTINATION_ONLY);

		// The save does not throw; it returns its messages.
		Collection<ValidationMessage> messages = erc.saveServiceGroup(group);

		// The first returned message must be a warning whose text starts with DEVDERCW0061.
		ValidationMessage warning = messages.iterator().next();
		assertEquals(Severity.WARNING, warning.getSeverity());
		assertTrue(warning.getMessage().startsWith("[DEVDERCW0061]"), warning.getMessage());
		// Read back, the service's usage is SOURCE_AND_DESTINATION and not the DESTINATION_ONLY
		// that was requested.
		assertEquals(ServiceUsage.SOURCE_AND_DESTINATION, erc.getServiceGroup("Default").getService("In-Process").getUsage());
	}

	@Test
	void runtimeAndEventTypeValidatorsRefuseWhatIsWrong() throws Exception {
		RuntimeConfiguration runtime = erc.getRuntimeConfiguration();
		// A capacity that is not a number is refused with DEVDERCE0081.
		runtime.setDefaultInMemoryCapacity("lots");
		assertCode("DEVDERCE0081", assertThrows(EventRoutingConfigurationException.class, () -> erc.saveRuntimeConfiguration(runtime)));
		// The capacity is made valid again so that the next save fails only on the storage path.
		runtime.setDefaultInMemoryCapacity("1000");
		// A storage folder that does not exist is refused with DEVDERCE0045.
		runtime.setStorageLocationPath(dir.resolve("missing"));
		assertCode("DEVDERCE0045", assertThrows(EventRoutingConfigurationException.class, () -> erc.saveRuntimeConfiguration(runtime)));

		EventTypeSettings settings = erc.createEventTypeSettings();
		settings.setReliability(EventTypeSettings.EventTypeReliability.BestEffort);
		// The Unknown event type is refused with DEVDERCE0083 even though its settings name a
		// reliability.
		assertCode("DEVDERCE0083", assertThrows(EventRoutingConfigurationException.class, () -> erc.saveEventTypeSettings("com.acme.Unknown", settings)));
		EventTypeSettings withoutReliability = erc.createEventTypeSettings();
		// Settings for the Alarm type with no reliability set are refused with DEVDERCE0058.
		assertCode("DEVDERCE0058", assertThrows(EventRoutingConfigurationException.class, () -> erc.saveEventTypeSettings("com.acme.Alarm", withoutReliability)));
		// The saved capacity is still 1000, so none of the refused runtime saves was stored.
		assertEquals(1000L, erc.getRuntimeConfiguration().getDefaultInMemoryCapacityAsLong());
		// No event type settings were stored by the refused saves.
		assertTrue(erc.getEventTypes().isEmpty());
	}

	private static void assertCode(String code, Exception e) {
		assertTrue(e.getMessage().contains("[" + code + "]"), e.getMessage());
	}
}
