/*
 * Starts the generator in a separate JVM through an anonymous launch config and registers the
 * process under a name. It waits until the output file passes 100,000 bytes, then stops the
 * process by that name. It checks that the process is dead, that the launch's temporary folder was
 * removed and that the console shows both expected messages.
 */
package com.zallador.events.generator.ui.launch.process;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.runtime.CommandLineInterface;
import com.zallador.events.generator.ui.TestWorkspace;
import com.zallador.events.generator.ui.launch.AbstractLaunchConfig;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A launch runs the generator in its own JVM with its output in the console; the console's terminate action
 * stops it through {@link JvmProcessStorage} and removes the launch's temporary folder.
 */
class JvmProcessStorageTest {

	@TempDir
	Path dir;

	@Test
	void terminateStopsARunningGenerator() throws Exception {
		TestWorkspace.silencePluginLogger();
		Path install = TestWorkspace.install(dir);
		Path seq = dir.resolve("long.seq");
		// Only the command line is overridden; it reuses this JVM's class path so the child JVM
		// can load CommandLineInterface.
		AbstractLaunchConfig launch = new AbstractLaunchConfig(null) {
			@Override
			public List<String> createCommandLineParameters() {
				return Arrays.asList("-cp", System.getProperty("java.class.path"), CommandLineInterface.class.getName(),
						"create-sequence-file", "-g", "../example/generator/temperature.json", "-o", seq.toString(),
						"-i", install.toString(), "-d", "100000000");
			}
		};
		Path temp = Files.createDirectories(dir.resolve("configuration"));
		// The folder given to the launch here is the one the test expects to be deleted after the
		// stop.
		launch.setTempFolder(temp);
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// JvmCreator feeds the child's output into this buffer, which stands in for the console.
		Process process = new JvmCreator(console).startCommandLineProcess(launch);
		JvmProcessStorage.addProcess("Event Generator [long]", process, launch);
		// Polls every 20 ms, with no time limit, until the file exists and holds at least 100,000
		// bytes, so the generator is known to be writing before it is stopped.
		while (!Files.exists(seq) || Files.size(seq) < 100_000) {
			Thread.sleep(20);
		}

		JvmProcessStorage.stopProcess("Event Generator [long]");

		// Checked right after stopProcess returns, so the stop has to wait for the process to end.
		assertFalse(process.isAlive());
		assertFalse(Files.exists(temp));
		// Output can still arrive after the process ends, so this waits up to 100 × 50 ms = 5 s
		// for message DEVDEGM1179.
		for (int i = 0; i < 100 && !console.toString("UTF-8").contains(Messages.getMessage("DEVDEGM1179")); i++) {
			Thread.sleep(50);
		}
		String output = console.toString("UTF-8");
		// The whole console output is passed as the failure message, so a failing run shows what
		// the generator printed.
		assertTrue(output.contains(Messages.getMessage("DEVDEGM1180")), output);
		assertTrue(output.contains(Messages.getMessage("DEVDEGM1179")), output);
	}
}
