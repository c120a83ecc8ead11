// Stand-in for the deployer's ACDL library, written for this project.
package com.webmethods.deployer.common.acdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Asset of an ACDL composite.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "implementation", "dependencies" })
public class AcdlAsset {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String displayName;

    @XmlAttribute
    private AcdlConstants.SAGAssetType type;

    @XmlElement
    private AcdlAssetImplementation implementation;

    @XmlElement(name = "dependency")
    private List<AcdlAssetDependency> dependencies = new ArrayList<>();

    private AcdlAsset() {
    }

    public AcdlAsset(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public void setType(AcdlConstants.SAGAssetType type) {
        this.type = type;
    }

    public void setImplementation(AcdlAssetImplementation implementation) {
        this.implementation = implementation;
    }

    public void applyDependency(AcdlAssetDependency dependency) {
        dependencies.add(dependency);
    }
}
