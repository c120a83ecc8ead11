/*
 * Creates a rule from a given type descriptor without the wizard pages. createNewRule asks for a
 * name in a blocking InputDialog, builds a default Settings for the descriptor's kind, and saves
 * it under a ProgressMonitorDialog. The save runnable uses createFolder, createRegFileContent and
 * createRegFile from AbstractWizard, then schedules a ResourceSelectionJob and waits for it. Save
 * failures come back as InvocationTargetException and are shown with details, after which the
 * method returns an empty string.
 */
package com.zallador.events.generator.ui.wizard;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.datarule.stubs.ReferenceSettingsStub;
import com.zallador.events.generator.configuration.model.settings.EventCreationTimeSettings;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.SimpleArraySettings;
import com.zallador.events.generator.configuration.model.settings.SimpleMapSettings;
import com.zallador.events.generator.configuration.model.settings.stub.FixedAnyStubSettings;
import com.zallador.events.generator.configuration.model.xnumber.XString;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.helper.SimpleDataType;
import com.zallador.events.generator.ui.job.ResourceSelectionJob;
import com.zallador.events.generator.ui.util.MessageDialogUtil;
import com.zallador.events.generator.ui.util.ResourceNameValidator;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.TypeDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;

public class RuleDialog extends AbstractWizard {

    /**
     * Asks the user for a rule name and creates a new rule for the given type
     * 
     * @param td
     *            the type descriptor
     * @param parentShell
     *            the parent shell
     * @param project
     *            the project in which the rule is created
     * @return the name of the new rule, or an empty string on error
     */
    public String createNewRule(TypeDescriptor td, Shell parentShell, IProject project) {
        // Stays empty when the user cancels, because InputDialog.getValue returns null after a
        // cancel.
        String result = "";
        try {
            String initialValue = "";
            String dialogMessage = Messages.getMessage("DEVDEGM1063");
            String dialogTitle = Messages.getMessage("DEVDEGM1058");
            List<String> currentRules = ResourceUtil.getOtherRuleNames(project);
            ResourceNameValidator validator = new ResourceNameValidator(RuleDefinitionSubPage.RULENAME_LABEL, currentRules);
            // The validator is the same one RuleDefinitionSubPage uses, so OK stays disabled while
            // the name is empty or already taken.
            InputDialog inputDialog = new InputDialog(null, dialogTitle, dialogMessage, initialValue, validator);
            inputDialog.setBlockOnOpen(true);
            inputDialog.create();
            // With blocking on, open returns only after the dialog has been closed.
            inputDialog.open();
            result = inputDialog.getValue() == null ? "" : inputDialog.getValue();
            if (result != null && !result.isEmpty()) {
                Settings ruleSetting = createRuleSetting(td, result);
                final RuleDefinitionData pageData = new RuleDefinitionData();
                pageData.ruleModel = ruleSetting;
                pageData.ruleName = result;
                IRunnableWithProgress op = saveRule(project, pageData, parentShell);
                // Runs the save in a forked, cancelable thread; any exception from the runnable
                // arrives here as InvocationTargetException.
                new ProgressMonitorDialog(parentShell).run(true, true, op);
            }
            inputDialog.close();
        } catch (InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            // The message includes the name that was entered, and result is then reset so the
            // caller sees the failure.
            MessageDialogUtil.openErrorWithDetails(parentShell, Messages.getMessage("DEVDEGM1060", result, project.getName()),
                    realException);
            result = "";
        } catch (InterruptedException exc) {
            MessageDialogUtil.openErrorWithDetails(parentShell, Messages.getMessage("DEVDEGM1060", result, project.getName()), exc);
            result = "";
        }
        return result;
    }

    /**
     * @param project
     *            the project in which the rule is saved
     * @param pageData
     *            the data of the rule
     * @param parentShell
     *            the parent shell
     * @return the operation which saves the rule
     */
    private IRunnableWithProgress saveRule(final IProject project, final RuleDefinitionData pageData, final Shell parentShell) {
        IRunnableWithProgress op = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                    monitor.beginTask(Messages.getMessage("DEVDEGM1059", pageData.ruleName, project.getName()), 1);
                    // Makes sure the Rules folder exists before the rule file is written into it.
                    createFolder(project, "Rules");
                    final byte[] regFileContent = createRegFileContent(pageData.ruleModel);
                    final IFile file = createRegFile(project, pageData.ruleName, regFileContent);
                    UIJob job = new ResourceSelectionJob(project, file);
                    job.schedule();
                    // Waits for the UI job to finish before the work is counted; this runs in the
                    // forked thread, so the UI thread stays free.
                    job.join();
                    monitor.worked(1);
                } catch (Exception e) {
                    // Wraps every failure so that ProgressMonitorDialog.run rethrows it to
                    // createNewRule.
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            }
        };
        return op;

    }

    /**
     * Creates the setting for the rule
     * 
     * @param td
     *            the type descriptor
     * @param ruleName
     *            the name of the rule
     * @return the setting for the new rule
     */
    public static Settings createRuleSetting(TypeDescriptor td, String ruleName) {
        // Default settings per kind. For example, an ARRAY with 2 dimensions gets occurrences of
        // {1, 1}, a MAP gets size 0, and every reference slot shares one stub with an empty name.
        TypeDescriptor.Kind kind = td.kind();
        RuleType ruleType = RuleType.get(kind);
        RuleOrConstant ruleOrConstant = new RuleOrConstant(RuleOrConstant.RuleDataType.REFERENCE, new ReferenceSettingsStub(""));
        switch (kind) {
        case TIME:
            return new EventCreationTimeSettings(ruleName);
        case BYTES:
            return new FixedSettings<String>(ruleType, ruleName, "");
        case ARRAY:
            // The cast holds because this branch is only reached for the ARRAY kind.
            ArrayDescriptor ad = (ArrayDescriptor) td;
            int count = ad.getDimensions();
            XString[] occurrences = new XString[count];
            for (int i = 0; i < count; i++) {
                occurrences[i] = (XString) XString.valueOf(1);
            }
            return new SimpleArraySettings(ruleName, ruleOrConstant, occurrences, td);
        case MAP:
            return new SimpleMapSettings(ruleName, ruleOrConstant, ruleOrConstant, XString.valueOf(0), td);
        case ANY:

            // An ANY rule starts out holding the serialized name of the string type descriptor.
            InternalTypeDescriptor stringTypeDescriptor = (InternalTypeDescriptor) EventTypesHelper.getTypeFactory().getTypeDescriptorFactory()
                    .string();
            return new FixedAnyStubSettings(ruleName, stringTypeDescriptor.getSerializedTypeName(), ruleOrConstant);
        case EVENTTYPE:
            return new FixedEventSettings(ruleName, new HashMap<String, Settings>(), td);
        default:
            // The fallback works like RuleDefinitionSubPage.createRuleSetting, storing the simple
            // type's default value as a string.
            return new FixedSettings<String>(ruleType, ruleName, String.valueOf(SimpleDataType.get(kind).getDefaultValue()));
        }

    }

    /**
     * Method has no use for this dialog. Only needed for compilation, because of
     * the inheritance hierarchy.
     * 
     * @see com.zallador.events.generator.ui.wizard.AbstractWizard#performFinish()
     */
    @Override
    public boolean performFinish() {
        // This dialog never finishes as a wizard, so false is returned.
        return false;
    }
}
