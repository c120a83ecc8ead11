package com.zallador.events.deployment.abe.acdl;

import com.zallador.events.deployment.abe.util.Constants;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.util.Collections;
import java.util.List;

/**
 * Represents an event type info for the ACDL.
 * 
 */
public class EventTypeInfoAsset implements DesAsset {
	/** Asset name.*/
    private String name;

    /** Asset content.*/
	private String content;

    /**
     * Constructs a new EventTypeInfoAsset from a given name and content.
     * 
     * @param typeName
     *            Asset name.
     * @param eventTypeInfo
     *            Asset content.
     */
    public EventTypeInfoAsset(final String typeName, final String eventTypeInfo) {
        // Neither value is checked; the name serves as both name and display name, and the content
        // is only returned by getContent.
        this.name = typeName;
        this.content = eventTypeInfo;
    }

    /*
     * (non-Javadoc) Overrides: getName in interface DesAsset
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns asset content.
     * 
     * @return Event Type Info content.
     */
    public String getContent() {
        return this.content;
    }

    /*
     * (non-Javadoc) Overrides: getDisplayName in interface DesAsset
     */
    public String getDisplayName() {
        return getName();
    }

    /*
     * (non-Javadoc) Overrides: getDependencies in interface DesAsset
     */
    public List<AcdlAssetDependency> getDependencies() {
        // A type info is a leaf that event type assets refer to; the returned list is immutable,
        // so callers cannot add to it.
        return Collections.emptyList();
    }

    /*
     * (non-Javadoc) Overrides: getType in interface DesAsset
     */
    public AcdlConstants.SAGAssetType getType() {
        return Constants.SAG_ASSET_TYPE_DES_TYPE_INFO;
    }
}
