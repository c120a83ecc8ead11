/*
 * Implements LicenseManager by passing each call to the shared LicenseManagerImpl singleton, so
 * this class and direct users of the singleton see the same cached result and timer.
 */
package com.zallador.events.lic.impl;

import com.zallador.events.lic.LicenseException;
import com.zallador.events.lic.LicenseManager;

import java.nio.file.Path;

/**
 * OSGI-packaged license manager.
 * 
 */
public class LicenseManagerOsgiImpl implements LicenseManager {

    /**
     * Taken at class initialization, so every instance of this class uses the same manager.
     */
    private static final LicenseManagerImpl LICENSE_MANAGER = LicenseManagerImpl.instance();

    @Override
    public void checkLicense() throws LicenseException {
        LICENSE_MANAGER.checkLicense();
    }

    @Override
    public void checkLicense(Path licensePath) throws LicenseException {
        LICENSE_MANAGER.checkLicense(licensePath);
    }

    @Override
    public void reset() {
        LICENSE_MANAGER.reset();
    }

}
