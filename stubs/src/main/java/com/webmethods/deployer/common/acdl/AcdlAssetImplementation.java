// Stand-in for the deployer's ACDL library, written for this project.
package com.webmethods.deployer.common.acdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Implementation of an ACDL asset.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AcdlAssetImplementation {

    @XmlAttribute
    private String type;

    private AcdlAssetImplementation() {
    }

    public AcdlAssetImplementation(String implType) {
        this.type = implType;
    }
}
