/*
 * Holds a fixed list of eight simple data types, each pairing a type descriptor from the shared
 * type factory with a display name from Messages. It offers lookups into that list by display
 * name, by kind or by serialized type name. The list is built once by the static initializer, and
 * the lookups scan it in insertion order, returning the first match or null.
 */
package com.zallador.events.generator.ui.helper;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeDescriptorFactory;

import java.util.ArrayList;
import java.util.List;

public class SimpleDataType {
    private static TypeDescriptorFactory typeFactory = EventTypesHelper.getTypeFactory().getTypeDescriptorFactory();
    /**
     * getSimpleDataTypes returns this same list instance, not a copy.
     */
    private static List<SimpleDataType> simpleDataList = new ArrayList<>();
    private String ruleTypeName;
    private TypeDescriptor td;

    static {
        // Insertion order here is the order getSimpleDataTypes exposes and the order every lookup
        // searches; display names are resolved once, when the class loads.
        simpleDataList.add(new SimpleDataType(typeFactory.string(), Messages.getMessage("DEVDEGM1067")));
        simpleDataList.add(new SimpleDataType(typeFactory.bool(), Messages.getMessage("DEVDEGM1068")));
        simpleDataList.add(new SimpleDataType(typeFactory.bytes(), Messages.getMessage("DEVDEGM1069")));
        simpleDataList.add(new SimpleDataType(typeFactory.time(), Messages.getMessage("DEVDEGM1070")));
        simpleDataList.add(new SimpleDataType(typeFactory.int32(), Messages.getMessage("DEVDEGM1071")));
        simpleDataList.add(new SimpleDataType(typeFactory.int64(), Messages.getMessage("DEVDEGM1072")));
        simpleDataList.add(new SimpleDataType(typeFactory.float32(), Messages.getMessage("DEVDEGM1073")));
        simpleDataList.add(new SimpleDataType(typeFactory.float64(), Messages.getMessage("DEVDEGM1074")));
    }
    
    public SimpleDataType(TypeDescriptor td, String ruleTypeName) {
        this.ruleTypeName = ruleTypeName;
        this.td = td;
    }
    
    public static List<SimpleDataType> getSimpleDataTypes() {
        return simpleDataList;
    }
    
    public String getRuleTypeName() {
        return ruleTypeName;
    }

    public TypeDescriptor.Kind getKind() {
        return td.kind();
    }
    
    public TypeDescriptor getTypeDescriptor() {
        return td;
    }
    
    public Object getDefaultValue() {
        // Reads the default value through the InternalTypeDescriptor view of the descriptor.
        return ((InternalTypeDescriptor)td).getDefaultValue();
    }
    
    public static SimpleDataType get(String simpleDataString) {
        // Matches the display name exactly and case-sensitively; a null argument matches nothing
        // and returns null.
        for (SimpleDataType simpleDataTypes : simpleDataList) {
            if (simpleDataTypes.getRuleTypeName().equals(simpleDataString)) {
                return simpleDataTypes;
            }
        }
        return null;
    }
    
    public static SimpleDataType get(TypeDescriptor.Kind kind) {
        // Returns the first entry whose kind equals the argument, or null for a kind outside the
        // eight listed types.
        for (SimpleDataType simpleDataTypes : simpleDataList) {
            if (simpleDataTypes.getKind().equals(kind)) {
                return simpleDataTypes;
            }
        }
        return null;
    }

    public static SimpleDataType getFromTypeDescriptorString(String typeDescriptorString) {
        for (SimpleDataType simpleDataType : simpleDataList) {
            // Compares each descriptor's serialized type name exactly, unlike get(String), which
            // compares the display name.
            String serializedTypeName = ((InternalTypeDescriptor) simpleDataType.getTypeDescriptor()).getSerializedTypeName();
            if (serializedTypeName.equals(typeDescriptorString)) {
                return simpleDataType;
            }
        }
        return null;
    }
}
