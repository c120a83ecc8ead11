/*
 * Runs the command-line entry point against a temporary home that holds a copy of the example type
 * repository and no licence. Full runs of main end either at the licence check or at an unknown
 * event type. After each run, the temporary configuration folder whose path main leaves in a
 * system property must be gone. Argument checking is tested in-process with System.out and
 * System.err captured. Usage output and exit codes are checked by starting a separate JVM, because
 * an exit code can only be read from outside the process.
 */
package com.zallador.events.console.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.InvalidLicenseException;
import com.zallador.events.routing.nonosgi.EventRoutingProvider;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CommandLineInterfaceTest
{
	/**
	 * Absolute and normalised, because the argument check refuses relative folders, as the
	 * DEVDECOE0042 case shows.
	 */
	private static final String CONFIGURATION = Paths.get("../example/configuration").toAbsolutePath().normalize().toString();

	@TempDir
	static Path sagHome;

	@BeforeAll
	static void installTypeRepository() throws Exception
	{
		// SAG_HOME is two folders above osgi.install.area: it holds the example type repository and no licence
		Path source = Paths.get("../example/TypeRepository");
		Path target = sagHome.resolve(RepositoriesFactory.REPOSITORY_LOCATION);
		// Only the parent is created: Files.walk yields the source root first, and copying that
		// directory creates the target folder, then every child follows after its parent.
		Files.createDirectories(target.getParent());
		try (Stream<Path> files = Files.walk(source))
		{
			for (Path file : (Iterable<Path>) files::iterator)
			{
				// The source root relativizes to an empty path, so the first copy targets the
				// repository folder itself.
				Files.copy(file, target.resolve(source.relativize(file).toString()));
			}
		}
		// Set only after the copy is complete, and cleared again once all tests have run.
		System.setProperty("osgi.install.area", sagHome.resolve("profiles/CTP").toString());
	}

	@AfterAll
	static void clearInstallArea()
	{
		System.clearProperty("osgi.install.area");
	}

	@AfterEach
	void closeEventRouting()
	{
		// Closes the routing that main opened and drops the folder property, so the next test
		// starts with neither.
		EventRoutingProvider.closeEventRouting();
		System.clearProperty(EventRoutingProvider.CONFIGURATION_DIRECTORY);
	}

	@Test
	void monitoringEndsAtLicenceCheckAndRemovesTempFolder()
	{
		// The configuration is valid and both types exist, so the run gets as far as the licence
		// check, which fails because the temporary home holds no licence.
		assertThrows(InvalidLicenseException.class, () -> CommandLineInterface.main(
				new String[] { "-e", "com.acme.Temperature", "-e", "com.acme.Location", "-c", CONFIGURATION, "-s", "full" }));
		assertTempFolderRemoved();
	}

	@Test
	void unknownEventTypeGivesDEVDECOE0048()
	{
		// Only the unknown type is missing from the repository; the message is compared exactly.
		EventRoutingException e = assertThrows(EventRoutingException.class,
				() -> CommandLineInterface.main(new String[] { "-e", "com.acme.Unknown", "-c", CONFIGURATION }));
		assertEquals("[DEVDECOE0048] There is no unique event type com.acme.Unknown in the type repository.", e.getMessage());
		assertTempFolderRemoved();
	}

	private static void assertTempFolderRemoved()
	{
		// main stores the temporary configuration folder here; its name must start with
		// des-event-console and the folder must no longer exist after main has thrown.
		Path tempFolder = Paths.get(System.getProperty(EventRoutingProvider.CONFIGURATION_DIRECTORY));
		assertTrue(tempFolder.getFileName().toString().startsWith("des-event-console"));
		assertFalse(Files.exists(tempFolder));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"-e a.B                            | false | [DEVDECOE0040] The configuration folder is missing.",
			"-e a.B -c ../example/configuration | false | [DEVDECOE0042] The configuration folder ../example/configuration is not an absolute path.",
			"-e a.B -c /no/such/folder          | false | [DEVDECOE0041] The configuration folder /no/such/folder does not exist.",
			"-c CONF                            | false | [DEVDECOE0044] No event type is given.",
			"-e a.B -c CONF -x                  | true  | [DEVDECOW0036] The unknown argument -x is ignored.",
			"-e a.B -c CONF -s bold             | true  | [DEVDECOW0037] The unknown message format bold is ignored." })
	void checksArguments(String arguments, boolean ok, String message)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream out = System.out;
		PrintStream err = System.err;
		// Both streams go into one autoflushing buffer so messages keep their printed order; the
		// finally block restores the streams even if the check throws.
		System.setOut(new PrintStream(output, true));
		System.setErr(new PrintStream(output, true));
		try
		{
			// Each CONF becomes the absolute example path, and the list is then split on single
			// spaces.
			String[] args = arguments.replace("CONF", CONFIGURATION).split(" ");
			// True when only warnings were printed, false on an error; either way the first
			// printed message must be the expected one.
			assertEquals(ok, CommandLineInterface.isArgumentListOk(args, new CommandLineInterface.InternalParameters()));
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(output.toString().startsWith(message), output.toString());
	}

	/**
	 * -h prints usage and exits with 0; -e a.B without -c fails the folder check with DEVDECOE0040
	 * and exits with 1.
	 */
	@ParameterizedTest
	@CsvSource({ "-h, 0, Usage:", "-e a.B, 1, [DEVDECOE0040]" })
	void mainPrintsUsageOrExitsOnInvalidInput(String arguments, int exitCode, String output) throws Exception
	{
		// Uses this test's own java binary and classpath, so the child JVM finds the same classes.
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), CommandLineInterface.class.getName()));
		command.addAll(Arrays.asList(arguments.split(" ")));
		// stderr is merged into stdout, and all output is read before waitFor, so the child cannot
		// block on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(exitCode, process.waitFor());
		assertTrue(printed.startsWith(output), printed);
	}
}
