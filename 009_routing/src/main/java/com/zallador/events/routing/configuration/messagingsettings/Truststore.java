/*
 * JAXB-bound truststore settings with field access. JAXB reads and writes the three fields
 * directly, not through the accessors, and writes them in the order Location, Type, Password.
 */
package com.zallador.events.routing.configuration.messagingsettings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The definition of a truststore: its location, type and password.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Truststore", propOrder = { "location", "type", "password" })
public class Truststore {

    // All three are plain optional strings; an element missing from the XML leaves its field null.
    @XmlElement(name = "Location")
    protected String location;

    @XmlElement(name = "Type")
    protected String type;

    @XmlElement(name = "Password")
    protected String password;

    public String getLocation() {
        return location;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }
}
