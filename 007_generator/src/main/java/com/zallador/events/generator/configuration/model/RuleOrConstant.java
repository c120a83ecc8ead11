/*
 * Pairs a settings object with a flag saying whether it references a named rule or holds an inline
 * constant. The enum tags are the single JSON keys that EventGeneratorHelper reads and writes for
 * this pairing.
 */
package com.zallador.events.generator.configuration.model;

public class RuleOrConstant {
	public static enum RuleDataType {
		/**
		 * The tags reference and constant are the exact keys matched by getRuleObject and written
		 * by toJson.
		 */
		REFERENCE("reference"), CONSTANT("constant");

		private String tag;

		private RuleDataType(String tag) {
			this.tag = tag;
		}

		public String getTag() {
			return tag;
		}
	};

	private RuleDataType ruleDataType;
	private Settings settings;

	public RuleOrConstant(RuleDataType ruleDataType, Settings data) {
		this.ruleDataType = ruleDataType;
		this.settings = data;
	}

	public RuleDataType getRuleDataType() {
		return this.ruleDataType;
	}

	public Settings getSettings() {
		return settings;
	}

	@Override
	public String toString() {
		return "{" + this.ruleDataType + ": " + this.settings + "}";
	}

	@Override
	public int hashCode() {
		// Hashing and equality use both the settings and the kind, so a reference and a constant
		// with equal settings are not equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((settings == null) ? 0 : settings.hashCode());
		result = prime * result + ((ruleDataType == null) ? 0 : ruleDataType.hashCode());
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		RuleOrConstant other = (RuleOrConstant) obj;
		if (settings == null) {
			if (other.settings != null) {
				return false;
			}
		} else if (!settings.equals(other.settings)) {
			return false;
		}
		if (ruleDataType != other.ruleDataType) {
			return false;
		}
		return true;
	}

	/**
	 * Only the settings can change after construction; the kind stays fixed.
	 */
	public void setSettings(Settings settings) {
		this.settings = settings;
	}

}
