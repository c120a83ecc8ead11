/*
 * Tests that the non-OSGi configuration provider reads a configuration folder, writes changes back
 * to it, and fills an empty folder with a default configuration. Each test gets its own JUnit
 * temporary folder, and two of them first copy the example configuration tree into it, so saves
 * never touch the example files. Results are checked through EventRoutingConfiguration and, for
 * the source and destination services of a type, through the PersistedConfiguration reached by
 * casting to ConfigurationPropertiesProvider. The repository location property is pointed at the
 * example type repository once, before any test runs.
 */
package com.zallador.events.routing.configuration.nonosgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.RuntimeConfiguration;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.ServiceUsage;
import com.zallador.events.routing.configuration.UseLocalStoreAndForwardQueue;
import com.zallador.events.routing.configuration.impl.ConfigurationPropertiesProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventRoutingConfigurationProviderTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void setRepositoryLocation() {
		// Set for the whole class and never cleared; the relative path resolves against the
		// working directory, so the tests must run where ../example is reachable.
		System.setProperty("com.zallador.events.repository.location", Paths.get("../example/TypeRepository").toAbsolutePath().toString());
	}

	/**
	 * Files.walk visits a directory before its entries, so each directory is copied (which creates
	 * it empty) before the files inside it. The source root relativizes to the target folder
	 * itself, which already exists, so REPLACE_EXISTING keeps that first copy from failing.
	 */
	static Path copyExample(Path target) throws IOException {
		Path source = Paths.get("../example/configuration");
		try (Stream<Path> paths = Files.walk(source)) {
			// The cast lets a plain for loop consume the stream, so the IOException from
			// Files.copy propagates, which a forEach lambda would not allow.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, target.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return target;
	}

	private static PersistedConfiguration persisted(EventRoutingConfiguration erc) {
		// Works only when the provider hands back a ConfigurationPropertiesProvider; any other
		// implementation gives a ClassCastException.
		return ((ConfigurationPropertiesProvider) erc).getPersistedConfiguration();
	}

	@Test
	void readsTheExampleConfiguration() throws Exception {
		EventRoutingConfiguration erc = EventRoutingConfigurationProvider.getEventRoutingConfiguration(copyExample(dir));

		// Lists are compared with List.of, so the order of groups, event types and services is
		// part of what is checked.
		assertEquals(List.of("Default", "Sensors"), erc.listServiceGroups().stream().map(ServiceGroup::getName).collect(Collectors.toList()));
		ServiceGroup sensors = erc.getServiceGroup("Sensors");
		assertEquals(List.of("com.acme.Temperature", "com.acme.Location", "com.acme.Alarm"), sensors.listEventTypes());
		assertEquals(List.of("In-Process", "UM1"), sensors.listServiceNames());
		assertEquals(ServiceUsage.DESTINATION_ONLY, sensors.getService("UM1").getUsage());
		assertEquals(List.of("UM1"), persisted(erc).listServiceNames());
		assertEquals("UniversalMessaging", persisted(erc).getServiceTypeName("UM1"));
		// Index 1 means com.acme.Alarm has another destination ahead of UM1.
		assertEquals("UM1", persisted(erc).getDestinationServices("com.acme.Alarm").get(1).getServiceName());
		// com.acme.Other is not among the Sensors event types, and its source still resolves, to
		// In-Process.
		assertEquals("In-Process", persisted(erc).getSourceService("com.acme.Other").getServiceName());
		assertEquals(1000L, erc.getRuntimeConfiguration().getDefaultInMemoryCapacityAsLong());
		// The example defines no per-type event settings.
		assertTrue(erc.getEventTypes().isEmpty());
	}

	@Test
	void savesGroupsEventTypeSettingsAndRuntimeConfiguration() throws Exception {
		EventRoutingConfiguration erc = EventRoutingConfigurationProvider.getEventRoutingConfiguration(copyExample(dir));

		ServiceGroup sensors = erc.getServiceGroup("Sensors");
		// com.acme.Alarm moves from Sensors to a new Alarms group; each save returns an empty
		// collection when it succeeds.
		sensors.removeEventType("com.acme.Alarm");
		assertTrue(erc.saveServiceGroup(sensors).isEmpty());
		ServiceGroup alarms = erc.createServiceGroup("Alarms");
		alarms.addService("In-Process", ServiceUsage.SOURCE_AND_DESTINATION);
		alarms.addEventType("com.acme.Alarm");
		assertTrue(erc.saveServiceGroup(alarms).isEmpty());

		EventTypeSettings settings = erc.createEventTypeSettings();
		settings.setInMemoryCapacity("5K");
		settings.setReliability(EventTypeSettings.EventTypeReliability.Reliable);
		assertTrue(erc.saveEventTypeSettings("com.acme.Alarm", settings).isEmpty());

		RuntimeConfiguration runtime = erc.getRuntimeConfiguration();
		runtime.setDefaultOnDiskCapacity("2M");
		runtime.setSyncTimeout(250);
		assertTrue(erc.saveRuntimeConfiguration(runtime).isEmpty());

		// Reads the same folder again, so the assertions below check what the saves wrote there.
		EventRoutingConfiguration reread = EventRoutingConfigurationProvider.getEventRoutingConfiguration(dir);
		assertEquals(List.of("Default", "Sensors", "Alarms"), reread.listServiceGroups().stream().map(ServiceGroup::getName).collect(Collectors.toList()));
		assertEquals(List.of("com.acme.Temperature", "com.acme.Location"), reread.getServiceGroup("Sensors").listEventTypes());
		// Alarms never had this setting assigned, yet it reads back as YES.
		assertEquals(UseLocalStoreAndForwardQueue.YES, reread.getServiceGroup("Alarms").getUseLocalStoreAndForwardQueue());
		// "5K" is read with a factor of 1024: 5 × 1024 = 5120.
		assertEquals(5 * 1024L, reread.getEventTypeSettings("com.acme.Alarm").getInMemoryCapacityAsLong());
		assertEquals(EventTypeSettings.EventTypeReliability.Reliable, reread.getAllEventTypeSettings().get("com.acme.Alarm").getReliability());
		// "2M" gives 2 × 1024 × 1024 = 2097152.
		assertEquals(2L * 1024 * 1024, reread.getRuntimeConfiguration().getDefaultOnDiskCapacityAsLong());
		assertEquals(250L, reread.getRuntimeConfiguration().getSyncTimeout());
	}

	@Test
	void fillsAnEmptyFolderWithTheDefaultConfiguration() throws Exception {
		// The folder is empty here; the provider writes the default files into it.
		EventRoutingConfiguration erc = EventRoutingConfigurationProvider.getEventRoutingConfiguration(dir);

		assertTrue(Files.isRegularFile(dir.resolve("DigitalEventServices/services/UniversalMessaging/service-UniversalMessaging.json")));
		assertEquals(List.of("Default"), erc.listServiceGroups().stream().map(ServiceGroup::getName).collect(Collectors.toList()));
		ServiceEntry source = persisted(erc).getSourceService("com.acme.Alarm");
		assertEquals("UniversalMessaging", source.getServiceName());
		assertEquals(ServiceUsage.SOURCE_AND_DESTINATION, source.getUsage());
		// The destination list holds exactly one entry, equal to the source entry.
		assertEquals(List.of(source), persisted(erc).getDestinationServices("com.acme.Alarm"));
		// The default capacity is a plain number, with no K or M factor.
		assertEquals(1000000L, erc.getRuntimeConfiguration().getDefaultOnDiskCapacityAsLong());
	}
}
