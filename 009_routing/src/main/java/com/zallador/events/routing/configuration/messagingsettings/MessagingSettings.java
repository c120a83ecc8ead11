package com.zallador.events.routing.configuration.messagingsettings;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * The details of a Messaging Provider.
 * </p>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "messaging" })
@XmlRootElement(name = "MessagingSettings")
public class MessagingSettings {

    // required only shapes the schema. An instance built with the default constructor still has a
    // null messaging, which equals and hashCode both handle.
    @XmlElement(name = "Messaging", required = true)
    protected Messaging messaging;
    
    /**
     * <p>
     * Retrieves the value of the Messaging property
     * </p>
     * 
     * @return this property's value as an object of {@link Messaging }
     */
    @JsonGetter("Messaging")
    public Messaging getMessaging() {
        return messaging;
    }

    /**
     * <p>
     * Sets the value of the Messaging property.
     * </p>
     * 
     * @param value allowed object is {@link Messaging }
     */
    @JsonSetter("Messaging")
    public void setMessaging(Messaging value) {
        this.messaging = value;
    }

    /**
     * <p>
     * A Messaging Provider or a Messaging Connector that adds capabilities to an existing provider.
     * </p>
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * </p>
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}Description" minOccurs="0"/>
     *         &lt;element ref="{}ClientPrefix" minOccurs="0"/>
     *         &lt;element ref="{}ShareClientPrefix" minOccurs="0"/>
     *         &lt;element ref="{}Enabled" minOccurs="0"/>
     *         &lt;element ref="{}Provider"/>
     *         &lt;element ref="{}ExtendedProperties" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *       &lt;attribute name="alias" use="required" type="{http://www.w3.org/2001/XMLSchema}NCName" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @JsonPropertyOrder({ "@alias", "description", "clientPrefix", "shareClientPrefix", "enabled", "provider","extendedProperties" })
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "description", "clientPrefix", "shareClientPrefix", "enabled", "provider", "extendedProperties" })
    public static class Messaging {

        // JAXB binds these fields directly, so every mapped field must also appear in propOrder,
        // or the JAXB context rejects the class. XML element order follows propOrder.
        @XmlElement(name = "Description")
        protected String description;
        @XmlElement(name = "ClientPrefix")
        protected String clientPrefix;
        // Boolean, not boolean: null means the value was never set, so callers must check for null
        // before unboxing.
        @XmlElement(name = "ShareClientPrefix", defaultValue = "false")
        protected Boolean shareClientPrefix;
        // As with ShareClientPrefix, null is possible here, and unboxing null throws
        // NullPointerException.
        @XmlElement(name = "Enabled", defaultValue = "false")
        protected Boolean enabled;
        @XmlElement(name = "Provider", required = true)
        protected Provider provider;
        @XmlElement(name = "ExtendedProperties")
        protected List<ExtendedProperties> extendedProperties;
        // Written as an XML attribute. The "@" in its JSON name marks the same
        // attribute-versus-element distinction.
        @XmlAttribute(name = "alias", required = true)
        protected String alias;

        /**
         * <p>
         * Reads the value of the Description property.
         * </p>
         * 
         * @return possible object is {@link String }
         */
        @JsonGetter("Description")
        public String getDescription() {
            return description;
        }

        /**
         * <p>
         * Sets the value of the Description property.
         * </p>
         * 
         * @param value allowed object is {@link String }
         */
        @JsonSetter("Description")
        public void setDescription(String value) {
            this.description = value;
        }

        /**
         * <p>
         * Reads the value of the ClientPrefix property.
         * </p>
         * 
         * @return possible object is {@link String }
         */
        @JsonGetter("ClientPrefix")
        public String getClientPrefix() {
            return clientPrefix;
        }

        /**
         * <p>
         * Sets the value of the ClientPrefix property.
         * </p>
         * 
         * @param value allowed object is {@link String }
         */
        @JsonSetter("ClientPrefix")
        public void setClientPrefix(String value) {
            this.clientPrefix = value;
        }

        /**
         * <p>
         * Reads the value of the ShareClientPrefix property.
         * </p>
         * 
         * @return possible object is {@link Boolean }
         */
        @JsonGetter("ShareClientPrefix")
        public Boolean isShareClientPrefix() {
            return shareClientPrefix;
        }

        /**
         * <p>
         * Sets the value of the ShareClientPrefix property.
         * </p>
         * 
         * @param value allowed object is {@link Boolean }
         */
        @JsonSetter("ShareClientPrefix")
        public void setShareClientPrefix(Boolean value) {
            this.shareClientPrefix = value;
        }

        /**
         * <p>
         * Reads the value of the Enabled property.
         * </p>
         * 
         * @return possible object is {@link Boolean }
         */
        @JsonGetter("Enabled")
        public Boolean isEnabled() {
            return enabled;
        }

        /**
         * <p>
         * Sets the value of the Enabled property.
         * </p>
         * 
         * @param value allowed object is {@link Boolean }
         */
        @JsonSetter("Enabled")
        public void setEnabled(Boolean value) {
            this.enabled = value;
        }

        /**
         * <p>
         * Reads the value of the provider property.
         * </p>
         * 
         * @return possible object is {@link Provider }
         */
        @JsonGetter("Provider")
        public Provider getProvider() {
            return provider;
        }

        /**
         * <p>
         * Sets the value of the provider property.
         * </p>
         * 
         * @param value allowed object is {@link Provider }
         */
        @JsonSetter("Provider")
        public void setProvider(Provider value) {
            this.provider = value;
        }

        /**
         * <p>
         * Gets the value of the extendedProperties property.
         * </p>
         * 
         * <p>
         * This accessor method returns a reference to the live list. Therefore, any modification you make to the returned list will be present inside the JAXB object. This is why there isn't a
         * <code>set</code> method for the extendedProperties property.
         * </p>
         * 
         * @return List of {@link ExtendedProperties }
         */
        @JsonGetter("ExtendedProperties")
        public List<ExtendedProperties> getExtendedProperties() {
            // The list is created lazily, so this getter never returns null. Callers add to the
            // returned list directly because there is no setter. Until first access the field
            // stays null, and NON_EMPTY on the class keeps an empty list out of JSON output.
            if (extendedProperties == null) {
                extendedProperties = new ArrayList<>();
            }
            return this.extendedProperties;
        }

        /**
         * <p>
         * Reads the value of the alias property.
         * </p>
         * 
         * @return possible object is {@link String }
         */
        @JsonGetter("@alias")
        public String getAlias() {
            return alias;
        }

        /**
         * <p>
         * Sets the value of the alias property.
         * </p>
         * 
         * @param value allowed object is {@link String }
         */
        @JsonSetter("@alias")
        public void setAlias(String value) {
            this.alias = value;
        }

        /**
         * <p>
         * A messaging provider.
         * </p>
         * 
         * <p>
         * The following schema fragment specifies the expected content contained within this class.
         * </p>
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}URL"/>
         *         &lt;element ref="{}MaxRetryAttempts" minOccurs="0"/>
         *         &lt;element ref="{}RetryInterval" minOccurs="0"/>
         *         &lt;element ref="{}ClientGroup" minOccurs="0"/>
         *         &lt;element ref="{}Auth" minOccurs="0"/>
         *         &lt;element ref="{}Encryption" minOccurs="0"/>
         *       &lt;/sequence>
         *       &lt;attribute ref="{}type"/>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @JsonPropertyOrder({ "@type", "url", "maxRetryAttempts", "retryInterval", "clientGroup", "auth", "encryption" })
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "url", "maxRetryAttempts", "retryInterval", "clientGroup", "auth", "encryption" })
        public static class Provider {

            // As in Messaging, any field added here must also be listed in propOrder. The XML
            // output order follows that list.
            @XmlElement(name = "URL", required = true)
            protected String url;
            // BigInteger holds any xs:integer without overflow. Narrowing to int or long is left
            // to the caller and can lose range; for example, intValue() keeps only the low 32
            // bits.
            @XmlElement(name = "MaxRetryAttempts")
            protected BigInteger maxRetryAttempts;
            @XmlElement(name = "RetryInterval")
            protected BigInteger retryInterval;
            @XmlElement(name = "ClientGroup")
            protected String clientGroup;
            @XmlElement(name = "Auth")
            protected Auth auth;
            @XmlElement(name = "Encryption")
            protected Encryption encryption;
            // An attribute, like alias. The JSON name "@type" keeps it apart from the
            // element-backed properties.
            @XmlAttribute(name = "type")
            protected String type;

            /**
             * <p>
             * Reads the value of the URL property.
             * </p>
             * 
             * @return possible object is {@link String }
             */
            @JsonGetter("URL")
            public String getURL() {
                return url;
            }

            /**
             * <p>
             * Sets the value of the URL property.
             * </p>
             * 
             * @param value allowed object is {@link String }
             */
            @JsonSetter("URL")
            public void setURL(String value) {
                this.url = value;
            }

            /**
             * <p>
             * Reads the value of the maxRetryAttempts property.
             * </p>
             * 
             * @return Possible object is {@link BigInteger }
             */
            @JsonGetter("MaxRetryAttempts")
            public BigInteger getMaxRetryAttempts() {
                return maxRetryAttempts;
            }

            /**
             * <p>
             * Sets the value of the maxRetryAttempts property.
             * </p>
             * 
             * @param value allowed object is {@link BigInteger }
             */
            @JsonSetter("MaxRetryAttempts")
            public void setMaxRetryAttempts(BigInteger value) {
                this.maxRetryAttempts = value;
            }

            /**
             * <p>
             * Reads the value of the retryInterval property.
             * </p>
             * 
             * @return Possible object is {@link BigInteger }
             */
            @JsonGetter("RetryInterval")
            public BigInteger getRetryInterval() {
                return retryInterval;
            }

            /**
             * <p>
             * Sets the value of the retryInterval property.
             * </p>
             * 
             * @param value allowed object is {@link BigInteger }
             */
            @JsonSetter("RetryInterval")
            public void setRetryInterval(BigInteger value) {
                this.retryInterval = value;
            }

            /**
             * <p>
             * Reads the value of the clientGroup property.
             * </p>
             * 
             * @return possible object is {@link String }
             */
            @JsonGetter("ClientGroup")
            public String getClientGroup() {
                return clientGroup;
            }

            /**
             * <p>
             * Sets the value of the clientGroup property.
             * </p>
             * 
             * @param value allowed object is {@link String }
             */
            @JsonSetter("ClientGroup")
            public void setClientGroup(String value) {
                this.clientGroup = value;
            }

            /**
             * <p>
             * Reads the value of the auth property.
             * </p>
             * 
             * @return possible object is {@link Auth }
             */
            @JsonGetter("Auth")
            public Auth getAuth() {
                return auth;
            }

            /**
             * <p>
             * Sets the value of the auth property.
             * </p>
             * 
             * @param value allowed object is {@link Auth }
             */
            @JsonSetter("Auth")
            public void setAuth(Auth value) {
                this.auth = value;
            }

            /**
             * <p>
             * Reads the value of the encryption property.
             * </p>
             * 
             * @return possible object is {@link Encryption }
             */
            @JsonGetter("Encryption")
            public Encryption getEncryption() {
                return encryption;
            }

            /**
             * <p>
             * Sets the value of the encryption property.
             * </p>
             * 
             * @param value allowed object is {@link Encryption }
             */
            @JsonSetter("Encryption")
            public void setEncryption(Encryption value) {
                this.encryption = value;
            }

            /**
             * <p>
             * Reads the value of the type property.
             * </p>
             * 
             * @return possible object is {@link String }
             */
            @JsonGetter("@type")
            public String getType() {
                return type;
            }

            /**
             * <p>
             * Sets the value of the type property.
             * </p>
             * 
             * @param value allowed object is {@link String }
             */
            @JsonSetter("@type")
            public void setType(String value) {
                this.type = value;
            }

            /**
             * <p>
             * The credentials to authenticate the Universal Messaging client.
             * </p>
             * 
             * <p>
             * The following schema fragment specifies the expected content contained within this class.
             * </p>
             * 
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;element ref="{}User" minOccurs="0"/>
             *         &lt;element ref="{}Password" minOccurs="0"/>
             *         &lt;element ref="{}KeystoreDefinition" minOccurs="0"/>
             *         &lt;element ref="{}KeystoreAlias" minOccurs="0"/>
             *         &lt;element ref="{}KeyAlias" minOccurs="0"/>
             *       &lt;/sequence>
             *       &lt;attribute ref="{}type"/>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             * 
             * 
             */
            @JsonPropertyOrder({ "@type", "user", "password", "keystoreDefinition", "keystoreAlias", "keyAlias" })
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = { "user", "password", "keystoreDefinition", "keystoreAlias", "keyAlias" })
            public static class Auth {

                @XmlElement(name = "User")
                protected String user;
                // Mapped as a plain String by both XML and JSON. NON_EMPTY leaves it out of JSON
                // only when it is null or empty.
                @XmlElement(name = "Password")
                protected String password;
                @XmlElement(name = "KeystoreDefinition")
                protected Keystore keystoreDefinition;
                @XmlElement(name = "KeystoreAlias")
                protected String keystoreAlias;
                @XmlElement(name = "KeyAlias")
                protected String keyAlias;
                // This is separate from Provider.type, since each level carries its own type
                // attribute.
                @XmlAttribute(name = "type")
                protected String type;

                /**
                 * <p>
                 * Reads the value of the user property.
                 * </p>
                 * 
                 * @return possible object is {@link String }
                 */
                @JsonGetter("User")
                public String getUser() {
                    return user;
                }

                /**
                 * <p>
                 * Sets the value of the user property.
                 * </p>
                 * 
                 * @param value allowed object is {@link String }
                 */
                @JsonSetter("User")
                public void setUser(String value) {
                    this.user = value;
                }

                /**
                 * <p>
                 * Reads the value of the password property.
                 * </p>
                 * 
                 * @return possible object is {@link String }
                 */
                @JsonGetter("Password")
                public String getPassword() {
                    return password;
                }

                /**
                 * <p>
                 * Sets the value of the password property.
                 * </p>
                 * 
                 * @param value allowed object is {@link String }
                 */
                @JsonSetter("Password")
                public void setPassword(String value) {
                    this.password = value;
                }

                /**
                 * <p>
                 * Reads the value of the keystoreDefinition property.
                 * </p>
                 * 
                 * @return possible object is {@link Keystore }
                 */
                @JsonGetter("KeystoreDefinition")
                public Keystore getKeystoreDefinition() {
                    return keystoreDefinition;
                }

                /**
                 * <p>
                 * Sets the value of the keystoreDefinition property.
                 * </p>
                 * 
                 * @param value allowed object is {@link Keystore }
                 */
                @JsonSetter("KeystoreDefinition")
                public void setKeystoreDefinition(Keystore value) {
                    this.keystoreDefinition = value;
                }

                /**
                 * <p>
                 * Reads the value of the type property.
                 * </p>
                 * 
                 * @return possible object is {@link String }
                 */
                @JsonGetter("@type")
                public String getType() {
                    return type;
                }

                /**
                 * <p>
                 * Sets the value of the type property.
                 * </p>
                 * 
                 * @param value allowed object is {@link String }
                 */
                @JsonSetter("@type")
                public void setType(String value) {
                    this.type = value;
                }

                /** @return the keystore alias */
                @JsonGetter("KeystoreAlias")
                public String getKeystoreAlias() {
                    return keystoreAlias;
                }

                /** Sets the keystore alias */
                @JsonSetter("KeystoreAlias")
                public void setKeystoreAlias(String keystoreAlias) {
                    this.keystoreAlias = keystoreAlias;
                }

                /** @return the key alias */
                @JsonGetter("KeyAlias")
                public String getKeyAlias() {
                    return keyAlias;
                }

                /** Sets the key alias */
                @JsonSetter("KeyAlias")
                public void setKeyAlias(String keyAlias) {
                    this.keyAlias = keyAlias;
                }
            }

            /**
             * <p>
             * If set, the Universal Messaging clients will try to encrypt the connection to Universal Messaging.
             * </p>
             * 
             * <p>
             * The following schema fragment specifies the expected content contained within this class.
             * </p>
             * 
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;element ref="{}TruststoreDefinition" minOccurs="0"/>
             *         &lt;element ref="{}TruststoreAlias" minOccurs="0"/>
             *       &lt;/sequence>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             * 
             * 
             */
            @JsonPropertyOrder({ "truststoreDefinition", "truststoreAlias" })
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = { "truststoreDefinition", "truststoreAlias" })
            public static class Encryption {

                @XmlElement(name = "TruststoreDefinition")
                protected Truststore truststoreDefinition;
                @XmlElement(name = "TruststoreAlias")
                protected String truststoreAlias;

                /**
                 * <p>
                 * Reads the value of the truststoreDefinition property.
                 * </p>
                 * 
                 * @return possible object is {@link Truststore }
                 */
                @JsonGetter("TruststoreDefinition")
                public Truststore getTruststoreDefinition() {
                    return truststoreDefinition;
                }

                /**
                 * <p>
                 * Sets the value of the truststoreDefinition property.
                 * </p>
                 * 
                 * @param value allowed object is {@link Truststore }
                 */
                @JsonSetter("TruststoreDefinition")
                public void setTruststoreDefinition(Truststore value) {
                    this.truststoreDefinition = value;
                }

                @JsonGetter("TruststoreAlias")
                public String getTruststoreAlias() {
                    return truststoreAlias;
                }

                @JsonSetter("TruststoreAlias")
                public void setTruststoreAlias(String truststoreAlias) {
                    this.truststoreAlias = truststoreAlias;
                }
            }
        }
    }

    // Compares obj with this object's Messaging field by field. The fields involved are listed at
    // equals.
    private boolean compareMessagingSettings(Messaging obj) {
        Messaging thisMessaging = this.getMessaging();

        if (obj != null && thisMessaging != null) {
            if (!compareObjects(obj.getDescription(), thisMessaging.getDescription())) {
                return false;
            }

            if (!compareObjects(obj.getClientPrefix(), thisMessaging.getClientPrefix())) {
                return false;
            }

            if (!compareObjects(obj.getAlias(), thisMessaging.getAlias())) {
                return false;
            }

            // Calling the getter on both sides creates an empty list wherever none was set. As a
            // result, equals may modify both objects, and a missing list counts the same as an
            // empty one. List equality depends on element order and on each element's own equals.
            if (!obj.getExtendedProperties().equals(thisMessaging.getExtendedProperties())) {
                return false;
            }

            if (!compareProviders(obj, thisMessaging)) {
                return false;
            }

            return true;
        }

        // This line is reached only when at least one side is null, so the result is true just
        // when both are null.
        return obj == thisMessaging;
    }

    private boolean compareProviders(Messaging obj, Messaging thisMessaging) {
        if (obj.getProvider() != null) {
            // Providers match on URL alone. Type, retry settings, client group, auth and
            // encryption are not compared.
            return ((thisMessaging.getProvider() != null) && compareObjects(obj.getProvider().getURL(), thisMessaging.getProvider().getURL()));

        }

        // A missing provider matches only another missing provider.
        return thisMessaging.getProvider() == null;
    }

    // Null-safe string equality: two nulls match, while null and a value do not.
    private boolean compareObjects(String obj1, String obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    // Only fields that equals also compares go into the hash, so equal objects always get equal
    // hashes. Extended properties are left out, so changes to that live list never change the
    // hash.
    @Override
    public int hashCode() {
        StringBuilder result = new StringBuilder();

        if (this.messaging != null) {
            // Fields are read directly rather than through getters, so no empty list is created
            // here. A null field appends as the text "null": alias "a", no description and prefix
            // "p" give "anullp". Different values can produce the same joined text, and hashCode
            // allows that collision.
            result.append(this.messaging.alias).append(this.messaging.description).append(this.messaging.clientPrefix);

            if (this.messaging.provider != null) {
                result.append(this.messaging.provider.url);
            }
        }

        // String.hashCode depends only on the text, so the same settings hash to the same value on
        // every run.
        return result.toString().hashCode();
    }

    // Two settings are equal when both hold no Messaging, or when their Messaging values match on
    // description, client prefix, alias, extended properties and provider URL. ShareClientPrefix,
    // Enabled and every other provider field play no part in equality.
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        // obj is accepted only when its class is this class or a subclass of it. Any other type
        // returns false here.
        if (!this.getClass().isAssignableFrom(obj.getClass())) {
            return false;
        }

        // The cast cannot fail once the class check above has passed.
        MessagingSettings other = (MessagingSettings) obj;
        return compareMessagingSettings(other.getMessaging());
    }
}
