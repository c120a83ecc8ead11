/*
 * Names the value types a generator rule can target, each with the text used in configuration and,
 * for most, the matching type-descriptor kind. Static lookup tables are built when the enum loads.
 * They resolve a rule type from its name, throwing for unknown names, or from a kind, returning
 * null when nothing matches.
 */
package com.zallador.events.generator.definition;

import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.TypeDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

public enum RuleType {
    //@formatter:off
    UNKNOWN("unknown"),

    STRING("string", TypeDescriptor.Kind.STRING),
    INT32("int32", TypeDescriptor.Kind.INT32),
    INT64("int64", TypeDescriptor.Kind.INT64),
    FLOAT32("float32", TypeDescriptor.Kind.FLOAT32),
    FLOAT64("float64", TypeDescriptor.Kind.FLOAT64),
    BOOLEAN("boolean", TypeDescriptor.Kind.BOOLEAN),
    BYTES("bytes", TypeDescriptor.Kind.BYTES),
    TIME("time", TypeDescriptor.Kind.TIME),

    ANY("any", TypeDescriptor.Kind.ANY),
    EVENT("event", TypeDescriptor.Kind.EVENTTYPE),

    ARRAY("array", TypeDescriptor.Kind.ARRAY),
    MAP("map", TypeDescriptor.Kind.MAP),

    /**
     * RATE has a name but no kind, so get(Kind) never returns it.
     */
    RATE("rate"),
    //@formatter:on
    ;

    private String ruleTypeName;
    private TypeDescriptor.Kind kind;

    RuleType(String ruleTypeName, TypeDescriptor.Kind kind) {
        this.ruleTypeName = ruleTypeName;
        this.kind = kind;
    }

    RuleType(String ruleTypeName) {
        this.ruleTypeName = ruleTypeName;
        this.kind = null;
    }

    RuleType() {
    }

    public TypeDescriptor.Kind getKind() {
        return kind;
    }

    public String getRuleTypeName() {
        return ruleTypeName;
    }

    //------------------------------------------------------------------------
    static private Map<String, RuleType> ruleNameMap;
    static private Map<TypeDescriptor.Kind, RuleType> kindMap;

    static {
        ruleNameMap = new LinkedHashMap<>();
        kindMap = new LinkedHashMap<>();
        for (RuleType elem : RuleType.values()) {
            ruleNameMap.put(elem.getRuleTypeName(), elem);
            if (elem.getKind() != null)
                kindMap.put(elem.getKind(), elem);
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Int32" fails with an
     * EventsGeneratorRuntimeException carrying message DEVDEGE0035.
     */
    static public RuleType get(String ruleTypeName) {
        RuleType ruleType = ruleNameMap.get(ruleTypeName);
        if (ruleType == null)
            throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0035", ruleTypeName));
        return ruleType;
    }

    /**
     * Returns null for a null kind or for any kind that no constant carries, rather than throwing.
     */
    static public RuleType get(TypeDescriptor.Kind kind) {
        return kindMap.get(kind);
    }

    //------------------------------------------------------------------------
}
