/*
 * Starts a sequence file launch from either a selection or an open editor. Both entry points
 * reduce to a project and a file name and then call the private launch. That method searches the
 * configurations of the sequence file launch type for one named after the project and the file. It
 * reuses a match, or creates and saves a new one with SeqfileLaunchConfig defaults. Failures are
 * logged and shown in an error dialog with details.
 */
package com.zallador.events.generator.ui.launch;

import com.zallador.events.generator.ui.helper.ProjectManager;
import com.zallador.events.generator.ui.util.MessageDialogUtil;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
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

public class SeqfileLaunchShortcut implements ILaunchShortcut
{
	private static final Logger logger = LoggerFactory.getInstance();

	/*
	 * Launches the sequence file found in the given selection.
	 */
	@Override
	public void launch(final ISelection selection, final String mode)
	{
		try
		{
			final IProject project = ResourceUtil.getDefaultProject(selection);
			final ProjectManager pm = ProjectManager.managerFor(project);
			// The sequence file is taken from the selection through the project's ProjectManager.
			// Only its name is passed on, not its path.
			final IResource seqfile = pm.getSeqfile(selection);
			launch(project, seqfile.getName(), mode);
		}
		catch (final CoreException e)
		{
			logger.error(e.getMessage(), e);
			MessageDialogUtil.openErrorWithDetails(null, "Error occurred during launching", e);
		}
	}

	/*
	 * Launches the sequence file opened in the given editor.
	 */
	@Override
	public void launch(final IEditorPart editor, final String mode)
	{
		final IEditorInput input = editor.getEditorInput();
		// The editor input is cast to FileEditorInput, and the project and file name are read from
		// that workspace file.
		final FileEditorInput fileEditorInput = (FileEditorInput) input;
		final IProject project = fileEditorInput.getFile().getProject();
		final String seqfileName = fileEditorInput.getFile().getName();
		launch(project, seqfileName, mode);
	}

	private void launch(final IProject project, final String seqfileName, final String mode)
	{
		try
		{
			final ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
			final ILaunchConfigurationType launchType = launchManager.getLaunchConfigurationType("com.zallador.events.generator.seqfile.LaunchType");
			final ILaunchConfiguration[] configurations = launchManager.getLaunchConfigurations(launchType);
			ILaunchConfiguration configToBeLaunched = null;
			final String projectName = project.getName();

			String simplename = seqfileName;
			// Cuts at the last ".seq", even when it is not at the end. "orders.seq" gives
			// "orders", and "a.seq.bak" gives "a". With project "demo", the default name becomes
			// "demo_orders".
			final int dot = simplename.lastIndexOf(".seq");
			if (dot != -1)
				simplename = simplename.substring(0, dot);
			String defaultName = projectName + "_" + simplename;

			// reuse an existing configuration with the default name, otherwise create one
			for (final ILaunchConfiguration config : configurations)
			{
				final String name = config.getName();
				// Only an exact name match is reused. A reused configuration keeps its stored
				// settings, including its input file and run-length choice.
				if (defaultName.equals(name))
				{
					configToBeLaunched = config;
					break;
				}
			}
			if (configToBeLaunched == null)
			{
				// generateLaunchConfigurationName returns a name not already in use, so the new
				// configuration may differ from defaultName if that name is taken.
				final ILaunchConfigurationWorkingCopy newConfig = launchType.newInstance(null, launchManager.generateLaunchConfigurationName(defaultName));
				SeqfileLaunchConfig.applyDefaultValues(newConfig, projectName, seqfileName);
				// doSave stores the working copy and returns the saved configuration, which is
				// launched now and found by name on later runs.
				configToBeLaunched = newConfig.doSave();
			}
			// Launches with no progress monitor, building before launch and registering the launch
			// with the launch manager.
			configToBeLaunched.launch(mode, null, true, true);
		}
		catch (final Exception e)
		{
			logger.error(e.getMessage(), e);
			MessageDialogUtil.openErrorWithDetails(null, "Error occurred during launching", e);
		}
	}

}
