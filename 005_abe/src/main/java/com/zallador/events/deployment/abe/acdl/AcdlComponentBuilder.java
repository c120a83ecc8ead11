package com.zallador.events.deployment.abe.acdl;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlAssetImplementation;

/**
 * Creates ACDL asset for UM assets.
 * 
 */
public class AcdlComponentBuilder {

    /**
     * Creates an ACDL asset for a given UM asset.
     * 
     * @param asset
     *            UM asset.
     * @return ACDL asset.
     */
    public AcdlAsset buildComponent(final DesAsset asset) {

        final AcdlAsset acdlAsset = new AcdlAsset(asset.getName(), asset.getDisplayName());

        acdlAsset.setType(asset.getType());

        // The implementation type is taken from the asset type, so both always agree; getType() is
        // read twice and must not return null.
        final String type = asset.getType().getImplType();

        acdlAsset.setImplementation(new AcdlAssetImplementation(type));

        // Dependencies are applied in the order the asset lists them, and duplicates are passed on
        // unchanged.
        for (final AcdlAssetDependency dependency : asset.getDependencies()) {
            acdlAsset.applyDependency(dependency);
        }

        return acdlAsset;
    }
}
