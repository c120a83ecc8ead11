/*
 * JAXB-bound keystore settings with field access. Location, Type, Password and Key are written in
 * that order, and each Key element becomes one entry of the key list.
 */
package com.zallador.events.routing.configuration.messagingsettings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The definition of a keystore: its location, type, password and the keys it holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Keystore", propOrder = { "location", "type", "password", "key" })
public class Keystore {

    @XmlElement(name = "Location")
    protected String location;

    @XmlElement(name = "Type")
    protected String type;

    @XmlElement(name = "Password")
    protected String password;

    // Null until getKey creates it or JAXB fills it. Read it only through getKey.
    @XmlElement(name = "Key")
    protected List<Key> key;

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

    /**
     * Gets the live list of the keys.
     */
    public List<Key> getKey() {
        // Lazy creation means callers never get null. There is no setter; keys are added or
        // removed by changing the returned list itself.
        if (key == null) {
            key = new ArrayList<>();
        }
        return this.key;
    }
}
