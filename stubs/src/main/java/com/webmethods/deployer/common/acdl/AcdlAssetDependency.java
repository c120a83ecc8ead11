// Stand-in for the deployer's ACDL library, written for this project.
package com.webmethods.deployer.common.acdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Dependency of an ACDL asset on another asset.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AcdlAssetDependency {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private AcdlConstants.SAGApplicationNs namespace;

    private AcdlAssetDependency() {
    }

    public AcdlAssetDependency(String name, AcdlConstants.SAGApplicationNs namespace) {
        this.name = name;
        this.namespace = namespace;
    }
}
