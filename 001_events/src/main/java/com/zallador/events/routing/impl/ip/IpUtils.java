package com.zallador.events.routing.impl.ip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that read numeric system properties and fall back to a default when the property
 * is absent or cannot be parsed.
 */
public final class IpUtils {

    private final static Logger log = LoggerFactory.getLogger(IpUtils.class);

    /**
     * The private constructor means the class is never instantiated; all members are static.
     */
    private IpUtils() {

    }

    /**
     * Obtains the {@link Integer} value of a specific system property. If the property has not been configured, or if its value is not a
     * number, the specified default value will be returned.
     * 
     * @param propertyName
     *            the name of the property
     * @param defaultValue
     *            the default value
     * @return the property value
     */
    public static int getIntValueFromSystemProperty(String propertyName, int defaultValue) {
        String propertyValueString = System.getProperty(propertyName);
        int propertyValue;

        try {
            // An absent property yields the default without parsing. Integer.parseInt does not
            // trim, so " 5" or an empty value throws and also yields the default.
            propertyValue = propertyValueString == null ? defaultValue : Integer.parseInt(propertyValueString);
            if (log.isDebugEnabled()) {
                log.debug("Property \"{}\" has been configured with a value of {}.", propertyName, propertyValue);
            }
        } catch (NumberFormatException nfe) {
            propertyValue = defaultValue;
            if (log.isDebugEnabled()) {
                // The message is only built when debug logging is enabled, so the concatenation
                // costs nothing otherwise.
                log.debug("The value of the \"" + propertyName + "\" system property is not a number: \"" + propertyValueString
                        + "\". The default value of " + defaultValue + " will be used.", nfe);
            }
        }

        return propertyValue;
    }

    /**
     * Obtains the {@code float} value of a specific system property. If the property has not been configured, or if its value is not a
     * number, the specified default value will be returned.
     * 
     * @param propertyName
     *            the name of the property
     * @param defaultValue
     *            the default value
     * @return the property value
     */
    public static float getFloatValueFromSystemProperty(String propertyName, float defaultValue) {
        String propertyValueString = System.getProperty(propertyName);
        float propertyValue;

        try {
            // Float.parseFloat trims whitespace and also accepts values such as "NaN", "Infinity"
            // or "2.5f", so these are returned rather than replaced by the default.
            propertyValue = propertyValueString == null ? defaultValue : Float.parseFloat(propertyValueString);
            if (log.isDebugEnabled()) {
                log.debug("Property \"{}\" has been configured with a value of {}.", propertyName, propertyValue);
            }
        } catch (NumberFormatException nfe) {
            propertyValue = defaultValue;
            if (log.isDebugEnabled()) {
                log.debug("The value of the \"" + propertyName + "\" system property is not a number: \"" + propertyValueString
                        + "\". The default value of " + defaultValue + " will be used.", nfe);
            }
        }

        return propertyValue;
    }
}
