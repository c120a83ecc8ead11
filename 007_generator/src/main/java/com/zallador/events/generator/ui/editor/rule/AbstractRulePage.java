/*
 * Base class for editor pages that each edit one rule's Settings. The constructor stores the
 * editor and settings, and builds a decorator manager and a rule resolver for the editor's
 * project. Subclasses build their widgets in createPartControl. The name and type accessors read
 * whichever settings object is current, and dispose clears the decorators.
 */
package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.ui.editor.RuleDefinitionEditor;
import com.zallador.events.generator.ui.editor.decorator.DecoratorManager;
import com.zallador.events.generator.ui.helper.ProjectRuleResolver;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import org.eclipse.swt.widgets.Composite;

/**
 * Common base class for all rule data type pages.
 * 
 */
public abstract class AbstractRulePage {

    protected final static Logger logger = LoggerFactory.getInstance();

    protected RuleDefinitionEditor ruleEditor;

    protected DecoratorManager decoratorManager;

    /**
     * Subclasses may replace this object after construction, so getSettings, getRuleName and
     * getRuleTypeName always reflect the latest assignment.
     */
    protected Settings ruleSettings;

    protected ProjectRuleResolver ruleResolver;

    /**
     * Constructor.
     * 
     * @param ruleEditor Rule definition editor object.
     * @param ruleSettings Rule settings object.
     */
    public AbstractRulePage(RuleDefinitionEditor ruleEditor, Settings ruleSettings) {
        this.decoratorManager = new DecoratorManager();
        this.ruleEditor = ruleEditor;
        this.ruleSettings = ruleSettings;
        // ruleEditor must not be null, because getProject is called on it here.
        this.ruleResolver = new ProjectRuleResolver(ruleEditor.getProject());
    }

    public abstract void createPartControl(Composite container, int gridColumns);

    public Settings getSettings() {
        return ruleSettings;
    }

    public final String getRuleName() {
        return ruleSettings.getName();
    }

    public String getRuleTypeName() {
        return ruleSettings.getType().getRuleTypeName();
    }

    public void dispose() {
        decoratorManager.clear();
    }
}
