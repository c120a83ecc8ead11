/*
 * Drives CommandLineInterface.execute with argument strings and checks exit codes, generated
 * sequence files, stopping over JMX, syntax errors with usage, and validator errors. Before any
 * test, a temporary installation shared by the class receives a copy of the example type
 * repository, and stdin is swapped for an empty stream until all tests end. Each run removes the
 * command MBean from the process-wide platform MBean server, so one run's registration does not
 * remain for the next. Sequence files are read back as one JSON array whose elements are [time,
 * event] pairs.
 */
package com.zallador.events.generator.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.events.generator.EventsGeneratorException;
import com.zallador.events.json.api.impl.DateConverter;
import com.zallador.events.routing.InvalidLicenseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the jobs of the command line as {@code main} does, through {@link CommandLineInterface#execute(String[])}.
 */
class CommandLineInterfaceTest {

	/**
	 * This path is relative to the working directory, like the repository source in setUp.
	 */
	private static final String CONFIG = "../example/generator/temperature.json";
	private static final MBeanServer MBEANS = ManagementFactory.getPlatformMBeanServer();

	/**
	 * Being static, it holds one copy of the repository for all tests, while dir below is new for
	 * each test.
	 */
	@TempDir
	static Path install;

	@TempDir
	Path dir;

	/**
	 * Holds the System.in that was in place before setUp, so restoreStdin can put it back.
	 */
	private static InputStream stdin;

	@BeforeAll
	static void setUp() throws Exception {
		// the installation holds the type repository; stdin at its end leaves the <Return> thread idle
		Path source = Paths.get("../example/TypeRepository");
		Path target = Files.createDirectories(install.resolve("common/DigitalEventServices")).resolve("TypeRepository");
		// Files.walk gives a directory before its contents, and Files.copy of a directory creates
		// an empty one, so parents exist before their files arrive. The first path is source
		// itself, whose empty relative path maps to target. The stream is closed by the try.
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, target.resolve(source.relativize(path).toString()));
			}
		}
		stdin = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0]));
	}

	@AfterAll
	static void restoreStdin() {
		System.setIn(stdin);
	}

	private static void unregisterShutdownMbean() throws Exception {
		ObjectName name = new ObjectName(CommandLineActionMBean.COMMAND_OBJECT_NAME);
		// unregisterMBean throws when the name is absent, so the check lets this run after an
		// execute that never registered the MBean.
		if (MBEANS.isRegistered(name))
			MBEANS.unregisterMBean(name);
	}

	private static int execute(String args) throws Exception {
		try {
			// Arguments are split on single spaces, so no path given here may contain a space.
			return new CommandLineInterface().execute(args.split(" "));
		} finally {
			// The finally removes the MBean even when execute throws, as the licence and validator
			// tests expect it to.
			unregisterShutdownMbean();
		}
	}

	private static List<JsonNode> readSequence(Path file) throws Exception {
		List<JsonNode> events = new ArrayList<>();
		new ObjectMapper().readTree(file.toFile()).forEach(events::add);
		return events;
	}

	private static long time(JsonNode event) {
		// Element 0 of each pair is the timestamp text, converted to epoch milliseconds.
		return DateConverter.toDate(event.get(0).asText()).getTime();
	}

	@Test
	void createSequenceFileFollowsRulesAndRates() throws Exception {
		Path seq = dir.resolve("n.seq");
		// -n 12 counts events of both types together, as the size check below shows.
		assertEquals(0, execute("create-sequence-file -g " + CONFIG + " -o " + seq + " -i " + install + " -n 12"));

		List<JsonNode> events = readSequence(seq);
		assertEquals(12, events.size());
		List<JsonNode> temperatures = new ArrayList<>();
		List<Long> locationTimes = new ArrayList<>();
		long previous = 0;
		for (JsonNode event : events) {
			// Events across both types must never go back in time.
			assertTrue(time(event) >= previous);
			previous = time(event);
			if (event.get(1).get("type").asText().equals("com.acme.Temperature"))
				temperatures.add(event);
			else
				locationTimes.add(time(event));
		}
		for (int i = 0; i < temperatures.size(); i++) {
			JsonNode event = temperatures.get(i);
			JsonNode fields = event.get(1).get("fields");
			// Temperature events are exactly 100 ms apart. For i = 3, the expected values are id
			// "t-1" (3 % 3 + 1), ratio 0.25, seq 3 and location "roof", since 3 is odd.
			assertEquals(time(temperatures.get(0)) + 100 * i, time(event));
			assertEquals("t-" + (i % 3 + 1), fields.get("id").asText());
			assertEquals("sensor-7", fields.get("sensorId").asText());
			assertTrue(Math.abs(fields.get("celsius").asDouble() - 21.5) < 15);
			assertEquals(i, fields.get("seq").asLong());
			assertTrue(fields.get("level").asInt() >= 1 && fields.get("level").asInt() <= 5);
			assertEquals(0.25 * (i % 3 + 1), fields.get("ratio").asDouble());
			assertTrue(fields.get("ok").isBoolean());
			assertEquals(4, fields.get("raw").size());
			assertEquals(time(event), DateConverter.toDate(fields.get("at").asText()).getTime());
			assertEquals(i % 2 == 0 ? "hall" : "roof", fields.get("location").get("name").asText());
			assertEquals(48.14, fields.get("location").get("lat").asDouble());
			assertEquals(2, fields.get("tags").size());
			assertEquals("[[\"unit\",{\"type\":\"string\",\"value\":\"C\"}],[\"floor\",{\"type\":\"int32\",\"value\":3}]]",
					fields.get("attrs").toString());
		}
		// the variation rate of 2 per second keeps within 2 +- 20 %: 1000 ms / 2.4 to 1000 ms / 1.6
		long interval = locationTimes.get(1) - locationTimes.get(0);
		assertTrue(interval >= 416 && interval <= 625, "interval " + interval);

		Path twoSeconds = dir.resolve("d.seq");
		// -d 2 bounds the run by two seconds of event time instead of a count. At 100 ms per
		// temperature event that gives 20 of them, and the span from first to last stays under
		// 2000 ms.
		assertEquals(0, execute("create-sequence-file -g " + CONFIG + " -o " + twoSeconds + " -i " + install + " -d 2"));
		List<JsonNode> timed = readSequence(twoSeconds);
		assertTrue(time(timed.get(timed.size() - 1)) - time(timed.get(0)) < 2000);
		assertEquals(20, timed.stream().filter(e -> e.get(1).get("type").asText().equals("com.acme.Temperature")).count());
	}

	@Test
	void emitEventsEndsAtTheLicenceCheck() throws Exception {
		Path seq = dir.resolve("in.seq");
		execute("create-sequence-file -g " + CONFIG + " -o " + seq + " -i " + install + " -n 3");

		// emit-events reads the sequence file just created and then is expected to throw out of
		// execute instead of returning an exit code.
		assertThrows(InvalidLicenseException.class,
				() -> execute("emit-events -s " + seq + " -c ../example/configuration -i " + install + " -t 2"));
	}

	@Test
	void stopGeneratorStopsARunningGeneratorThroughJmx() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, which is released when the socket
		// closes and then used for the RMI registry.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Registry registry = LocateRegistry.createRegistry(port);
		// The connector serves the platform MBean server at the jmxrmi path on localhost, which is
		// where stop-generator -p connects.
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), null, MBEANS);
		server.start();
		try {
			Path seq = dir.resolve("long.seq");
			// -d 100000000 asks for far more event time than the test lasts, so only
			// stop-generator ends the run. Execute blocks, so it runs on its own thread.
			FutureTask<Integer> generator = new FutureTask<>(() -> new CommandLineInterface().execute(
					("create-sequence-file -g " + CONFIG + " -o " + seq + " -i " + install + " -d 100000000").split(" ")));
			new Thread(generator).start();
			// Polls every 20 ms until 100 000 bytes are written, so the generator is producing
			// before it is stopped.
			while (!Files.exists(seq) || Files.size(seq) < 100_000)
				Thread.sleep(20);

			assertEquals(0, new CommandLineInterface().execute(new String[] { "stop-generator", "-p", Integer.toString(port) }));

			// The stopped run must return exit code 0 within 30 seconds, or get throws
			// TimeoutException.
			assertEquals(0, generator.get(30, TimeUnit.SECONDS));
			// stopped, the sequence file is closed as a whole JSON array
			assertTrue(readSequence(seq).size() > 0);
		} finally {
			unregisterShutdownMbean();
			server.stop();
			// Forcibly unexporting the registry closes its listener so it does not outlive the
			// test.
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	/**
	 * Every row must give exit code -1, print both the general key DEVDEGE0001 and the row's key
	 * to stderr, and print the usage to stdout. The '' row is the empty argument list.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"''                                              | DEVDEGE0002",
			"send-events                                     | DEVDEGE0003",
			"stop-generator -x 1                             | DEVDEGE0004",
			"stop-generator -p 1 -p 2                        | DEVDEGE0005",
			"stop-generator -p                               | DEVDEGE0006",
			"stop-generator -p 0                             | DEVDEGE0007",
			"create-sequence-file -g g -o o -i i -d 1 -n 1   | DEVDEGE0008",
			"emit-events -g g -i i                           | DEVDEGE0009",
			"emit-events -g g -c c -i i -t 2                 | DEVDEGE0010" })
	void wrongOptionsGiveTheSyntaxErrorAndTheUsage(String args, String key) throws Exception {
		// The standard streams are kept so the finally can restore them even when the assertion
		// fails.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			// "".split(" ") yields one empty argument, not none, so the empty case builds an empty
			// array itself.
			assertEquals(-1, new CommandLineInterface().execute(args.isEmpty() ? new String[0] : args.split(" ")));
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(errBytes.toString().contains("[DEVDEGE0001]") && errBytes.toString().contains("[" + key + "]"),
				errBytes.toString());
		assertTrue(outBytes.toString().contains("Usage:"));
	}

	@Test
	void ruleErrorGivesTheValidatorMessage() throws Exception {
		Path config = dir.resolve("zero-rate.json");
		// Only the exact text "fixed" : 10.0 is replaced, so the test depends on that spacing in
		// the example file. A fixed value of 0.0 is rejected before any event is written, so
		// execute throws instead of returning an exit code.
		Files.writeString(config, Files.readString(Paths.get(CONFIG)).replace("\"fixed\" : 10.0", "\"fixed\" : 0.0"));

		EventsGeneratorException e = assertThrows(EventsGeneratorException.class,
				() -> execute("create-sequence-file -g " + config + " -o " + dir.resolve("x.seq") + " -i " + install + " -n 1"));
		assertTrue(e.getMessage().startsWith("[DEVDEGE0048]"), e.getMessage());
	}
}
