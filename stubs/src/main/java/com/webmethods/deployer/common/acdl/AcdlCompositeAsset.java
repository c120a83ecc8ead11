// Stand-in for the deployer's ACDL library, written for this project.
package com.webmethods.deployer.common.acdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ACDL composite: a named set of assets with build data.
 */
@XmlRootElement(name = "composite")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "buildData", "assets" })
public class AcdlCompositeAsset {

    /**
     * Key and value of one build datum.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class BuildDatum {
        @XmlAttribute
        private String key;

        @XmlAttribute
        private String value;

        BuildDatum() {
        }

        BuildDatum(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String displayName;

    @XmlAttribute
    private String runtimeVersion;

    @XmlAttribute
    private AcdlConstants.SAGApplicationNs targetNamespace;

    @XmlElementWrapper(name = "buildData")
    @XmlElement(name = "datum")
    private List<BuildDatum> buildData = new ArrayList<>();

    @XmlElement(name = "asset")
    private List<AcdlAsset> assets = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setRuntimeVersion(String runtimeVersion) {
        this.runtimeVersion = runtimeVersion;
    }

    public void setTargetNamespace(AcdlConstants.SAGApplicationNs targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public void applyBuildDatum(String key, String value) {
        buildData.add(new BuildDatum(key, value));
    }

    public void addAsset(AcdlAsset asset) {
        assets.add(asset);
    }
}
