/*
 * Describes a keystore by alias, description, file location and password; the password is the only
 * value with a setter.
 */
package com.zallador.events.routing.configuration;

import java.nio.file.Path;

public interface Keystore
{
    public String getAlias ();
    public String getDescription ();
    public Path getLocation ();
    String getPassword ();
    void setPassword (String password);
}
