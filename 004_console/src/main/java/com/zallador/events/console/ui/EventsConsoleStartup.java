package com.zallador.events.console.ui;

import com.zallador.events.console.Activator;
import com.zallador.events.console.core.EventsConsoleInternalLaunchConfiguration;
import com.zallador.events.console.core.EventsConsoleLaunchConfiguration;
import com.zallador.events.console.core.EventsConsoleLaunchConfigurationAdapter;
import com.zallador.events.console.dialog.error.MessageDialogUtil;
import com.zallador.events.console.messages.Messages;
import com.zallador.events.console.runtime.util.JvmCreator;
import com.zallador.events.console.runtime.util.JvmProcessStorage;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Logic for start all necessary objects for monitoring of needed types of events via specified
 * server started in different JVM.
 *
 */
public class EventsConsoleStartup {

  /**
   * Selected launch configuration.
   */
  private EventsConsoleLaunchConfiguration configuration;

  /**
   * Special console stream for output logs into console.
   */
  private MessageConsoleStream consoleStream;

  /**
   * Runs logic to monitor events.
   *
   * @param launchConfiguration selected launch configuration
   */
  public void execute(ILaunchConfiguration launchConfiguration) {
    // The field must be set before prepareConsoleView, which reads it to find and name the
    // console.
    configuration = new EventsConsoleLaunchConfiguration(launchConfiguration);
    try {
      // Must run first: it sets consoleStream, which JvmCreator receives on the next line.
      prepareConsoleView();

      JvmCreator jvmCreater = new JvmCreator(consoleStream);

      // new process should be started to monitor events.
      EventsConsoleInternalLaunchConfiguration lc =
          EventsConsoleLaunchConfigurationAdapter.toInternalLaunchConfiguration(configuration);
      Process process = jvmCreater.startCommandLineProcess(lc);

      // The console name is the key; EventsConsoleTerminateAction stops the process by looking up
      // the same console name.
      JvmProcessStorage.addProcess(MessageConsoleUtil.getConsoleName(configuration), process,lc);
    } catch (Exception e) {
      String title = Messages.getMessage("DEVDECOM0053");
      IStatus status = new Status(IStatus.ERROR, "com.zallador.events.console", title, e);
      // logger because will present in Error Dialogue (inform user as well)
      ILog logger = Activator.getDefault().getLog();
      logger.log(status);
      // No parent shell is given, and the dialog opens asynchronously, so this call does not block
      // the caller's thread.
      MessageDialogUtil.openErrorWithDetailsAsync(null, title, e);
    }
  }

  /**
   * Prepares Eclipse view for usage.
   */
  private void prepareConsoleView() {
    // uses name for search
    MessageConsole console = MessageConsoleUtil.findMessageConsole(configuration);
    // createMessageConsole returns any console already registered under this name. Removing it
    // first means the launch gets a new console with the current water-mark settings.
    if (console != null) {
      IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
      consoleManager.removeConsoles(new IConsole[] {console});
    }
    console = MessageConsoleUtil.createMessageConsole(configuration, "com.zallador.events.console", "icons/console.16.gif");
    // A new console is already empty, so this clear only has an effect if one with the same name
    // was returned.
    console.clearConsole();

    consoleStream = console.newMessageStream();
    IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
    consoleManager.showConsoleView(console);
  }

}
