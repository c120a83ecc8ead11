/*
 * Handles the console start command by opening the Run launch configurations dialog with an events
 * console configuration preselected. It reuses the first saved configuration of the console's
 * launch type, or creates and saves a new one when none exists. Before that, it registers a
 * workbench listener once per class load, so that running console JVMs are stopped at shutdown.
 */
package com.zallador.events.console.core;

import com.zallador.events.console.messages.Messages;
import com.zallador.events.console.runtime.util.JvmProcessStorage;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchGroupExtension;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command Handler for the Start Command of the console. Opens the launch
 * configuration dialog with an events console configuration selected.
 */
public class EventsConsoleStartCommand extends AbstractHandler {
  private static final Logger log = LoggerFactory.getLogger(EventsConsoleStartCommand.class);
  /**
   * Static flag shared by all handler instances; once it is true, later executions skip adding
   * another workbench listener.
   */
  private static boolean HOOK_REGISTERED;
  
  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    registerShutdownHook();
    
    try {
      final ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
      final ILaunchConfigurationType type = manager
          .getLaunchConfigurationType("com.zallador.events.console.consoleType"); //$NON-NLS-1$

      ILaunchConfiguration configuration = null;
      final ILaunchConfiguration[] configurations = manager.getLaunchConfigurations(type);
      // With several configurations the first one returned is chosen; no ordering is applied here.
      if (configurations.length >= 1) {
        configuration = configurations[0];
      } else {
        String name = "New_configuration"; //$NON-NLS-1$
        // generateLaunchConfigurationName derives a name not yet in use from the base name, so
        // repeated creation does not clash.
        name = manager.generateLaunchConfigurationName(name);
        final ILaunchConfigurationWorkingCopy workingCopy = type.newInstance(null, name);
        // doSave persists the working copy and returns the saved configuration, which is what the
        // dialog then selects.
        configuration = workingCopy.doSave();
      }

      final LaunchGroupExtension extension = DebugUIPlugin.getDefault()
          .getLaunchConfigurationManager()
          .getLaunchGroup(IDebugUIConstants.ID_RUN_LAUNCH_GROUP);

      final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
      final LaunchConfigurationsDialog dialog = new LaunchConfigurationsDialog(shell, extension);
      dialog.setOpenMode(3);

      final StructuredSelection selection = new StructuredSelection(configuration);
      dialog.setInitialSelection(selection);

      dialog.setInitialStatus(Status.OK_STATUS);
      dialog.open();

    } catch (final CoreException e) {
      // Failures while looking up or saving configurations are only logged, the dialog is not
      // opened, and the handler still returns null.
      log.error(Messages.getMessage("DEVDECOE0015"), e);
    }

    return null;
  }
  
  private void registerShutdownHook() {
    if (!HOOK_REGISTERED) {
      // stop all running console JVMs when the workbench shuts down
      PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {  
        @Override
        public boolean preShutdown(final IWorkbench workbench, final boolean forced) {
          JvmProcessStorage.stopAll();
          // Returning true lets the shutdown continue once the JVMs are stopped.
          return true;
        }
        
        @Override
        public void postShutdown(final IWorkbench workbench) {  
          // do nothing
        }  
      });  
      HOOK_REGISTERED = true;
    }
  }
}
