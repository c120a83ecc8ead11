package com.zallador.events.generator.ui.editor.map;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.helper.ComboViewerData;
import com.zallador.events.generator.ui.editor.rule.MapPage;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.wizard.RuleDialog;
import com.zallador.events.type.TypeDescriptor;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ComboViewer;

/**
 * 
 * This is an implementation of the abstract class {@link ComboViewerData}. This class especially serves for the map
 * source, the map mapping fields in {@link MapPage}.
 * 
 */
public class MapData extends ComboViewerData {
    /**
     * The empty string stands for "no rule referenced", as in MapRowEditingSupport.
     */
    private static final String NO_ENTRY = "";

    private IProject project;
    private MapRow.MapEventType mapEventType;
    private TypeDescriptor ruleTypeDescriptor;
    private MapPage mapPage;
    private String qftId;

    public MapData(String qftId, IProject project, MapPage mapPage, MapRow.MapEventType mapEventType, TypeDescriptor ruleTypeDescriptor) {
        super();
        this.project = project;
        this.mapEventType = mapEventType;
        this.ruleTypeDescriptor = ruleTypeDescriptor;
        this.mapPage = mapPage;
        this.qftId = qftId;
    }

    @Override
    public String createNewRule(ComboViewer comboViewer) {
        RuleDialog ruleDialog = new RuleDialog();
        // Returns whatever the dialog returns. The combo's shell parents the dialog.
        return ruleDialog.createNewRule(ruleTypeDescriptor, comboViewer.getControl().getShell(), project);
    }

    @Override
    public void setCurrentValue(String newCurrentSelection) {
        mapEventType.setRuleName(newCurrentSelection);
    }

    @Override
    public String getCurrentValue() {
        return mapEventType.getRuleName();
    }

    @Override
    public String[] getSelectionItems() {
        // Requires an InternalTypeDescriptor, or this throws a ClassCastException.
        String expectedTypeName = ((InternalTypeDescriptor) ruleTypeDescriptor).getSerializedTypeName();

        // get the rules for the current map event type
        List<String> selectionList = ResourceUtil.getRuleNamesOfType(project, expectedTypeName);

        //if the map type already has a reference that is not in the list, add the map reference to the list
        String referencedRuleName = mapEventType.getRuleName();
        // Keeps the stored reference selectable even when no matching rule file lists it.
        // getRuleName() must not return null here.
        if (!referencedRuleName.isEmpty() && !selectionList.contains(referencedRuleName)) {
            selectionList.add(referencedRuleName);
        }

        //add a no entry
        if (!selectionList.contains(NO_ENTRY)) {
            selectionList.add(NO_ENTRY);
        }

        //create a create new rule entry
        selectionList.add(getCreateNewRuleString());
        return selectionList.toArray(new String[selectionList.size()]);
    }

    @Override
    public void validateAndCreateSettings() {
        this.mapPage.validateAndCreateMapRuleSettings();
    }

    @Override
    public String getCreateNewRuleString() {
        return Messages.getMessage("DEVDEGM1122"); //$NON-NLS-1$
    }

    @Override
    public String getQftId() {
        return this.qftId;
    }

}
