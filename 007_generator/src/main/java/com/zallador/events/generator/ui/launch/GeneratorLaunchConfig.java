/*
 * Reads the generator launch settings that are stored as attributes of an Eclipse launch
 * configuration and turns them into the argument list that runs events-generator.jar with "-jar".
 * The publish flag chooses the command. emit-events sends events and uses a destination config,
 * while create-sequence-file writes a sequence file to an output name. Both commands take a
 * generator config path. resolve writes that config as a JSON file in the superclass's temporary
 * directory, named after the launch configuration, and only if the file does not exist yet. The
 * run-length flags are tested in a fixed order, and only the first one that is true adds
 * arguments.
 */
package com.zallador.events.generator.ui.launch;

import com.zallador.events.generator.ui.helper.ProjectManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public final class GeneratorLaunchConfig extends AbstractLaunchConfig
{
	/**
	 * Attribute keys for the stored settings. applyDefaultValues writes every one of them, and the
	 * getters read them back with the same defaults.
	 */
	public static final String ATTR_CONFIG_USE_PUBLISH_TO_DESTINATION = "com.zallador.events.generator.configuration.usePublishToDestination";
	public static final String ATTR_CONFIG_SEQUENCE_OUTPUT_FILE       = "com.zallador.events.generator.configuration.sequenceFile";
	public static final String ATTR_CONFIG_USE_INFINITE               = "com.zallador.events.generator.configuration.useInfinite";
	public static final String ATTR_CONFIG_USE_DURATION               = "com.zallador.events.generator.configuration.useDuration";
	public static final String ATTR_CONFIG_DURATION                   = "com.zallador.events.generator.configuration.duration";
	public static final String ATTR_CONFIG_USE_NUMBEREVENTS           = "com.zallador.events.generator.configuration.useNumberEvents";
	public static final String ATTR_CONFIG_NUMBEREVENTS               = "com.zallador.events.generator.configuration.numberEvents";

	/**
	 * Set by resolve and null until then, which is why getGeneratorConfigLocation resolves first
	 * whenever isResolved reports false.
	 */
	private Path               cfgPath = null;

	public GeneratorLaunchConfig(final ILaunchConfiguration config)
	{
		super(config);
	}

	public boolean isPublishToDestination() throws CoreException
	{
		// The default is true, so a configuration without this attribute emits events rather than
		// creating a sequence file.
		return config.getAttribute(ATTR_CONFIG_USE_PUBLISH_TO_DESTINATION, true);
	}

	public boolean isInfinite() throws CoreException
	{
		return config.getAttribute(ATTR_CONFIG_USE_INFINITE, true);
	}

	public boolean isDuration() throws CoreException
	{
		return config.getAttribute(ATTR_CONFIG_USE_DURATION, false);
	}

	public boolean isNrOfEvents() throws CoreException
	{
		return config.getAttribute(ATTR_CONFIG_USE_NUMBEREVENTS, false);
	}

	public String getDuration() throws CoreException
	{
		// Returns the raw stored text, which is passed unchanged after -d. If the attribute is
		// unset, the result is an empty string.
		return config.getAttribute(ATTR_CONFIG_DURATION, "");
	}

	public String getNrOfEvents() throws CoreException
	{
		return config.getAttribute(ATTR_CONFIG_NUMBEREVENTS, "");
	}

	/**
	 * Resolves lazily so that the JSON config file exists before its absolute path goes onto the
	 * command line.
	 */
	public String getGeneratorConfigLocation() throws Exception
	{
		if (!isResolved())
		{
			resolve();
		}
		return cfgPath.toAbsolutePath().toString();
	}

	public String getSeqfileOutputLocation() throws CoreException
	{
		// The stored value is a simple name, which the project's ProjectManager maps to the name
		// that is passed after -o.
		final String simpleName = config.getAttribute(ATTR_CONFIG_SEQUENCE_OUTPUT_FILE, "");
		final ProjectManager pm = ProjectManager.managerFor(getProjectName());
		return pm.getSeqfileName(simpleName);
	}

	@Override
	public void resolve() throws Exception
	{
		super.resolve();
		// The file name is the launch configuration name plus ".json". For example, a
		// configuration called "demo_run" gives demo_run.json inside tempPath.
		cfgPath = tempPath.resolve(getName() + ".json");
		// An existing file is kept as it is, so the project's generator config is exported only
		// when no file is there yet. CREATE_NEW makes the write fail, rather than overwrite, if
		// the file appears between this check and the write.
		if (!cfgPath.toFile().exists())
		{
			final ProjectManager pm = ProjectManager.managerFor(getProjectName());
			final String configString = pm.getGeneratorConfigForExport();
			Files.write(cfgPath, configString.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
		}
	}

	static public void applyDefaultValues(final ILaunchConfigurationWorkingCopy config, final String projectName)
	{
		// Writes every attribute this class reads, with the defaults its getters use. The project
		// name key is written as a literal, and the superclass then adds its own defaults.
		config.setAttribute("com.zallador.events.generator.configuration.projectName", projectName);
		config.setAttribute(ATTR_CONFIG_USE_PUBLISH_TO_DESTINATION, true);
		config.setAttribute(ATTR_CONFIG_SEQUENCE_OUTPUT_FILE, "");
		config.setAttribute(ATTR_CONFIG_USE_INFINITE, true);
		config.setAttribute(ATTR_CONFIG_USE_DURATION, false);
		config.setAttribute(ATTR_CONFIG_USE_NUMBEREVENTS, false);
		config.setAttribute(ATTR_CONFIG_DURATION, "");
		config.setAttribute(ATTR_CONFIG_NUMBEREVENTS, "");
		AbstractLaunchConfig.applyDefaultValues(config);
	}

	@Override
	public List<String> createCommandLineParameters() throws Exception
	{

		final List<String> args = new ArrayList<>();
		final String sagHome = getSagHome();

		args.add("-jar");
		// The jar path is built from sagHome. For example, /opt/sag gives
		// /opt/sag/common/lib/events-generator.jar when the separator is "/".
		args.add(Paths.get(sagHome, "common", "lib", "events-generator.jar").toString());
		if (isPublishToDestination())
		{
			args.add("emit-events");
			args.add("-g");
			args.add(getGeneratorConfigLocation());
			args.add("-c");
			args.add(getDesConfigLocation());
			args.add("-i");
			args.add(sagHome);

			// Infinite takes priority over duration, and duration over number of events. With
			// infinite false and both others true, only "-d" and the duration are added. With all
			// three false, no run-length argument is added.
			if (isInfinite())
			{
				args.add("-u");
			}
			else if (isDuration())
			{
				args.add("-d");
				args.add(getDuration());
			}
			else if (isNrOfEvents())
			{
				args.add("-n");
				args.add(getNrOfEvents());
			}
		}
		else
		{
			args.add("create-sequence-file");
			args.add("-g");
			args.add(getGeneratorConfigLocation());
			args.add("-o");
			args.add(getSeqfileOutputLocation());
			args.add("-i");
			args.add(sagHome);

			// This command has no infinite option, so the infinite flag is not consulted. If only
			// infinite is set, no run-length argument follows.
			if (isDuration())
			{
				args.add("-d");
				args.add(getDuration());
			}
			else if (isNrOfEvents())
			{
				args.add("-n");
				args.add(getNrOfEvents());
			}
		}

		return args;
	}
}
