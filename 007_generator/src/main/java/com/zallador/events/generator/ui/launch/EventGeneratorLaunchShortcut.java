/*
 * Starts the event generator from a selection or the active editor by mapping either one to its
 * project. It then reuses the generator launch configuration whose name equals the project name,
 * or creates one with default values. Any failure while looking up, creating or launching is
 * logged and shown in an error dialog.
 */
package com.zallador.events.generator.ui.launch;

import com.zallador.events.generator.ui.util.MessageDialogUtil;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Launch shortcut implementation for event generator. Looks for configuration existence and creates if necessary.
 */
public class EventGeneratorLaunchShortcut implements ILaunchShortcut {

	private static final Logger logger = LoggerFactory.getInstance();

	@Override
	public void launch(ISelection selection, String mode) {
		IProject project = ResourceUtil.getDefaultProject(selection);
		launch(project, mode);
	}

	@Override
	public void launch(IEditorPart editor, String mode) {
		IEditorInput input = editor.getEditorInput();

		// Requires a FileEditorInput; any other input type fails this cast outside the try block
		// of the private launch method, so no error dialog is shown.
		IProject project = ((FileEditorInput) input).getFile().getProject();
		launch(project, mode);
	}

	/**
	 * Launches the Event Generator for the given project.
	 */
	private void launch(IProject project, String mode) {
		try {
			ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfigurationType launchType = launchManager
					.getLaunchConfigurationType("com.zallador.events.generator.configuration.LaunchType");
			ILaunchConfiguration[] configurations = launchManager.getLaunchConfigurations(launchType);
			ILaunchConfiguration configToBeLaunched = null;

			String projectName = project.getName();

			for (ILaunchConfiguration config : configurations) {
				// Matches on the configuration name, not on a project attribute, so a
				// configuration renamed away from the project name is not found and a new one is
				// created.
				if (projectName.equals(config.getName())) {
					configToBeLaunched = config;
					break;
				}
			}

			// if not already exist launch configuration for this project - create it
			if (configToBeLaunched == null) {
				// The generated name may differ from the project name if that name is already in
				// use, and then this configuration will not match by name on the next launch.
				ILaunchConfigurationWorkingCopy newConfig = launchType.newInstance(null, launchManager.generateLaunchConfigurationName(projectName));
				GeneratorLaunchConfig.applyDefaultValues(newConfig, projectName);
				configToBeLaunched = newConfig.doSave();
			}

			// No progress monitor; build before launching and register the launch with the launch
			// manager.
			configToBeLaunched.launch(mode, null, true, true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			MessageDialogUtil.openErrorWithDetails(null, "Error occurred during launching", e);
		}
	}

}
