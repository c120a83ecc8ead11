package com.zallador.events.console.ui;

import com.zallador.events.console.core.EventsConsolePageParticipant;
import com.zallador.events.console.runtime.util.JvmProcessStorage;

import org.eclipse.debug.internal.ui.DebugPluginImages;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.actions.CloseConsoleAction;

/**
 * The <code>EventsConsoleTerminateAction</code> allows stopping event monitoring. This action
 * just stops the related process. It doesn't remove related console.
 *
 */
public class EventsConsoleTerminateAction extends Action {

  /**
   * Cached related console.
   */
  private IConsole console;

  /**
   * Parent controller (Used to control and enable other components based on current stage).
   */
  private EventsConsolePageParticipant parent;

  /**
   * Creates action.
   *
   * @param iConsole related console
   * @param consolePage parent page
   */
  public EventsConsoleTerminateAction(IConsole iConsole, EventsConsolePageParticipant consolePage) {
    // The action has no text, only the terminate icon.
    super("", DebugPluginImages.getImageDescriptor("IMG_ELCL_TERMINATE"));
    console = iConsole;
    parent = consolePage;
  }

  /**
   * Runs logic to stop process, disables this action and enables the close action.
   */
  public void run() {
    String consoleName = console.getName();
    // The lookup uses the console name, which is the key EventsConsoleStartup used when it stored
    // the process.
    JvmProcessStorage.stopProcess(consoleName);
    // After the process stops, terminate cannot be used again. Closing is enabled instead, because
    // this action leaves the console open.
    setEnabled(false);
    CloseConsoleAction closeAction = parent.getCloseAction();
    closeAction.setEnabled(true);
  }

  /**
   * Returns parent page.
   *
   * @return parent page.
   */
  public EventsConsolePageParticipant getParentPage() {
    return parent;
  }

}
