/*
 * Builds the generator launch dialog's three tabs: main, routing and common. The main tab is given
 * the same routing tab instance so it can enable or disable it.
 */
package com.zallador.events.generator.ui.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * Class for holding launch tabs. Holds the Main, routing and Common tabs.
 */
public class EventGeneratorTabGroup extends AbstractLaunchConfigurationTabGroup {

	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		CommonRoutingTab routingTab = new CommonRoutingTab();
		setTabs(new ILaunchConfigurationTab[] {
				new EventGeneratorMainTab(routingTab), routingTab, new CommonTab() });
	}

}
