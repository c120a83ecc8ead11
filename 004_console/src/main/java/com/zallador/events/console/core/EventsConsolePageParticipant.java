/*
 * Adds terminate and close buttons to the toolbar of console pages whose name starts with a given
 * message text; other consoles get nothing. The terminate action is handed this participant, whose
 * getCloseAction returns the close button built in init, or null before init, after dispose or for
 * other consoles.
 */
package com.zallador.events.console.core;

import com.zallador.events.console.messages.Messages;
import com.zallador.events.console.ui.EventsConsoleTerminateAction;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.console.actions.CloseConsoleAction;
import org.eclipse.ui.part.IPageBookViewPage;

/**
 * Page participant to show the termination and close button.
 *
 */
public class EventsConsolePageParticipant implements IConsolePageParticipant {

  private CloseConsoleAction closeAction;

  private EventsConsoleTerminateAction terminateAction;

  @SuppressWarnings("rawtypes")
  @Override
  public Object getAdapter(final Class adapter) {
    return null;
  }

  @Override
  public void init(final IPageBookViewPage page, final IConsole console) {
    if (console.getName().startsWith(Messages.getMessage("DEVDECOM0030"))) { //$NON-NLS-1$
      closeAction = new CloseConsoleAction(console);
      // The close button starts disabled; it stays reachable through getCloseAction for any code
      // that needs to change that.
      closeAction.setEnabled(false);
      closeAction.setToolTipText(Messages.getMessage("DEVDECOM0000")); //$NON-NLS-1$

      terminateAction = new EventsConsoleTerminateAction(console, this);
      terminateAction.setToolTipText(Messages.getMessage("DEVDECOM0054")); //$NON-NLS-1$

      final IActionBars bars = page.getSite().getActionBars();
      // Terminate is appended before close, so it comes ahead of it in the launch group.
      bars.getToolBarManager().appendToGroup(IConsoleConstants.LAUNCH_GROUP, terminateAction);
      bars.getToolBarManager().appendToGroup(IConsoleConstants.LAUNCH_GROUP, closeAction);
    }
  }

  @Override
  public void dispose() {
    closeAction = null;
    terminateAction = null;
  }

  @Override
  public void activated() {
    // Do nothing
  }

  @Override
  public void deactivated() {
    // Do nothing
  }
  
  /**
   * @return the Close Action.
   */
  public CloseConsoleAction getCloseAction() {
    return closeAction;
  }
}
