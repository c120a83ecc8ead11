/*
 * Runs the builder's checks twice over the demo project through a BuilderValidator wired to a
 * TestWorkspace. The first run uses a rule with an empty reference and a project file that leaves
 * one rule out, and checks the markers recorded in the workspace. The second run follows rewrites
 * of both files and checks that every marker list is empty. build() calls the validator in the
 * order a full build uses, and the same validator is reused for both runs.
 */
package com.zallador.events.generator.ui.core.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.events.generator.ui.TestWorkspace;
import com.zallador.events.generator.ui.core.GeneratorProjectBuilder;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.helper.ProjectManager;
import com.zallador.events.generator.ui.helper.ProjectRuleResolver;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.resources.IMarker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The builder's checks, as a full build runs them: a rule error and an unused rule get their markers, which go
 * once the project is fixed.
 */
class BuilderValidatorTest {

	private static final String CONFIGURATION = GeneratorProjectBuilder.CONFIGURATION_MARKER_ID;
	private static final String UNUSED = GeneratorProjectBuilder.UNUSED_RESOURCE_MARKER_ID;

	@TempDir
	Path dir;

	private static void build(TestWorkspace workspace, BuilderValidator validator) throws Exception {
		// Clears what the previous run collected, so the second build judges the rewritten files
		// alone.
		validator.cleanLocalState();
		validator.validateGenerator(workspace.file("demo.deg"));
		// The three rule files of the copied demo project.
		for (String rule : new String[] { "sensors", "tags", "tempEvent" }) {
			validator.validateRule(workspace.file("Rules/" + rule + ".reg"));
		}
		validator.validateRate(workspace.file("Event Rate Definitions/tempRate.rad"));
		// Runs after the project file and every rule and rate have been validated, as in a full
		// build.
		validator.checkUnusedResources();
	}

	@Test
	void ruleErrorAndUnusedRuleAreMarkedUntilFixed() throws Exception {
		TestWorkspace workspace = new TestWorkspace(dir);
		BuilderValidator validator = new BuilderValidator(EventTypesHelper.getTypeFactory(), LoggerFactory.getInstance());
		validator.setProjectManager(new ProjectManager(workspace.project()));
		validator.setRuleResolver(new ProjectRuleResolver(workspace.project()));
		validator.setTypeRepos(EventTypesHelper.getTypeRepo());

		// the array rule refers to no rule; the event rule is not used by the project file
		workspace.write("Rules/tags.reg", "{\"tags\":{\"type\":\"array\",\"simple\":{\"occurrences\":[\"3\"],\"string[]\":{\"reference\":\"\"}}}}");
		workspace.write("demo.deg", "[{\"eventTypeName\":\"com.acme.Temperature\",\"eventRate\":\"tempRate\"}]");
		build(workspace, validator);
		// Exactly one marker of the configuration type is expected on tags.reg, and it must be an
		// error.
		assertEquals(Arrays.asList(IMarker.SEVERITY_ERROR), workspace.severities("Rules/tags.reg", CONFIGURATION));
		assertEquals(Arrays.asList(IMarker.SEVERITY_WARNING), workspace.severities("Rules/tempEvent.reg", UNUSED));
		assertEquals(Collections.emptyList(), workspace.severities("Rules/sensors.reg", UNUSED));

		// The reference now names the sensors rule, and the project file now lists tempEvent as
		// its eventRule.
		workspace.write("Rules/tags.reg", "{\"tags\":{\"type\":\"array\",\"simple\":{\"occurrences\":[\"3\"],\"string[]\":{\"reference\":\"sensors\"}}}}");
		workspace.write("demo.deg", "[{\"eventTypeName\":\"com.acme.Temperature\",\"eventRule\":\"tempEvent\",\"eventRate\":\"tempRate\"}]");
		build(workspace, validator);
		// Lists emptied by deleteMarkers stay in the map, so this checks each file that was ever
		// marked, not just the current ones.
		workspace.markers.values().forEach(markers -> assertEquals(Collections.emptyList(), markers));
	}
}
