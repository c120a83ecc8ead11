/*
 * Validates a license file by reading it from disk and passing its text through a fixed sequence
 * of checks, each of which turns a failure into a LicenseException. The no-argument checkLicense
 * finds the file through system properties, caches success in licenseOk, and schedules a one-shot
 * timer that calls reset after timerInterval so the next call validates again. checkHashCode and
 * the other check methods share the sagLic helper, which also serves as the lock. The trial and
 * 30-day notices are logged at most once between resets, tracked by two flags.
 */
package com.zallador.events.lic.impl;

import com.zallador.common.lic.SagLic;
import com.zallador.common.lic.SagLicException;
import com.zallador.events.lic.LicenseException;
import com.zallador.events.lic.LicenseManager;
import com.zallador.events.lic.messages.impl.Messages;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The license manager implementation.
 * 
 */
public class LicenseManagerImpl implements LicenseManager {
    /**
     * Returns the single instance created eagerly in the static initializer, so every caller
     * shares the same cached state and timer.
     */
    public static LicenseManagerImpl instance() { return instance; }
    
    

    /**
     * The OSGI property key for the installation directory of the product.
     */
    static final String OSGI_INSTALL_DIR = "osgi.install.area";
    /**
     * Component and parameter names used to look up values in the license text through sagLic.
     */
    private static final String PRODUCTCODE_PARAMETER = "ProductCode";
    private static final String PRODUCTVERSION_PARAMETER = "ProductVersion";
    private static final String PRODUCTINFO_COMPONENT = "ProductInfo";
    private static final String SALESINFO_COMPONENT = "SalesInfo";
    private static final String CONTRACT_DETAILS_PARAMETER = "ContractDetails";
    private static final String DEV_COMPONENT = "DigitalEventServices";
    private static final String DEV_PRODUCT_CODE = "DEV";
    private static final String DEV_MAJOR_VERSION = "10";
    /**
     * Matched exactly against the SalesInfo ContractDetails value; any other text counts as a
     * non-trial license.
     */
    private static final String TRIAL_LICENSE = "Software AG Trial License";

    /**
     * Singleton pattern
     */
    private static LicenseManagerImpl instance = new LicenseManagerImpl();

    private static final Logger log = LoggerFactory.getLogger(LicenseManagerImpl.class);

    /**
     * Volatile so that the unlocked first check in checkLicense sees writes made inside the lock
     * and by the timer thread that calls reset.
     */
    private volatile boolean licenseOk = false;
    
    /**
     * Set after the first trial check, so the trial notice is logged once per validation cycle
     * until reset clears it.
     */
    private boolean trialLicenseChecked = false;
    
    private boolean checked30Days = false;

    /**
     * Also the monitor for checkLicense, which keeps more than one thread from validating at once.
     */
    private SagLic sagLic = new SagLic();

    /**
     * Default is 1 day.
     */
    private long timerInterval = 86400000L;

    /**
     * Daemon timer, so a pending re-check does not keep the JVM alive.
     */
    private Timer timer = new Timer(true);
    
    /**
     * Package scope; use {@link #instance()}.
     */
    LicenseManagerImpl() {
    }

    @Override
    public void checkLicense() throws LicenseException {
        // double-checked locking
        if (licenseOk) {
            return;
        }
        
        // Second check under the lock: a thread that waited while another validated returns here
        // instead of repeating the work.
        synchronized (sagLic) {
            if (licenseOk) {
                return;
            }

            Path licensePath = getLicensePath();
            // If validation throws, licenseOk stays false and no timer is scheduled, so every
            // later call tries again.
            validateLicense(licensePath);

            // license is ok, schedule next timer
            licenseOk = true;
            scheduleTimerTask();
        }
    }

    /**
     * Validates the given file on each call, with no caching or lock, and leaves licenseOk
     * untouched; it still sets the once-only logging flags.
     */
    @Override
    public void checkLicense(Path licensePath) throws LicenseException {
        validateLicense(licensePath);
    }

    /**
     * Expiration is checked on the file path before the text is read; the notices run only after
     * every check has passed.
     */
    private void validateLicense(Path licensePath) throws LicenseException {
        checkExpiration(licensePath);

        String licenseString = getLicenseString(licensePath);

        checkHashCode(licenseString);

        checkProductCode(licenseString);

        checkOperatingSystem(licenseString);

        checkMajorVersion(licenseString);
        
        logTrialLicense(licenseString);
        
        log30DayExpiration(licenseString);
    }

    /**
     * Clears the cached result and both logging flags, so the next checkLicense validates again
     * and may log the notices again.
     */
    @Override
    public void reset() {
        licenseOk = false;
        
        // reset logging
        trialLicenseChecked = false;
        checked30Days = false;
    }

    /**
     * Schedule the timer re-check.
     */
    private void scheduleTimerTask() {
        TimerTask task = new TimerTask() {
            public void run() {
                reset();
            }
        };
        // Runs once after timerInterval; checkLicense schedules a new task after each successful
        // validation.
        timer.schedule(task, timerInterval);
    }

    /**
     * Verifies the signature of a license.
     */
    void checkHashCode(String licenseString) throws LicenseException {
        // SagLicException is wrapped via the cause constructor, so the resulting exception has no
        // message id.
        try {
            sagLic.LICcheckSignature(licenseString);
        } catch (SagLicException e) {
            throw new LicenseException(e);
        }
    }

    /**
     * Verifies the product code.
     */
    void checkProductCode(String licenseString) throws LicenseException {
        try {
            String result = sagLic.LICreadParameter(licenseString, DEV_COMPONENT, PRODUCTCODE_PARAMETER);
            if (!DEV_PRODUCT_CODE.equals(result)) {
                // the product code in the license does not match the DEV product code
                throw new LicenseException(Messages.DEV_DELI_E_0002, Messages.getMessage(Messages.DEV_DELI_E_0002));
            }
        } catch (SagLicException e) {
            throw new LicenseException(e);
        }
    }

    /**
     * Verifies major version.
     */
    void checkMajorVersion(String licenseString) throws LicenseException {
        try {
            String version = getMajorVersion(licenseString);
            // Example: a ProductVersion of "10.3.0" becomes "10" and passes; "9.12" becomes "9"
            // and raises E0003 with "10" and "9" as arguments.
            String majorVersion = version.split("\\.")[0];
            if (!DEV_MAJOR_VERSION.equals(majorVersion)) {
                throw new LicenseException(Messages.DEV_DELI_E_0003,
                                           Messages.getMessage(Messages.DEV_DELI_E_0003, DEV_MAJOR_VERSION, majorVersion));
            }
        } catch (SagLicException | IOException e) {
            throw new LicenseException(e);
        }
    }

    /**
     * Returns only the part before the first dot; checkMajorVersion splits the result again, which
     * leaves a value that has no dot unchanged.
     */
    String getMajorVersion(String licenseString) throws SagLicException, IOException, LicenseException {
        String version = sagLic.LICreadParameter(licenseString, DEV_COMPONENT, PRODUCTVERSION_PARAMETER);
        return version.split("\\.")[0];
    }

    /**
     * Checks operating system.
     */
    void checkOperatingSystem(String licenseString) throws LicenseException {
        try {
            sagLic.LICcheckOS(licenseString, PRODUCTINFO_COMPONENT);
        } catch (SagLicException e) {
            throw new LicenseException(e);
        }
    }

    /**
     * Verifies the expiry date.
     * 
     * @throws LicenseException
     */
    void checkExpiration(Path licensePath) throws LicenseException {
        try {
            // Receives the absolute path as a string, not the license text that the later checks
            // use.
            sagLic.LICcheckExpiration(licensePath.toAbsolutePath().toString(), PRODUCTINFO_COMPONENT);
        } catch (SagLicException e) {
            throw new LicenseException(e);
        }
    }

    private String getLicenseString(Path licensePath) throws LicenseException {
        String licenseString;
        try {
            byte[] licenseBytes = Files.readAllBytes(licensePath);
            // Decoded as US-ASCII; bytes outside that range become replacement characters rather
            // than raising an error.
            licenseString = new String(licenseBytes, CHARSET_FOR_LICENSES);
        } catch (IOException e) {
            throw new LicenseException(e);
        }
        return licenseString;
    }

    /**
     * Get the license path. The system property
     * {@value #PROP_LICENSE_LOCATION} takes precedence if provided. If not,
     * the OSGI property {@value #OSGI_INSTALL_DIR} is used.
     */
    Path getLicensePath() throws LicenseException {
        String pathString = System.getProperty(LicenseManager.PROP_LICENSE_LOCATION);
        
        log.debug("License path from system property '{}' is '{}'", LicenseManager.PROP_LICENSE_LOCATION, pathString);

        // check system property
        if (pathString == null) {
            log.debug("License file location from system property '{}' is null", LicenseManager.PROP_LICENSE_LOCATION);
            // fallback to install area
            pathString = System.getProperty(OSGI_INSTALL_DIR);
            log.debug("Trying to calculate license file location from system property '{}' with value '{}'.",
                      OSGI_INSTALL_DIR, pathString);

            if (pathString == null) {
                // we are in trouble
                log.error(Messages.getMessage(Messages.DEV_DELI_E_0009, OSGI_INSTALL_DIR));
                throw new LicenseException(Messages.DEV_DELI_E_0000, Messages.getMessage(Messages.DEV_DELI_E_0000));
            }

            File osgiInstallDir = null;
            try {
                // Any exception from parsing the install area is logged and wrapped, so callers
                // see only LicenseException.
                osgiInstallDir = convertUrlToFile(pathString);
            } catch (Exception e) {
                log.error(Messages.getMessage(Messages.DEV_DELI_E_0010), e);
                throw new LicenseException(e);
            }

            String sagHome = getSecondParentAbsolutePath(osgiInstallDir);

            if (sagHome == null) {
                log.error(Messages.getMessage(Messages.DEV_DELI_E_0011));
                throw new LicenseException(Messages.DEV_DELI_E_0004, Messages.getMessage(Messages.DEV_DELI_E_0004, pathString));
            }

            // Example: an install area of "file:/opt/my dir/a/b" becomes /opt/my dir/a/b; its
            // second parent /opt/my dir is joined with LICENSE_LOCATION.
            pathString = Paths.get(sagHome, LICENSE_LOCATION).toString();
        }

        // An explicitly set property path is used as given and gets the same existence and
        // directory checks.
        Path licensePath = Paths.get(pathString);
        // check license file
        if (!Files.exists(licensePath)) {
            // the specified license file does not exits
            throw new LicenseException(Messages.DEV_DELI_E_0001, Messages.getMessage(Messages.DEV_DELI_E_0001, pathString));
        }

        if (Files.isDirectory(licensePath)) {
            throw new LicenseException(Messages.DEV_DELI_E_0005, Messages.getMessage(Messages.DEV_DELI_E_0005, pathString));
        }

        return licensePath;
    }
    
    private void logTrialLicense(String licenseString) {
        if (!trialLicenseChecked) {
            if (isTrialLicense(licenseString)) {
                log.info(Messages.getMessage("DEVDELII0006"));
            } 
            // Set even when the license is not a trial, so the parameter is read only once per
            // cycle.
            trialLicenseChecked = true;
        }
    }
    
    private void log30DayExpiration(String licenseString) {
        if (!checked30Days) {
            String expiration = willExpireIn30Days(licenseString);
            if (expiration != null) {
                log.warn(Messages.getMessage("DEVDELIW0007", expiration));
            } 
            // Set whether or not a warning was logged, so the expiry check runs once per cycle.
            checked30Days = true;
        }
    }
    
    boolean isTrialLicense(String licenseString) {
        try {
            String cd =  sagLic.LICreadParameter(licenseString, SALESINFO_COMPONENT, CONTRACT_DETAILS_PARAMETER);
            return TRIAL_LICENSE.equals(cd);
        } catch (SagLicException e) {
            log.error(Messages.getMessage(Messages.DEV_DELI_E_0012), e);
            // A failed read is logged and treated as a non-trial license rather than failing
            // validation.
            return false;
        }
    }
    
    String willExpireIn30Days(String licenseString) {
        try {
            // Returns null for unlimited licenses; otherwise it returns the expiration date text
            // when 30 or fewer days remain, 30 included.
            if (sagLic.isExpirationDateUnlimited(licenseString, PRODUCTINFO_COMPONENT)) {
                return null;
            }
            if (sagLic.getDaysUntilExpirationDate(licenseString, PRODUCTINFO_COMPONENT) <= 30) {
                return sagLic.getExpirationDate(licenseString, PRODUCTINFO_COMPONENT).getTime().toString();
            }
            return null;
        } catch (SagLicException e) {
            log.error(Messages.getMessage(Messages.DEV_DELI_E_0013), e);
            // Read errors are logged and reported as no pending expiry, so they never fail
            // validation.
            return null;
        }
    }

    private File convertUrlToFile(String url) throws MalformedURLException, URISyntaxException {
        if (url.startsWith("file")) {
            // url as a file -> URL -> URI -> File
            // spaces are encoded so that the URL can be converted to a URI
            String encoded = url.replace(" ", "%20");
            return new File(new URL(encoded).toURI());
        } else {
            // handle it as a file path
            return new File(url);
        }
    }

    /**
     * Returns null when the directory has fewer than two parents, for example "/a", whose parent
     * "/" has none.
     */
    private String getSecondParentAbsolutePath(File directory) {
        // find the SAG home
        File firstParent = directory.getParentFile();
        if (firstParent == null) {
            return null;
        }
        File secondParent = firstParent.getParentFile();
        if (secondParent == null) {
            return null;
        }
        return secondParent.getAbsolutePath();
    }

    /**
     * Package scope for testing.
     * 
     * @param timerInterval
     *            in milliseconds
     */
    void setTimerInterval(long timerInterval) {
        // Only tasks scheduled after this call use the new interval; one already pending keeps its
        // delay.
        this.timerInterval = timerInterval;
    }

}
