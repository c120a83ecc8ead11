/*
 * Pairs an event type name with a variant key. Instances from of() keep Object identity equality
 * and hashing.
 */
package com.zallador.events.type.repository;

public interface NameVariantKeyPair {
	String getName();
	String getVariantKey();
	
	static NameVariantKeyPair of(final String name, final String variantKey) {
		return new NameVariantKeyPair() {
			@Override
			public String getName() {
				return name;
			}
			
			@Override
			public String getVariantKey() {
				return variantKey;
			}
		};
	}
}
