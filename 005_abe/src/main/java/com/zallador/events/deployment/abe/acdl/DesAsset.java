package com.zallador.events.deployment.abe.acdl;

import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.util.List;

/**
 * Generic representation of an UM asset to be used in ACDL file.
 * 
 */
public interface DesAsset {
    /**
     * Provides AcdlAsset's name.
     * 
     * @return name.
     */
    String getName();

    /**
     * Provides AcdlAsset's name used in UI.
     * 
     * @return displayName.
     */
    String getDisplayName();

    /**
     * Provides a list of dependencies.
     * 
     * @return dependencies.
     */
    List<AcdlAssetDependency> getDependencies();

    /**
     * Provides a type for the ACDL asset.
     * 
     * @return asset type.
     */
    AcdlConstants.SAGAssetType getType();
}
