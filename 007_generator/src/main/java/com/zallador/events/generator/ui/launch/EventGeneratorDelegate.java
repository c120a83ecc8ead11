/*
 * Checks a generator launch in two stages: preLaunchCheck saves the project's editors and lets the
 * user cancel when the project has errors, then finalLaunchCheck resolves the launch config and
 * cancels the launch if that throws.
 */
package com.zallador.events.generator.ui.launch;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.helper.ProjectManager;
import com.zallador.events.generator.ui.util.MessageDialogUtil;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Generator launch delegate class. Makes checks before and after launch.
 */
public class EventGeneratorDelegate extends AbstractLaunchDelegate {

	@Override
	public boolean preLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
		// Kept in the inherited field because finalLaunchCheck resolves this same object, so it
		// depends on preLaunchCheck running first.
		launchConfig = new GeneratorLaunchConfig(configuration);
		ProjectManager pm = ProjectManager.managerFor(launchConfig.getProjectName());

		boolean saveSuccessful = MessageDialogUtil.openSaveAllEditors(new IResource[] {pm.getProject() }, true);
		// A failed or declined save stops the launch.
		if (!saveSuccessful) {
			return false;
		}

		if (pm.hasErrors()) {
			int proceed = MessageDialogUtil.openProceedCancel(null, Messages.getMessage("DEVDEGM1158"),
					Messages.getMessage("DEVDEGM1159", launchConfig.getProjectName()));
			// 0 is the "proceed" button
			return (proceed == 0);
		}

		return true;
	}

	@Override
	public boolean finalLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
		try {
			launchConfig.resolve();
		} catch (Exception e) {
			MessageDialogUtil.openErrorWithDetailsAsync(Messages.getMessage("DEVDEGM1161"), e);
			// Returning false cancels the launch after the error is shown.
			return false;
		}
		return true;
	}
}
