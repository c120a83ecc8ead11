/*
 * Validates keystore entries before they are added, replaced or removed in the persisted
 * configuration reached through the inherited erConfig provider. New and replacement keystores
 * share the alias syntax check and commonChecks, which tests the file location and password; only
 * new keystores are also compared with aliases already stored. Deletion is checked by scanning
 * every configured service for a reference to the alias. Problems are passed to the inherited
 * throwCVE with this class's logger, and RoutingException or PersistedConfigurationException is
 * rewrapped as EventRoutingConfigurationException.
 */
package com.zallador.events.routing.configuration.impl.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.Keystore;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.impl.ConfigurationPropertiesProvider;
import com.zallador.events.routing.configuration.impl.Messages;
import com.zallador.events.routing.configuration.service.ConfigObject;
import com.zallador.events.routing.configuration.service.RoutingException;
import com.zallador.events.routing.configuration.service.ServiceType;
import com.zallador.events.routing.configuration.service.ValidationMessage;
import com.zallador.events.routing.configuration.validation.BasicValidator;
import com.zallador.events.routing.configuration.validation.KeystoreValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystoreValidatorImpl extends BasicValidator implements KeystoreValidator {

    private static Logger logger = LoggerFactory.getLogger(KeystoreValidatorImpl.class);

    public KeystoreValidatorImpl(ConfigurationPropertiesProvider erConfig) {
        super(erConfig);
    }

    @Override
    public Collection<ValidationMessage> validateNewKeystore(Keystore newKeystore) throws EventRoutingConfigurationException {
        try{
            String alias = newKeystore.getAlias();
            validateNameSyntax(alias);
            // A stored keystore under the same alias marks the new one as a duplicate; this lookup
            // is the only step that separates creation from replacement.
            if(erConfig.getPersistedConfiguration().getKeystore(alias) != null) {
                throwCVE(Messages.getMessage("DEVDERCE0102", alias), logger);
            }
            return commonChecks(newKeystore);
        } catch(RoutingException | PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    @Override
    public Collection<ValidationMessage> validateExistingKeystore(Keystore oldKeystore, Keystore newKeystore) throws EventRoutingConfigurationException {
        try{
            // Unlike validateNewKeystore, no lookup of stored aliases is made, so an entry being
            // replaced can keep its own alias.
            validateNameSyntax(newKeystore.getAlias());
            return commonChecks(newKeystore);
        } catch(RoutingException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    @Override
    public Collection<ValidationMessage> validateDeleteKeystore(Keystore keystore) throws EventRoutingConfigurationException {
        try{
            PersistedConfiguration persistedConfiguration = erConfig.getPersistedConfiguration();
            Map<String, ServiceType> serviceTypeMap = erConfig.getServiceTypeMap();
            String keystoreAlias = keystore.getAlias();
            // Walks every registered service type, loads each named service as that type's
            // configuration class, and asks the type which config objects it references; a
            // KEYSTORE reference whose id equals the alias blocks deletion and names the service.
            for(ServiceType serviceType : serviceTypeMap.values()) {
                for(String serviceName : persistedConfiguration.listServiceNames(serviceType.getName())) {
                    Object service = persistedConfiguration.getService(serviceName, serviceType.getServiceConfigurationObjectClass());
                    List<ConfigObject> references = serviceType.getReferencedConfigObjects(service);
                    for(ConfigObject co : references) {
                        // The alias comparison uses equals, so it is case-sensitive.
                        if(ConfigObject.Type.KEYSTORE == co.getConfigType() && keystoreAlias.equals(co.getId())) {
                            throwCVE(Messages.getMessage("DEVDERCE0105", keystoreAlias, serviceName), logger);
                        }
                    }
                }
            }
            return Collections.emptyList();
        } catch(PersistedConfigurationException | RoutingException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    private Collection<ValidationMessage> commonChecks(Keystore newKeystore) throws RoutingException {
        Path location = newKeystore.getLocation();
        // A given location must name an existing path that is not a directory; for example, a path
        // pointing at a folder is reported with its absolute form.
        if(location != null && (!Files.exists(location) || Files.isDirectory(location))) {
            throwCVE(Messages.getMessage("DEVDERCE0103", location.toAbsolutePath().toString()), logger);
        }
        String password = newKeystore.getPassword();
        // The password is only required when no location is set: a null location with a null or
        // empty password is reported, while a location with an empty password passes.
        if(location == null && (password == null || password.isEmpty())) {
            throwCVE(Messages.getMessage("DEVDERCE0104"), logger);
        }
        return Collections.emptyList();
    }

    public void validateNameSyntax(String alias) throws EventRoutingConfigurationException {
        try {
            String errorMessage = Messages.getMessage("DEVDERCE0039");
            checkEmptyName(alias, errorMessage, logger);
            // The alias "none" is reserved in any letter case, such as "None" or "NONE"; Locale.US
            // keeps the lowercasing independent of the default locale.
            if ("none".equals(alias.toLowerCase(Locale.US))) {
                throwCVE(Messages.getMessage("DEVDERCE0112", alias), logger);
            }
            checkValidName(alias, logger);
        }
        catch(RoutingException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }
}
