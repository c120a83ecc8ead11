/*
 * Launch delegate that hands an events console launch configuration to EventsConsoleStartup.
 */
package com.zallador.events.console.core;

import com.zallador.events.console.ui.EventsConsoleStartup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

/**
 * Launch Configuration Delegate to launch the Event Console.
 */
public class EventsConsoleLaunchConfigurationDelegate implements
    ILaunchConfigurationDelegate {
  @Override
  public void launch(final ILaunchConfiguration configuration, final String mode,
      final ILaunch launch, final IProgressMonitor monitor) throws CoreException {
    // The mode, launch and monitor are not used, so every launch goes through the same startup
    // whatever mode it was started in.
    new EventsConsoleStartup().execute(configuration);
  }
}
