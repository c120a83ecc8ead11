package com.zallador.events.generator.configuration.model.helper;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.type.TypeDescriptor;

/**
 * Helping methods for Settings Instances
 *
 */
public final class SettingsHelper {
	
	private SettingsHelper() {
		
	}

	/**
	 * Checks whether the serialized or rule type provided not of UNKNOWN type
	 * @param settings
	 * @param expectedType
	 * @return returns true if the type provided type is not unknown type, else false
	 */
	public static boolean hasType(Settings settings,String expectedType) {
		// A missing type descriptor always yields false, before the expected name is examined.
		boolean  hastype = false;
		// The descriptor must be an InternalTypeDescriptor or null; any other implementation makes
		// the cast throw.
		InternalTypeDescriptor typeDescriptor =(InternalTypeDescriptor)settings.getTypeDescriptor();
		if(typeDescriptor == null) {
			return hastype;
		}
		// A match on either the serialized type name or the rule type name counts, so callers may
		// pass either form.
		hastype = (!typeDescriptor.kind().equals(TypeDescriptor.Kind.UNKNOWN)) && 
				(	expectedType.equals(typeDescriptor.getSerializedTypeName()) ||
						expectedType.equals(settings.getType().getRuleTypeName()) );
		return hastype;
	}
	
	/**
	 * Prefers the descriptor's serialized name and falls back to the rule type name only when no
	 * descriptor is set.
	 */
	public static String getTypeName(Settings settings) {
		InternalTypeDescriptor typeDescriptor =(InternalTypeDescriptor)settings.getTypeDescriptor();
		return typeDescriptor!=null? typeDescriptor.getSerializedTypeName() : settings.getType().getRuleTypeName() ;
	}
}
