/*
 * Checks a sequence file launch before it runs. preLaunchCheck builds a SeqfileLaunchConfig into
 * the inherited launchConfig field and asks the user to save the project's open editors. If the
 * project has errors, it lets the user proceed or cancel. finalLaunchCheck casts that same field,
 * so it depends on preLaunchCheck having stored it first. It then stops the launch if the chosen
 * sequence file has errors, or else resolves the config.
 */
package com.zallador.events.generator.ui.launch;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.helper.ProjectManager;
import com.zallador.events.generator.ui.util.MessageDialogUtil;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;

public class SeqfileDelegate extends AbstractLaunchDelegate
{

	@Override
	public boolean preLaunchCheck(final ILaunchConfiguration configuration, final String mode, final IProgressMonitor monitor) throws CoreException
	{
		launchConfig = new SeqfileLaunchConfig(configuration);
		final ProjectManager pm = ProjectManager.managerFor(launchConfig.getProjectName());
		final boolean saveSuccessful = MessageDialogUtil.openSaveAllEditors(new IResource[] {
				pm.getProject()
		}, true);
		if (!saveSuccessful)
		{
			return false;
		}

		if (pm.hasErrors())
		{
			final int proceed = MessageDialogUtil.openProceedCancel(null, Messages.getMessage("DEVDEGM1158"),
					Messages.getMessage("DEVDEGM1159", launchConfig.getProjectName()));

			// Only a dialog result of 0 continues the launch; any other value cancels it.
			return proceed == 0;
		}
		return true;
	}

	@Override
	public boolean finalLaunchCheck(final ILaunchConfiguration configuration, final String mode, final IProgressMonitor monitor) throws CoreException
	{
		final String seqfileName = ((SeqfileLaunchConfig) launchConfig).getSeqfileInputName();
		final ProjectManager pm = ProjectManager.managerFor(launchConfig.getProjectName());
		if (pm.seqfileHasErrors(seqfileName))
		{
			MessageDialogUtil.openErrorAsync(Messages.getMessage("DEVDEGM1189", seqfileName));
			return false;
		}
		try
		{
			// A resolve failure is shown in an error dialog and stops the launch instead of
			// propagating.
			launchConfig.resolve();
		}
		catch (final Exception e)
		{
			MessageDialogUtil.openErrorWithDetailsAsync(Messages.getMessage("DEVDEGM1161"), e);
			return false;
		}
		return true;
	}
}
