/*
 * Adds terminate and close buttons to the toolbar of console pages whose console name starts with
 * the generator's console prefix message, the same prefix MessageConsoleUtil puts in front of each
 * launch configuration name. The terminate action gets this participant and reads its close
 * action, so it can enable that action after stopping the process.
 */
package com.zallador.events.generator.ui.launch.process;

import com.zallador.events.generator.messages.Messages;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.console.actions.CloseConsoleAction;
import org.eclipse.ui.part.IPageBookViewPage;

public class GeneratorConsolePageParticipant implements IConsolePageParticipant {

	private CloseConsoleAction closeAction;
	private GeneratorConsoleTerminateAction terminateAction;

	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public void init(IPageBookViewPage page, IConsole console) {
		// Consoles of other kinds return here with both actions left null, so getCloseAction also
		// returns null for their pages.
		if (!console.getName().startsWith(Messages.getMessage("DEVDEGM1160"))) {
			// this console page is not suitable for this console
			return;
		}

		closeAction = new CloseConsoleAction(console);
		// Stays disabled until the terminate action has run, so this button cannot close the
		// console while its process is still running.
		closeAction.setEnabled(false);
		closeAction.setToolTipText(Messages.getMessage("DEVDEGM1162"));

		terminateAction = new GeneratorConsoleTerminateAction(console, this);
		terminateAction.setToolTipText(Messages.getMessage("DEVDEGM1195"));

		IActionBars bars = page.getSite().getActionBars();
		bars.getToolBarManager().appendToGroup(IConsoleConstants.LAUNCH_GROUP, terminateAction);
		bars.getToolBarManager().appendToGroup(IConsoleConstants.LAUNCH_GROUP, closeAction);
	}

	@Override
	public void dispose() {
		this.closeAction = null;
		this.terminateAction = null;
	}

	@Override
	public void activated() {
		// do nothing
	}

	@Override
	public void deactivated() {
		// do nothing
	}

	/**
	 * @return the closeAction
	 */
	public CloseConsoleAction getCloseAction() {
		return closeAction;
	}

}
