/*
 * JAXB-bound name and value pair with field access. The name is an XML attribute and the value is
 * the element's text content. Equality and the hash both use the two fields and allow nulls, so
 * properties with the same name but different values are not equal.
 */
package com.zallador.events.routing.configuration.messagingsettings;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An extended property of a messaging provider: a name and its value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedProperties")
public class ExtendedProperties {

    @XmlAttribute(name = "name")
    protected String name;

    @XmlValue
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof ExtendedProperties)) {
            return false;
        }
        ExtendedProperties other = (ExtendedProperties) obj;
        return Objects.equals(name, other.name) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
