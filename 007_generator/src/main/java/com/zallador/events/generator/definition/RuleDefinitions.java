/*
 * Maps each scalar rule type, plus ANY and RATE, to a type descriptor taken once from the given
 * factory at construction.
 */
package com.zallador.events.generator.definition;

import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeDescriptorFactory;

import java.util.HashMap;
import java.util.Map;

public final class RuleDefinitions {
    private Map<RuleType, TypeDescriptor> typeDescriptorMap;

    public RuleDefinitions(TypeDescriptorFactory tdf) {
        typeDescriptorMap = new HashMap<>();
        typeDescriptorMap.put(RuleType.ANY, tdf.any());
        typeDescriptorMap.put(RuleType.INT32, tdf.int32());
        typeDescriptorMap.put(RuleType.INT64, tdf.int64());
        typeDescriptorMap.put(RuleType.STRING, tdf.string());
        typeDescriptorMap.put(RuleType.FLOAT32, tdf.float32());
        typeDescriptorMap.put(RuleType.FLOAT64, tdf.float64());
        typeDescriptorMap.put(RuleType.BOOLEAN, tdf.bool());
        typeDescriptorMap.put(RuleType.BYTES, tdf.bytes());
        typeDescriptorMap.put(RuleType.TIME, tdf.time());
        // RATE has no kind of its own in RuleType, but it is described here by the same float64
        // descriptor.
        typeDescriptorMap.put(RuleType.RATE, tdf.float64());
    }

    /**
     * Returns null for EVENT, ARRAY, MAP and UNKNOWN, which are never registered.
     */
    public TypeDescriptor getTypeDescriptor(RuleType ruleType) {
        return typeDescriptorMap.get(ruleType);
    }


}
