package com.zallador.events.generator.configuration.model.validation;

import com.zallador.events.generator.configuration.model.Settings;

/**
 * Subclasses supply the lookups. getSettings picks between them by resolver type.
 */
public abstract class RuleResolver {

    public enum ResolverType {
        UNKNOWN,
        RULE,
        RATE,
    }
	/**
	 * Gets the {@link Settings} from the rule resolver which is configured with the given name. If the rule name is not set, {@code null} will be returned.
	 * @param ruleName The name of the rule to resolve.
	 * @return The {@link Settings} for the given name or {@code null}.
	 */
	public Settings getSettings(String ruleName, ResolverType resolverType) {
        // A null type is treated as UNKNOWN, which tries both lookups.
        if(resolverType==null) {
            resolverType = ResolverType.UNKNOWN;
        }
		// A null or empty name returns null without calling either lookup.
		if(ruleName != null && !ruleName.isEmpty()) {
			switch (resolverType) {
                case RATE:
                    return getRateSettings(ruleName);
                case RULE:
                    return getRuleSettings(ruleName);
                default:
                    // Rules are tried before rates, so when a rule and a rate share a name,
                    // UNKNOWN resolves to the rule.
                    final Settings settings = getRuleSettings(ruleName);
                    return settings != null ? settings : getRateSettings(ruleName);
            }
		}
		return null;
	}

    public abstract Settings getRuleSettings(String ruleName);

    public abstract Settings getRateSettings(String rateName);
}
