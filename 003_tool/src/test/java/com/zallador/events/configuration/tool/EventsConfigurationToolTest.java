/*
 * Tests EventsConfigurationTool against a copy of the example configuration in a JUnit temporary
 * directory, so each test changes only its own files. The repository location system property is
 * set once for the class, before any tool is made, and each test gets a fresh tool configured from
 * its copy. Commands return report text, either a listing between banner lines or a line starting
 * with ERROR, or throw EventRoutingConfigurationException with a bracketed code. The command-line
 * test runs the tool's main in a separate JVM and checks exit codes and output lines.
 */
package com.zallador.events.configuration.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.nonosgi.EventRoutingConfigurationProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventsConfigurationToolTest {

	private static final String SEP = System.lineSeparator();

	@TempDir
	Path cfg;

	private EventsConfigurationTool tool;

	@BeforeAll
	static void setRepositoryLocation() {
		// The relative path depends on the working directory of the test run; toAbsolutePath fixes
		// it before the tool reads the property.
		System.setProperty("com.zallador.events.repository.location", Paths.get("../example/TypeRepository").toAbsolutePath().toString());
	}

	@BeforeEach
	void copyExample() throws Exception {
		Path source = Paths.get("../example/configuration");
		try (Stream<Path> paths = Files.walk(source)) {
			// Files.walk lists each directory before its contents, so directories exist before
			// files are copied into them; the first path is the source root itself, which maps
			// onto cfg, and REPLACE_EXISTING lets that copy go onto the existing temporary
			// directory.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, cfg.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// An empty string means the path was accepted.
		assertEquals("", EventsConfigurationTool.setEventRoutingConfigurationPath(cfg));
		tool = new EventsConfigurationTool();
		tool.setConfiguration(EventRoutingConfigurationProvider.getEventRoutingConfiguration(cfg));
	}

	private static String lines(String... lines) {
		// Every line, the last one included, ends with the separator, as in the tool's output.
		return String.join(SEP, lines) + SEP;
	}

	private static void assertCode(String code, Exception e) {
		// Same bracket check as assertMessageKey, for exceptions that are not EventExceptions.
		assertTrue(e.getMessage().contains("[" + code + "]"), e.getMessage());
	}

	private Path serviceFile(String name) {
		return cfg.resolve("DigitalEventServices/services/UniversalMessaging/service-" + name + ".json");
	}

	@Test
	void umServiceCommands() throws Exception {
		assertEquals(lines("----- list-services -----", "    UM1", "----- End of list-services -----"), tool.listServices());

		// A successful create prints an empty line between the banners.
		assertEquals(lines("----- create-um-service for \"UM2\" -----", "", "----- End of create-um-service for \"UM2\" -----"),
				tool.createUmService("UM2", "nsp://localhost:9020", "Second UM"));
		// The JSON file is written with " : " between name and value.
		assertTrue(Files.readString(serviceFile("UM2")).contains("\"URL\" : \"nsp://localhost:9020\""));
		tool.updateUmServiceUrl("UM2", "nsp://otherhost:9030");
		tool.updateUmServiceDescription("UM2", "Moved UM");
		assertEquals(lines("----- get-um-service for \"UM2\" -----", "Service name: UM2",
				"  Service configuration class: com.zallador.events.routing.configuration.messagingsettings.MessagingSettings",
				"  Description: Moved UM", "  URL: nsp://otherhost:9030", "----- End of get-um-service for \"UM2\" -----"),
				tool.getUmService("UM2"));

		tool.deleteUmService("UM2");
		assertFalse(Files.exists(serviceFile("UM2")));
		// Once the service is gone, get returns an ERROR line instead of throwing.
		assertEquals("ERROR The service UM2 does not exist. Use 'list-services' for a list of available services.", tool.getUmService("UM2"));
	}

	@Test
	void umServiceCommandsRefuseWhatIsWrong() throws Exception {
		// A URL without a scheme is refused and no file is written.
		assertCode("DEVSCUME0000", assertThrows(EventRoutingConfigurationException.class, () -> tool.createUmService("UM2", "localhost:9020", "No scheme")));
		assertFalse(Files.exists(serviceFile("UM2")));
		// Deleting UM1 is refused, and its file stays in place.
		assertCode("DEVDERCE0048", assertThrows(EventRoutingConfigurationException.class, () -> tool.deleteUmService("UM1")));
		assertTrue(Files.exists(serviceFile("UM1")));
	}

	@Test
	void serviceGroupCommands() throws Exception {
		assertEquals(lines("----- list-servicegroups -----", "    Default", "    Sensors", "----- End of list-servicegroups -----"), tool.listServiceGroups());
		assertEquals(lines("----- get-servicegroup for \"Sensors\" -----", "Service Group Name: Sensors", "  Description: Sensor events",
				"  Use local Store&Forward queue: Yes", "  Event types:", "   com.acme.Temperature", "   com.acme.Location", "   com.acme.Alarm",
				"  Services:", "    In-Process, SourceAndDestination", "    UM1, DestinationOnly", "----- End of get-servicegroup for \"Sensors\" -----"),
				tool.getServiceGroup("Sensors", cfg));

		// getServiceGroup reads the group again from cfg, so it shows the change just written.
		tool.removeService("Sensors", "UM1");
		assertFalse(tool.getServiceGroup("Sensors", cfg).contains("UM1"));
		tool.removeService("Default", "In-Process");
		// Adding In-Process as DestinationOnly returns a warning with key DEVDERCW0061 on a line
		// of its own, and the next check shows it was stored as SourceAndDestination.
		assertTrue(tool.addService("Default", "In-Process", "DestinationOnly").contains(SEP + "[DEVDERCW0061] "));
		assertTrue(tool.getServiceGroup("Default", cfg).contains("    In-Process, SourceAndDestination" + SEP));
	}

	@Test
	void storeAndForwardQueueCommands() throws Exception {
		// Default is switched from In-Process to UM1 before its queue setting is changed.
		tool.removeService("Default", "In-Process");
		tool.addService("Default", "UM1", "SourceAndDestination");

		tool.setUseLocalStoreAndForwardQueue("Default", "No", cfg);
		assertEquals(lines("----- get-use-local-store-and-forward-queue-value for \"Default\" -----", "Service Group name: Default",
				"Use local Store&Forward queue: No", "----- End of get-use-local-store-and-forward-queue-value for \"Default\" -----"),
				tool.getUseLocalStoreAndForwardQueue("Default", cfg));
		tool.setUseLocalStoreAndForwardQueue("Default", "Yes", cfg);
		assertTrue(tool.getUseLocalStoreAndForwardQueue("Default", cfg).contains("Use local Store&Forward queue: Yes"));
	}

	@Test
	void serviceGroupCommandsRefuseWhatIsWrong() throws Exception {
		// Sensors, which keeps In-Process and UM1, refuses "No" with an exception.
		assertCode("DEVDERCE0044", assertThrows(EventRoutingConfigurationException.class, () -> tool.setUseLocalStoreAndForwardQueue("Sensors", "No", cfg)));
		// An unknown value returns ERROR text, with two spaces after ERROR, instead of throwing.
		assertTrue(tool.setUseLocalStoreAndForwardQueue("Sensors", "Maybe", cfg).startsWith("ERROR  Use local store&forward queue value \"Maybe\" is unknown."));
		assertEquals("ERROR  Service Usage \"Sometimes\" is unknown. Service \"UM1\" is not added to service group \"Default\"" + SEP,
				tool.addService("Default", "UM1", "Sometimes"));
		assertEquals("ERROR The service group Nope does not exist. Use 'list-servicegroups' for a list of available groups.",
				tool.removeService("Nope", "UM1"));
		assertEquals("ERROR no service group found for Nope in " + cfg.toAbsolutePath(), tool.getServiceGroup("Nope", cfg));
		// The refused calls above left the files unchanged.
		assertTrue(tool.getUseLocalStoreAndForwardQueue("Sensors", cfg).contains("Use local Store&Forward queue: Yes"));
		assertFalse(tool.getServiceGroup("Default", cfg).contains("UM1"));
	}

	private static List<String> main(int expectedExit, String... args) throws Exception {
		// Runs the java binary of the current JVM with the test class path, so the tool sees the
		// same classes.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), EventsConfigurationTool.class.getName()));
		command.addAll(List.of(args));
		// Standard error is discarded; stdout is read to its end before waiting, so the child
		// cannot stall on a full pipe.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// waitFor returns false if the process still runs after 60 seconds.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// On a wrong exit code the captured output is shown.
		assertEquals(expectedExit, process.exitValue(), out);
		return out.lines().toList();
	}

	@Test
	void commandLine() throws Exception {
		assertEquals("Usage:", main(0, "help").get(0));
		// Without a configuration path the command prints the usage and exits with 255.
		assertEquals("Usage:", main(255, "list-services").get(0));
		List<String> unknown = main(255, "frobnicate", cfg.toString());
		assertEquals(List.of("unknown command : frobnicate", "Usage:"), unknown.subList(0, 2));

		// On the command line the description comes before the URL, unlike in createUmService.
		main(0, "create-um-service", "UM2", "Second UM on port 9020", "nsp://localhost:9020", cfg.toString());
		String json = Files.readString(serviceFile("UM2"));
		assertTrue(json.contains("\"Description\" : \"Second UM on port 9020\"") && json.contains("\"URL\" : \"nsp://localhost:9020\""), json);

		Path empty = cfg.resolve("empty");
		// For a path without a configuration the tool warns, lists the UniversalMessaging entry,
		// and ends with an extra empty line.
		assertEquals(List.of("WARNING The specified path '" + empty + "' does not contain a valid DigitalEventServices configuration",
				"----- list-services -----", "    UniversalMessaging", "----- End of list-services -----", ""),
				main(0, "list-services", empty.toString()));
	}
}
