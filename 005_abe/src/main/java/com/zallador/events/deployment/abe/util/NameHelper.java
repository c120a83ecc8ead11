package com.zallador.events.deployment.abe.util;

import com.zallador.events.type.EventType;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.info.EventTypeInfo;

/**
 * This class contains the naming convention for all components dealt with in ABE plugin.
 * It contains all naming rules needed so that the artifacts uniquely identified and cross
 * reference each other
 * 
 */
public final class NameHelper {
	
	/** defensive non instantiability */
	private NameHelper() {
	}

	/**
	 * Gets the asset name for an Event Type.
	 * 
	 * @param eventType
	 *            Event type.
	 * @return Event type asset name.
	 */
	public static String getTypeAssetName(final EventType eventType) {
		// E.g. fully qualified name "a.b.C" with variant key "1" gives "a.b.C_1".
		return eventType.getFullyQualifiedName() + "_" + eventType.getVariantKey();
	}

	/**
	 * Gets the asset name for an eventTypeInfo.
	 * 
	 * @param typeInfo
	 *            an EventTypeInfo.
	 * @return eventTypeInfo asset name.
	 */
	public static String getTypeInfoAssetName(final EventTypeInfo typeInfo) {
		// Type info assets use the fully qualified name alone, without a variant key.
		return typeInfo.getFullyQualifiedName();
	}

	/**
	 * Gets the asset name for an Annotation Type.
	 * 
	 * @param annotationType
	 *            Annotation type.
	 * @return Annotation type asset name.
	 */
	public static String getAnnotationTypeAssetName(final AnnotationType annotationType) {
		return annotationType.getName();
	}

	/**
	 * Gets the dependency name for an Event Type.
	 * 
	 * @param eventType
	 *            Event type.
	 * @return Event type dependency name.
	 */
	public static String getTypeDependencyName(final EventType eventType) {
		// The asset type string is prefixed with no separator. The result must match the name the
		// referenced asset is built with, so changing an asset-name rule changes every reference
		// to it.
		return Constants.SAG_ASSET_TYPE_DES_EVENT_TYPE.getType()
				+ getTypeAssetName(eventType);
	}

	/**
	 * Gets the dependency name for an eventTypeInfo.
	 * 
	 * @param typeInfo
	 *            an EventTypeInfo.
	 * @return eventTypeInfo dependency name.
	 */
	public static String getTypeInfoDependencyName(final EventTypeInfo typeInfo) {
		return Constants.SAG_ASSET_TYPE_DES_TYPE_INFO.getType()
				+ getTypeInfoAssetName(typeInfo);
	}

	/**
	 * Gets the dependency name for an Annotation Type.
	 * 
	 * @param annotationType
	 *            Annotation type.
	 * @return Annotation type dependency name.
	 */
	public static String getAnnotationTypeDependencyName(final AnnotationType annotationType) {
		return Constants.SAG_ASSET_TYPE_DES_ANNOTATION_TYPE.getType()
				+ getAnnotationTypeAssetName(annotationType);
	}

}
