/*
 * Exports the demo project's generator configuration to a JSON file and runs the command-line
 * interface in this JVM to create a sequence file of 10 events. The run uses an installation copy
 * of the example type repository. It then reads the sequence file as JSON and checks each event's
 * fields. Standard input and the platform MBean registration are put back in finally, so later
 * tests in the same JVM start clean.
 */
package com.zallador.events.generator.ui.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.events.generator.runtime.CommandLineActionMBean;
import com.zallador.events.generator.runtime.CommandLineInterface;
import com.zallador.events.generator.ui.TestWorkspace;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The export of a project is the generator configuration that the command-line Event Generator reads.
 */
class ProjectManagerExportTest {

	@TempDir
	Path dir;

	@Test
	void exportedConfigurationGeneratesTheProjectsEvents() throws Exception {
		TestWorkspace workspace = new TestWorkspace(dir);
		Path json = dir.resolve("demo.json");
		Files.write(json, new ProjectManager(workspace.project()).getGeneratorConfigForExport().getBytes("UTF-8"));

		Path install = TestWorkspace.install(dir);
		Path seq = dir.resolve("x.seq");
		MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
		// stdin at its end leaves the generator's <Return> thread idle
		InputStream stdin = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0]));
		try {
			// The command must return exit code 0.
			assertEquals(0, new CommandLineInterface().execute(new String[] { "create-sequence-file", "-g", json.toString(),
					"-o", seq.toString(), "-i", install.toString(), "-n", "10" }));
		} finally {
			System.setIn(stdin);
			ObjectName name = new ObjectName(CommandLineActionMBean.COMMAND_OBJECT_NAME);
			// Unregisters the command MBean if the run left it registered, so a later in-process
			// run can register the same name again.
			if (mbeans.isRegistered(name))
				mbeans.unregisterMBean(name);
		}

		// The sequence file is read as a JSON array with one entry per event; element 1 of each
		// entry holds the fields.
		JsonNode events = new ObjectMapper().readTree(seq.toFile());
		assertEquals(10, events.size());
		for (int i = 0; i < events.size(); i++) {
			JsonNode fields = events.get(i).get(1).get("fields");
			// The sensor id alternates by position: index 0 gives "s-1", index 1 gives "s-2",
			// index 2 gives "s-1" again.
			assertEquals(i % 2 == 0 ? "s-1" : "s-2", fields.get("sensorId").asText());
			// Every event must carry exactly 3 tags, the first of which starts with "s-".
			assertEquals(3, fields.get("tags").size());
			assertTrue(fields.get("tags").get(0).asText().startsWith("s-"));
		}
	}
}
