/*
 * Holds one field of a rule editor row: its name, its type descriptor, the serialized type name
 * taken from that descriptor, and the name of the rule assigned to it. getRulesOfSameType reads
 * each rule file the project yields through ResourceUtil, deserializes it as rule settings and
 * keeps the names of rules whose type fits the field.
 */
package com.zallador.events.generator.ui.editor.map;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.serializer.json.stub.RulesConfigurationStubDeserializer;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;
import com.zallador.events.type.TypeDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * This class describes the underlying data model
 *
 */
public class FieldRow {
    protected static final Logger logger = LoggerFactory.getInstance();

    private String fieldName;
    private String typeName;
    private String ruleName;
    private TypeDescriptor typeDescriptor;

    public FieldRow(String fieldName, TypeDescriptor typeDescriptor, String ruleName) {
        this.fieldName = fieldName;
        this.typeDescriptor = typeDescriptor;
        // The descriptor must be an InternalTypeDescriptor, otherwise the cast throws; the type
        // name is fixed at construction.
        this.typeName = ((InternalTypeDescriptor) typeDescriptor).getSerializedTypeName();
        this.ruleName = ruleName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public TypeDescriptor getTypeDescriptor() {
        return typeDescriptor;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getRuleName() {
        // A null rule name is reported as an empty string, so callers can use string methods
        // without a null check.
        return (ruleName == null ? "" : ruleName);
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    /**
     * Return a list with all rule names where the type fits to this field.
     * 
     * @param project The project which holds the rule resources.
     * @return The list with rule names.
     */
    public List<String> getRulesOfSameType(IProject project) {
        RulesConfigurationStubDeserializer rulesConfigurationStubDeserializer = new RulesConfigurationStubDeserializer(EventTypesHelper.getEventTypeProvider(),
                EventTypesHelper.getTypeFactory());
        List<String> selection = new ArrayList<>();

        // get all rules of the current project
        List<IFile> files = ResourceUtil.getFiles(project, "Rules", "reg");
        for (IFile iFile : files) {
            File file = iFile.getLocation().toFile();
            Settings ruleSettings = null;
            // Each file gets its own stream, closed by try-with-resources; any failure while
            // reading only logs a warning naming the file and moves on, so one broken rule file
            // does not empty the list.
            try (FileInputStream fis = new FileInputStream(file)) {
                ruleSettings = rulesConfigurationStubDeserializer.fromJson(fis);

                if (ruleSettings != null) {
                    // Array, map and event-type fields match when both serialized type names are
                    // equal; if they differ, the else branch still runs and can admit the rule by
                    // rule type name, which is the only test for other kinds.
                    if (((typeDescriptor.kind() == TypeDescriptor.Kind.ARRAY) || (typeDescriptor.kind() == TypeDescriptor.Kind.MAP) || (typeDescriptor.kind() == TypeDescriptor.Kind.EVENTTYPE))
                            && ((InternalTypeDescriptor) typeDescriptor).getSerializedTypeName().equals(((InternalTypeDescriptor) ruleSettings.getTypeDescriptor()).getSerializedTypeName())) {
                        selection.add(ruleSettings.getName());
                    } else if (typeName.equals(ruleSettings.getType().getRuleTypeName())) {
                        selection.add(ruleSettings.getName());
                    }
                }
            } catch (Exception e) {
                logger.warn(Messages.getMessage("DEVDEGW0085", file.getName()), e);
            }
        }

        return selection;
    }

}
