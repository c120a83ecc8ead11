/*
 * Holds the state shared by every settings node in the generator configuration model: the rule
 * type, a name, the settings kind and an optional type descriptor. Subclasses add their rule
 * parameters and extend equals and hashCode from these base fields. They also override
 * collectSettings to walk their nested rules, so a whole settings tree can be flattened into one
 * map keyed by name.
 */
package com.zallador.events.generator.configuration.model;

import com.zallador.events.generator.configuration.model.visitor.Visitable;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.type.TypeDescriptor;

import java.util.Map;

/**
 * Base class of all rule and rate settings.
 */
public abstract class Settings implements DataRule, Visitable {

	private RuleType ruleType;
	private String name;
	private SettingsType settingsType;
	private TypeDescriptor typeDescriptor;

	public Settings(RuleType ruleType, String name, SettingsType settingsType) {
		// The descriptor starts as null and can be supplied later through setTypeDescriptor.
		this(ruleType, name, settingsType, null);
	}

	public Settings(RuleType ruleType, String name, SettingsType settingsType, TypeDescriptor typeDescriptor) {
		this.ruleType = ruleType;
		this.name = name;
		this.settingsType = settingsType;
		this.typeDescriptor = typeDescriptor;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public RuleType getType() {
		return ruleType;
	}

	public SettingsType getSettingsType() {
		return settingsType;
	}

	public TypeDescriptor getTypeDescriptor() {
		return typeDescriptor;
	}

	public void setTypeDescriptor(TypeDescriptor typeDescriptor) {
		this.typeDescriptor = typeDescriptor;
	}

	/**
	 * Puts these settings into the given map under their name. Settings holding nested rules add
	 * those as well.
	 * 
	 * @param settingsMap
	 *            the map to fill
	 */
	public void collectSettings(Map<String, Settings> settingsMap) {
		// Map.put overwrites, so when several collected settings share a name, only the last one
		// collected stays in the map.
		settingsMap.put(name, this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The type descriptor takes no part in hashCode or equals, so two settings that differ
		// only in their descriptor are equal.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((ruleType == null) ? 0 : ruleType.hashCode());
		result = prime * result + ((settingsType == null) ? 0 : settingsType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class match keeps a subclass that adds fields from comparing equal to a base
		// instance with the same name and types.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Settings other = (Settings) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (ruleType != other.ruleType) {
			return false;
		}
		if (settingsType != other.settingsType) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(name).append(", ").append(ruleType).append(", ").append(settingsType).append('}');
		return sb.toString();
	}
}
