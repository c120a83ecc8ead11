package com.zallador.events.routing.service.um;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object defining all parameters for configuring the UM connection.
 */
public class UmConfiguration {

    private static final Logger log = LoggerFactory.getLogger(UmConfiguration.class);

    /**
     * Every constructor sets providerUrl. The keystore and truststore fields stay null with the
     * one-argument constructor, and username and password stay null unless the eight-argument one
     * is used. No argument is checked for null.
     */
    private String providerUrl;
    private String keystoreLocation;
    private String keystorePassword;
    private String truststorePassword;
    private String truststoreLocation;
    private String keyAlias;
    private String username;
    private String password;

    /**
     * Constructs a new UmConfiguration.
     * 
     * @param providerUrl
     *            the provider URL
     */
    public UmConfiguration(final String providerUrl) {

        if (log.isDebugEnabled()) {
            log.debug("[start] UmConfiguration constructor: {}", providerUrl);
        }

        this.providerUrl = providerUrl;

        if (log.isDebugEnabled()) {
            log.debug("[end] UmConfiguration constructor");
        }

    }

    /**
     * Constructs a new UmConfiguration with credentials.
     * 
     * @param providerUrl
     *            the provider URL
     * @param keystoreLocation
     *            the client keystore location
     * @param keystorePassword
     *            the client keystore password
     * @param keyAlias
     *            the client keystore key alias
     * @param truststoreLocation
     *            the client truststore location
     * @param truststorePassword
     *            the client truststore password
     * @param username
     *            username to be used for authentication
     * @param password
     *            password to be used for authentication
     */
    public UmConfiguration(final String providerUrl, final String keystoreLocation,
            final String keystorePassword, final String keyAlias, final String truststoreLocation,
            final String truststorePassword, final String username, final String password) {

        // Delegates to the six-argument constructor, which delegates to the one-argument one, so
        // the "[end]" debug line is logged before any credential field is assigned.
        this(providerUrl, keystoreLocation, keystorePassword, keyAlias, truststoreLocation,
                truststorePassword);

        this.username = username;
        this.password = password;
    }

    /**
     * Constructs a new UmConfiguration.
     * 
     * @param providerUrl
     *            the provider URL
     * @param keystoreLocation
     *            the client keystore location
     * @param keystorePassword
     *            the client keystore password
     * @param keyAlias
     *            the client keystore key alias
     * @param truststoreLocation
     *            the client truststore location
     * @param truststorePassword
     *            the client truststore password
     */
    public UmConfiguration(final String providerUrl, final String keystoreLocation,
            final String keystorePassword, final String keyAlias, final String truststoreLocation,
            final String truststorePassword) {

        this(providerUrl);

        // Note the argument order: keystore password before key alias, and truststore location
        // before its password. All are Strings, so swapped arguments still compile.
        this.keystoreLocation = keystoreLocation;
        this.keystorePassword = keystorePassword;
        this.keyAlias = keyAlias;
        this.truststoreLocation = truststoreLocation;
        this.truststorePassword = truststorePassword;
    }

    /**
     * Returns the provider URL.
     * 
     * @return the provider URL
     */
    public String getProviderUrl() {
        return providerUrl;
    }

    /**
     * Returns the client keystore location.
     * 
     * @return the client keystore location
     */
    public String getKeystorePath() {
        // Returns the value passed as keystoreLocation.
        return keystoreLocation;
    }

    /**
     * Returns the client keystore password.
     * 
     * @return the client keystore password
     */
    public String getKeystorePassword() {
        return keystorePassword;
    }

    /**
     * Returns the client keystore key alias.
     * 
     * @return the client keystore key alias
     */
    public String getKeyAlias() {
        return keyAlias;
    }

    /**
     * Returns the client truststore password.
     * 
     * @return the client truststore password
     */
    public String getTruststorePassword() {
        return truststorePassword;
    }

    /**
     * Returns the client truststore location.
     * 
     * @return the client truststore location
     */
    public String getTruststorePath() {
        // Returns the value passed as truststoreLocation.
        return truststoreLocation;
    }

    /**
     * Returns the username to be used for authentication.
     * 
     * @return the username to be used for authentication
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns the password to be used for authentication.
     * 
     * @return the password to be used for authentication
     */
    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Only the provider URL is included, so passwords and other credential fields never appear
        // when this object is logged.
        return "UmConfiguration [providerUrl=" + providerUrl + "]";
    }
}
