/*
 * Reads sequence file launch settings from attributes of an Eclipse launch configuration and
 * builds the argument list that runs the emit-events command of events-generator.jar on a stored
 * sequence file. The input is stored as a simple name and mapped through the project's
 * ProjectManager to the name passed after -s. There are four run-length choices: infinite,
 * duration, number of events and number of iterations. They are checked in that order, and only
 * the first one that is set adds arguments. applyDefaultValues writes the same defaults the
 * getters fall back to.
 */
package com.zallador.events.generator.ui.launch;

import com.zallador.events.generator.ui.helper.ProjectManager;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public final class SeqfileLaunchConfig extends AbstractLaunchConfig
{
	/**
	 * Attribute keys for the sequence file settings. They sit under their own prefix, separate
	 * from GeneratorLaunchConfig's keys.
	 */
	public static final String ATTR_SEQFILE_INPUT_FILE          = "com.zallador.events.generator.seqfile.inputFile";
	public static final String ATTR_SEQFILE_USE_INFINITE        = "com.zallador.events.generator.seqfile.useInfinite";
	public static final String ATTR_SEQFILE_USE_DURATION        = "com.zallador.events.generator.seqfile.useDuration";
	public static final String ATTR_SEQFILE_DURATION            = "com.zallador.events.generator.seqfile.duration";
	public static final String ATTR_SEQFILE_USE_NUMBEREVENTS    = "com.zallador.events.generator.seqfile.useNumberEvents";
	public static final String ATTR_SEQFILE_NUMBEREVENTS        = "com.zallador.events.generator.seqfile.numberEvents";
	public static final String ATTR_SEQFILE_USE_NUMBERITERATIONS= "com.zallador.events.generator.seqfile.useIterations";
	public static final String ATTR_SEQFILE_NUMBERITERATIONS    = "com.zallador.events.generator.seqfile.iterations";

	public SeqfileLaunchConfig(final ILaunchConfiguration config)
	{
		super(config);
	}

	public String getSeqfileInputName() throws CoreException
	{
		// Returns the stored simple name unchanged. The delegate uses this name to check the file
		// for errors, while getSeqfileInputLocation supplies the mapped name for the command line.
		return config.getAttribute(ATTR_SEQFILE_INPUT_FILE, "");
	}

	public String getSeqfileInputLocation() throws CoreException
	{
		final String simpleName = config.getAttribute(ATTR_SEQFILE_INPUT_FILE, "");
		final ProjectManager pm = ProjectManager.managerFor(getProjectName());
		return pm.getSeqfileName(simpleName);
	}

	public boolean isInfinite() throws CoreException
	{
		// The default is true, so a configuration without this attribute runs without a limit.
		return config.getAttribute(ATTR_SEQFILE_USE_INFINITE, true);
	}

	public boolean isDuration() throws CoreException
	{
		return config.getAttribute(ATTR_SEQFILE_USE_DURATION, false);
	}

	public boolean isNrOfEvents() throws CoreException
	{
		return config.getAttribute(ATTR_SEQFILE_USE_NUMBEREVENTS, false);
	}

	public boolean isNrOfIterations() throws CoreException
	{
		return config.getAttribute(ATTR_SEQFILE_USE_NUMBERITERATIONS, false);
	}

	public String getDuration() throws CoreException
	{
		// The raw stored text is passed unchanged after -d, and is empty when unset; the same
		// holds for the event and iteration counts.
		return config.getAttribute(ATTR_SEQFILE_DURATION, "");
	}

	public String getNrOfEvents() throws CoreException
	{
		return config.getAttribute(ATTR_SEQFILE_NUMBEREVENTS, "");
	}

	public String getNrOfIterations() throws CoreException
	{
		return config.getAttribute(ATTR_SEQFILE_NUMBERITERATIONS, "");
	}

	/**
	 * seqfileInput is stored exactly as given. The launch shortcut passes the file name including
	 * its extension.
	 */
	static public void applyDefaultValues(final ILaunchConfigurationWorkingCopy config, final String projectName, final String seqfileInput)
	{
		// Uses the same literal project name key as GeneratorLaunchConfig.
		config.setAttribute("com.zallador.events.generator.configuration.projectName", projectName);
		config.setAttribute(ATTR_SEQFILE_INPUT_FILE, seqfileInput);
		config.setAttribute(ATTR_SEQFILE_USE_INFINITE, true);
		config.setAttribute(ATTR_SEQFILE_USE_DURATION, false);
		config.setAttribute(ATTR_SEQFILE_USE_NUMBEREVENTS, false);
		config.setAttribute(ATTR_SEQFILE_USE_NUMBERITERATIONS, false);
		config.setAttribute(ATTR_SEQFILE_DURATION, "");
		config.setAttribute(ATTR_SEQFILE_NUMBEREVENTS, "");
		config.setAttribute(ATTR_SEQFILE_NUMBERITERATIONS, "");
		AbstractLaunchConfig.applyDefaultValues(config);
	}

	@Override
	public List<String> createCommandLineParameters() throws Exception
	{
		final List<String> args = new ArrayList<>();
		final String sagHome = getSagHome();

		args.add("-jar");
		args.add(Paths.get(sagHome, "common", "lib", "events-generator.jar").toString());
		// The command is always emit-events. Unlike GeneratorLaunchConfig, the input is an
		// existing sequence file given with -s, not a generated config given with -g.
		args.add("emit-events");

		args.add("-s");
		args.add(getSeqfileInputLocation());
		args.add("-c");
		args.add(getDesConfigLocation());
		args.add("-i");
		args.add(sagHome);

		// Example: infinite false, duration false, events true and iterations true adds only "-n"
		// and the count. "-t" is reached only when all three earlier flags are false.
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
		else if (isNrOfIterations())
		{
			args.add("-t");
			args.add(getNrOfIterations());
		}

		return args;
	}
}
