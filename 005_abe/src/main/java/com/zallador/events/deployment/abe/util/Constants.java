package com.zallador.events.deployment.abe.util;

import com.webmethods.deployer.common.acdl.AcdlConstants;

/**
 * Different constants used throughout ACDL classes.
 * 
 */
public final class Constants {

	/** ZIP file extension. */
	public static final String ZIP_EXTENSION = ".zip";

	/** ACDL file extension. */
	public static final String ACDL_EXTENSION = ".acdl";

	/** Event Type file extension.*/
	public static final String EVENT_TYPE_EXTENSION = ".dx";

	/** Annotation Type file extension.*/
	public static final String ANNOTATION_TYPE_EXTENSION = ".dx";

	/**
	 * Hidden constructor to avoid instance generation.
	 */
	private Constants() {
	}

	/** Application name. */
	public static final AcdlConstants.SAGApplicationNs SAG_APPLICATION_NS_DES = AcdlConstants.SAGApplicationNs.DES;

	/** Event Type asset type. */
	public static final AcdlConstants.SAGAssetType SAG_ASSET_TYPE_DES_EVENT_TYPE = AcdlConstants.SAGAssetType.DES_EVENT_TYPE;

	/** Event Type Info asset type. */
	public static final AcdlConstants.SAGAssetType SAG_ASSET_TYPE_DES_TYPE_INFO = AcdlConstants.SAGAssetType.DES_EVENT_TYPE_INFO;
	
	/** Annotation asset type. */
	public static final AcdlConstants.SAGAssetType SAG_ASSET_TYPE_DES_ANNOTATION_TYPE = AcdlConstants.SAGAssetType.DES_ANNOTATION;

	/** Name for annotations.*/
	public static final String ANNOTATIONS = "annotations";
	
	/** Name for event types.*/
	public static final String EVENTTYPES = "eventtypes";

}
