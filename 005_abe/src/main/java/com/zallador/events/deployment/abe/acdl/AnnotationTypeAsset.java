package com.zallador.events.deployment.abe.acdl;

import com.zallador.events.deployment.abe.util.Constants;
import com.zallador.events.deployment.abe.util.NameHelper;
import com.zallador.events.type.annotation.AnnotationType;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.util.Collections;
import java.util.List;

/**
 * Represents an annotation type for the ACDL.
 * 
 */
public class AnnotationTypeAsset implements DesAsset {

    /** Wrapped annotation type.*/
    private AnnotationType annotationType;

    /**
     * Constructs a new AnnotationTypeAsset from a given AnnotationType.
     * 
     * @param type
     *            Annotation type to be converted to ACDL one.
     */
    public AnnotationTypeAsset(final AnnotationType type) {
        this.annotationType = type;
    }

    /*
     * (non-Javadoc) Overrides: getName in interface DesAsset
     */
    public String getName() {
        return NameHelper.getAnnotationTypeAssetName(this.annotationType);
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
        return Collections.emptyList();
    }

    /*
     * (non-Javadoc) Overrides: getType in interface DesAsset
     */
    public AcdlConstants.SAGAssetType getType() {
        return Constants.SAG_ASSET_TYPE_DES_ANNOTATION_TYPE;
    }
}
