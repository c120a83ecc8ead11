/*
 * Holds a keystore's alias, description, location and password and maps them to and from JSON
 * through Jackson annotations. The location is kept as a Path but is written and read as a string.
 */
package com.zallador.events.routing.configuration.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.events.routing.configuration.Keystore;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * NON_EMPTY leaves out properties that are null or empty strings when writing JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class KeystoreImpl implements Keystore {
    private String alias;
    private String description;
    private Path location;
    private String password;

    public KeystoreImpl() {
    }

    /**
     * The name argument is stored as the alias.
     */
    public KeystoreImpl(String name, String description, Path location, String password) {
        this.alias = name;
        this.description = description;
        this.location = location;
        this.password = password;
    }

    @Override
    @JsonGetter("alias")
    public String getAlias() {
        return alias;
    }

    @JsonSetter("alias")
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    @JsonGetter("description")
    public String getDescription() {
        return description;
    }

    @JsonSetter("description")
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    @JsonIgnore
    public Path getLocation() {
        return location;
    }

    @JsonGetter("location")
    public String getLocationString() {
        return location == null ? null : location.toString();
    }

    @JsonSetter("location")
    public void setLocationString(String location) {
        // A null string keeps the location null; any other string goes through Paths.get, which
        // throws InvalidPathException for a string the file system cannot parse.
        this.location = location == null ? null : Paths.get(location);
    }

    @Override
    @JsonGetter("password")
    public String getPassword() {
        return password;
    }

    @Override
    @JsonSetter("password")
    public void setPassword(String password) {
            this.password = password;
    }
}
