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
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * This class describes a row of map entries. Every row consists of one key and one value.
 * 
 */
public class MapRow {
    private static final Logger logger = LoggerFactory.getInstance();

    /**
     * These are the indexes into mapEventTypes and the mapIndex values used by the editing
     * support: 0 is the key column, 1 is the value column.
     */
    public static final int KEYINDEX = 0;
    public static final int VALUEINDEX = 1;

    private Object tableItem;

    /**
     * Holds the key entry, then the value entry. Anything passed to setMapEventTypes needs at
     * least two elements, since callers index by KEYINDEX and VALUEINDEX.
     */
    private MapEventType[] mapEventTypes = new MapEventType[2];

    /**
     * Creates a map entry row, with references to the key and value types.
     * 
     * @param keyType The type of the key.
     * @param keyRuleName The name of the rule to be applied to keys.
     * @param valueType The type of the value.
     * @param valueRuleName The name of the rule to be applied to entry values.
     */
    public MapRow(TypeDescriptor keyType, String keyRuleName, TypeDescriptor valueType, String valueRuleName) {
        // A random UUID gives the row an identity independent of its contents, so rows with equal
        // key and value stay distinct. SelectionMarker keys cell positions by it.
        tableItem = UUID.randomUUID();

        // Create a map entry for the key.
        mapEventTypes[KEYINDEX] = new MapEventType(keyType, ((InternalTypeDescriptor) keyType).getSerializedTypeName(), keyRuleName);

        // Create a map entry for the value.
        mapEventTypes[VALUEINDEX] = new MapEventType(valueType, ((InternalTypeDescriptor) valueType).getSerializedTypeName(), valueRuleName);
    }

    /**
     * This class represents a key or value entry in the map.
     */
    public static class MapEventType {
        private TypeDescriptor typeDescriptor;
        private String typeName;
        private String ruleName;

        /**
         * ruleName is stored as given and may be null. Unlike FieldRow, nothing maps null to an
         * empty string.
         */
        public MapEventType(TypeDescriptor typeDescriptor, String typeName, String ruleName) {
            this.ruleName = ruleName;
            this.typeDescriptor = typeDescriptor;
            this.typeName = typeName;
        }

        public String getRuleName() {
            return this.ruleName;
        }

        public TypeDescriptor getTypeDescriptor() {
            return this.typeDescriptor;
        }

        public String getTypeName() {
            return this.typeName;
        }

        public void setTypeDescriptor(TypeDescriptor typeDescriptor) {
            this.typeDescriptor = typeDescriptor;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public void setRuleName(String ruleName) {
            this.ruleName = ruleName;
        }

    }

    /**
     * Returns the live array, so changes to its entries change this row.
     */
    public MapEventType[] getMapEventTypes() {
        return mapEventTypes;
    }

    public void setMapEventTypes(MapEventType[] mapEventTypes) {
        this.mapEventTypes = mapEventTypes;
    }

    /**
     * Return the underlying UUID which serves for identifying the row/item in the map.
     * 
     * @return The table row item which is represented as UUID.
     */
    public Object getTableItem() {
        return tableItem;
    }

    /**
     * Return a list of rule names associated with a particular type so as to populate the combo box drop down list.
     * Only rules with type descriptors that match the key or value type will be placed in the list.
     * 
     * @param project The current working project.
     * @param mapIndex The key/value index.
     * @return The List of rule names to populate the combo box drop down list.
     */
    public List<String> getRulesOfSameType(IProject project, int mapIndex) {
        RulesConfigurationStubDeserializer rulesConfigurationStubDeserializer = new RulesConfigurationStubDeserializer(EventTypesHelper.getEventTypeProvider(),
                EventTypesHelper.getTypeFactory());

        // Create a new selection list to return as populated with the filtered values.
        List<String> selection = new ArrayList<>();

        // Get all the rules in the specified project.
        List<IFile> files = ResourceUtil.getFiles(project, "Rules", "reg");

        // For every unfiltered rule file.
        for (IFile iFile : files) {
            File file = iFile.getLocation().toFile();
            Settings ruleSettings = null;
            String rulenameFromFilename = null;
            try (FileInputStream fis = new FileInputStream(file)) {
                ruleSettings = rulesConfigurationStubDeserializer.fromJson(fis);

                // Filter the rules by the type descriptor of the key or value.
                if (mapEventTypes[mapIndex].getTypeDescriptor().equals(ruleSettings.getTypeDescriptor())) {
                    selection.add(ruleSettings.getName());
                }
            } catch (Exception ex) {
                // A rule file failed to deserialize, add it with the file name and log
                logger.error(Messages.getMessage("DEVDEGW0085"), ex);
                // A file that fails to load is still offered under its file name without the
                // extension, for example "Speed.reg" becomes "Speed".
                rulenameFromFilename = file.toPath().getFileName().toString();
                rulenameFromFilename = rulenameFromFilename.substring(0, rulenameFromFilename.lastIndexOf(".reg"));
                selection.add(rulenameFromFilename);
            }
        }
        return selection;
    }
}
