/*
 * Saves, reads and removes messaging services of provider type "UM" in an event routing
 * configuration kept in a temporary folder. example() copies the example configuration into that
 * folder and loads it, and umService() builds a service with just an alias, the provider type and
 * a URL. The tests check that a saved password is written as a handle and read back as given, and
 * that keystore and truststore aliases can make a save fail with codes. They also check that a URL
 * change in the configuration built for an empty folder is seen through the service an event type
 * uses as its source. Before each test the encryption configuration location is pointed at the
 * passman folder and cleared after.
 */
package com.zallador.events.routing.service.configuration.um;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.impl.ConfigurationPropertiesProvider;
import com.zallador.events.routing.configuration.messagingsettings.ExtendedProperties;
import com.zallador.events.routing.configuration.messagingsettings.MessagingSettings;
import com.zallador.events.routing.configuration.nonosgi.EventRoutingConfigurationProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UniversalMessagingServiceTypeTest {

	/**
	 * System property read for the encryption configuration location; it is set before and cleared
	 * after every test.
	 */
	private static final String PASSMAN_LOCATION = "com.zallador.events.encryption.configuration.location";

	@TempDir
	Path dir;

	@TempDir
	Path passman;

	@BeforeEach
	void setPassmanLocation() {
		System.setProperty(PASSMAN_LOCATION, passman.toString());
	}

	@AfterEach
	void clearPassmanLocation() {
		System.clearProperty(PASSMAN_LOCATION);
	}

	private EventRoutingConfiguration example() throws Exception {
		Path source = Paths.get("../example/configuration");
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// The walk starts with the example folder itself, which maps onto dir; dir already
				// exists but is still empty, so REPLACE_EXISTING lets that first copy succeed.
				Files.copy(path, dir.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Loaded only after the copy, so the configuration sees the example's files.
		return EventRoutingConfigurationProvider.getEventRoutingConfiguration(dir);
	}

	private static MessagingSettings umService(String name, String url) {
		MessagingSettings service = new MessagingSettings();
		// The Messaging and Provider objects are created here because the setters below are called
		// on them.
		service.setMessaging(new MessagingSettings.Messaging());
		service.getMessaging().setAlias(name);
		service.getMessaging().setProvider(new MessagingSettings.Messaging.Provider());
		service.getMessaging().getProvider().setType("UM");
		service.getMessaging().getProvider().setURL(url);
		return service;
	}

	@Test
	void savesReadsAndDeletesAServiceWithItsPasswordEncrypted() throws Exception {
		EventRoutingConfiguration erc = example();
		MessagingSettings service = umService("UM2", "nhps://otherhost:9443");
		MessagingSettings.Messaging.Provider.Auth auth = new MessagingSettings.Messaging.Provider.Auth();
		auth.setUser("des");
		auth.setPassword("secret");
		service.getMessaging().getProvider().setAuth(auth);
		ExtendedProperties property = new ExtendedProperties();
		property.setName("nirvana.globalStoreCapacity");
		property.setValue("100");
		service.getMessaging().getExtendedProperties().add(property);

		// An empty collection means the save produced no validation messages.
		assertTrue(erc.saveService(service).isEmpty());

		String json = Files.readString(dir.resolve("DigitalEventServices/services/UniversalMessaging/service-UM2.json"));
		// The stored password is a handle built from the absolute configuration folder, the user
		// and the alias. For user des and alias UM2 it ends in ".des.umservice.UM2)".
		assertTrue(json.contains("\"Password\" : \"HANDLE(" + dir.toAbsolutePath() + ".des.umservice.UM2)\""), json);
		assertFalse(json.contains("secret"), json);
		// A fresh load from the folder, so the values checked below come from the saved files.
		EventRoutingConfiguration reread = EventRoutingConfigurationProvider.getEventRoutingConfiguration(dir);
		// The example's UM1 plus the newly saved UM2.
		assertEquals(Set.of("UM1", "UM2"), reread.listServicesOfType(MessagingSettings.class).keySet());
		MessagingSettings read = (MessagingSettings) reread.getService("UM2");
		assertEquals("secret", read.getMessaging().getProvider().getAuth().getPassword());
		assertEquals("nhps://otherhost:9443", read.getMessaging().getProvider().getURL());
		assertEquals(property, read.getMessaging().getExtendedProperties().get(0));
		// The string form of a service is its alias followed by its URL in brackets.
		assertEquals("UM2 [nhps://otherhost:9443]", reread.getServiceAsString("UM2"));

		reread.removeService("UM2");
		// Removal goes through the reread configuration and leaves only UM1 listed.
		assertEquals(Set.of("UM1"), reread.listServices().keySet());
	}

	@Test
	void refusesAMissingKeystoreOrTruststore() throws Exception {
		EventRoutingConfiguration erc = example();
		MessagingSettings service = umService("UM2", "nsp://localhost:9000");
		service.getMessaging().getProvider().setAuth(new MessagingSettings.Messaging.Provider.Auth());
		// With auth holding only keystore alias ks1, the save fails with DEVSCUME0001.
		service.getMessaging().getProvider().getAuth().setKeystoreAlias("ks1");
		assertCode("DEVSCUME0001", assertThrows(EventRoutingConfigurationException.class, () -> erc.saveService(service)));

		// Auth is removed so that only the truststore alias is under test in the second save.
		service.getMessaging().getProvider().setAuth(null);
		service.getMessaging().getProvider().setEncryption(new MessagingSettings.Messaging.Provider.Encryption());
		service.getMessaging().getProvider().getEncryption().setTruststoreAlias("ts1");
		assertCode("DEVSCUME0002", assertThrows(EventRoutingConfigurationException.class, () -> erc.saveService(service)));
		// Neither refused save added a service.
		assertEquals(Set.of("UM1"), erc.listServices().keySet());
	}

	@Test
	void defaultConfigurationRoutesThroughItsUmServiceWhoseUrlCanBeChanged() throws Exception {
		// The example is not copied here, so the configuration is the one loaded from the
		// still-empty temporary folder.
		EventRoutingConfiguration erc = EventRoutingConfigurationProvider.getEventRoutingConfiguration(dir);
		MessagingSettings service = (MessagingSettings) erc.listServices().get("UniversalMessaging");
		assertEquals("nsp://localhost:9000", service.getMessaging().getProvider().getURL());

		service.getMessaging().getProvider().setURL("nsp://otherhost:9100");
		// Saving the changed URL must produce no validation messages.
		assertTrue(erc.saveService(service).isEmpty());

		EventRoutingConfiguration reread = EventRoutingConfigurationProvider.getEventRoutingConfiguration(dir);
		// The cast gives access to the persisted configuration, which names the service that the
		// Alarm event type uses as its source.
		String source = ((ConfigurationPropertiesProvider) reread).getPersistedConfiguration().getSourceService("com.acme.Alarm").getServiceName();
		// The source service must now print with the new URL, so the saved change reached that
		// event type's source.
		assertEquals("UniversalMessaging [nsp://otherhost:9100]", reread.getServiceAsString(source));
	}

	private static void assertCode(String code, Exception e) {
		// Codes appear in square brackets inside the exception message.
		assertTrue(e.getMessage().contains("[" + code + "]"), e.getMessage());
	}
}
