/*
 * Fills the launch dialog for this configuration type with three custom tabs and the platform
 * CommonTab.
 */
package com.zallador.events.console.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * Tab group.
 */
public class EventsConsoleTabGroup extends AbstractLaunchConfigurationTabGroup {


  /**
   * {@inheritDoc}
   */
  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    EventsConsoleConfigurationTab configurationTab = new EventsConsoleConfigurationTab();
    EventsConsoleTypesTab typesTab = new EventsConsoleTypesTab();
    EventsConsoleMessageFormatTab messageFormatTab = new EventsConsoleMessageFormatTab();

    // The array order sets the tab order: configuration, event types, message format, then common
    // settings.
    setTabs(new ILaunchConfigurationTab[] {configurationTab, typesTab, messageFormatTab, new CommonTab()});
  }

}
