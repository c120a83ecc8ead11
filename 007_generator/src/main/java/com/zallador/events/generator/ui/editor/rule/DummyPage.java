/*
 * Fallback rule page with no editable fields. It shows one label built from message DEVDEGM1108
 * and the settings type, and hands back the settings it was constructed with.
 */
package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.RuleDefinitionEditor;
import com.zallador.events.generator.ui.util.WidgetUtil;

import org.eclipse.swt.widgets.Composite;

public class DummyPage extends AbstractRulePage {

  public DummyPage(final RuleDefinitionEditor ruleEditor, final Settings ruleSettings) {
    super(ruleEditor, ruleSettings);
  }

  @Override
  public void createPartControl(final Composite container, final int gridColumns) {
    WidgetUtil.createLabel(container,
        Messages.getMessage("DEVDEGM1108", ruleSettings.getType()), null);
  }

  /**
   * Returns the constructor's settings unchanged because nothing on this page can edit them.
   */
  @Override
  public Settings getSettings() {
    return ruleSettings;
  }
}
