package com.zallador.events.lic;

import com.zallador.events.lic.impl.LicenseManagerImpl;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Interface for license manager
 * 
 */
public interface LicenseManager {

    /**
     * The license must be provided in this charset.
     */
    Charset CHARSET_FOR_LICENSES = StandardCharsets.US_ASCII;
    
    /**
     * A system property with this property defined is used to de-termine the path of the license file.
     */
    String PROP_LICENSE_LOCATION = "com.zallador.events.license.location";
    
    /**
     * The default relative location of the license file if property {@value #PROP_LICENSE_LOCATION} is not set.
     */
    String LICENSE_LOCATION = "common"+ File.separator+ "DigitalEventServices" +File.separator+ "license"+ File.separator+ "license.xml";


    /**
     * Returns the loaded singleton instance of the license manager. Can be re-set on disk changes via {@link #reset()}. 
     * 
     * @return the loaded singleton instance of the license manager
     */
    static LicenseManager instance() {
        // Every call returns the same object, created when LicenseManagerImpl is loaded.
        // Validation state and the reset timer are therefore shared by all callers, including
        // LicenseManagerOsgiImpl. Without the location property, the license file is looked up
        // under the directory two levels above the OSGi install area.
        return LicenseManagerImpl.instance();
    }

    /**
     * Validates the license from the current default location. Validation happens
     * at most once. Call {@link #reset()} to force a re-validation.
     * 
     * @throws LicenseException
     *             is thrown in case of any general license error
     */
    void checkLicense() throws LicenseException;

    /**
     * Validates the license from a custom location.
     * 
     * @param licensePath
     *            the custom path to the license file
     * @throws LicenseException
     *             is thrown in case of any general license error
     */
    void checkLicense(Path licensePath) throws LicenseException;

    /**
     * Forces the license manager to re-validate the license at next
     * {@link #checkLicense()}. Re-validation will automatically start after a
     * configured time span.
     */
    void reset();

}
