/*
 * Supplies the launch dialog with three tabs in a fixed order: SeqfileMainTab, CommonRoutingTab,
 * then the platform's CommonTab; every mode gets the same tabs.
 */
package com.zallador.events.generator.ui.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class SeqfileTabGroup extends AbstractLaunchConfigurationTabGroup {

    @Override
    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        setTabs(new ILaunchConfigurationTab[] {
            new SeqfileMainTab(),
            new CommonRoutingTab(),
            new CommonTab()
        });
    }
}
