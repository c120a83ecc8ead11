/*
 * Checks a replacement license by writing its text to a temporary file and passing that path to
 * the shared LicenseManager instance, returning no messages when the check succeeds.
 */
package com.zallador.events.routing.configuration.impl.validation;

import com.zallador.events.lic.LicenseException;
import com.zallador.events.lic.LicenseManager;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.service.ValidationMessage;
import com.zallador.events.routing.configuration.validation.LicenseValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseValidatorImpl implements LicenseValidator {

    Logger logger = LoggerFactory.getLogger(LicenseValidatorImpl.class);

    @Override
    public Collection<ValidationMessage> validateExistingLicense(String oldLicense, String newLicense) throws EventRoutingConfigurationException {
        Path tempLicense = null;
        try{
            // With a null prefix and suffix, the file gets a generated name ending in .tmp in the
            // default temporary directory.
            tempLicense = Files.createTempFile(null, null);
            Files.write(tempLicense, newLicense.getBytes(StandardCharsets.UTF_8));
            LicenseManager.instance().checkLicense(tempLicense);
            return Collections.emptyList();
        } catch(IOException | LicenseException e) {
            logger.error("Exception during license validation", e);
            // Both I/O and license failures are logged and rewrapped, so callers see one exception
            // type.
            throw new EventRoutingConfigurationException(e);
        } finally {
            // The temporary copy is removed whether the check passed or failed; a failed delete is
            // only logged, so it cannot replace the result or the original exception.
            if(tempLicense != null) {
                try {
                    Files.delete(tempLicense);
                } catch (IOException e) {
                    logger.error("Ignored exception during cleanup of license validation", e);
                }
            }
        }
    }

}
