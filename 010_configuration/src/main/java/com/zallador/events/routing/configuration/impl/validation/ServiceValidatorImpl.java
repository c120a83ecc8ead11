/*
 * Validates creating, updating and deleting a service configuration, whose name is taken from the
 * configuration object through its ServiceType. Each public method first runs its name or usage
 * checks, then passes the configuration to ServiceType.validateConfigurationValues and returns
 * that method's messages, rebuilt as new ValidationMessage objects. Deletion is refused while any
 * persisted service group lists the service. Creation requires a non-empty, valid, unique name
 * that is not In-Process in any letter case. Failures reach callers as
 * EventRoutingConfigurationException.
 */
package com.zallador.events.routing.configuration.impl.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.impl.ConfigurationPropertiesProvider;
import com.zallador.events.routing.configuration.impl.Messages;
import com.zallador.events.routing.configuration.service.RoutingException;
import com.zallador.events.routing.configuration.service.ServiceType;
import com.zallador.events.routing.configuration.service.Severity;
import com.zallador.events.routing.configuration.service.ValidationMessage;
import com.zallador.events.routing.configuration.validation.BasicValidator;
import com.zallador.events.routing.configuration.validation.ServiceValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceValidatorImpl extends BasicValidator implements ServiceValidator {

    private static final Logger logger = LoggerFactory.getLogger(ServiceValidatorImpl.class);

    public ServiceValidatorImpl(ConfigurationPropertiesProvider erConfig) {
        super(erConfig);
    }

    @Override
    public Collection<ValidationMessage> validateServiceDeletion(Object configToBeDeleted, ServiceType serviceType, String runtimeComponentId, String instanceId) throws EventRoutingConfigurationException {
        try {
            String serviceName = serviceType.getServiceName(configToBeDeleted);
            checkServiceInUse(serviceName, erConfig.getPersistedConfiguration());

            return validateConfigurationValues(configToBeDeleted, serviceType, runtimeComponentId, instanceId);
        } catch (Exception e) {
            throw new EventRoutingConfigurationException(e);
        }

    }

    /**
     * Scans every persisted group and matches service names ignoring case; the error names the
     * first group found that lists the service.
     */
    private static void checkServiceInUse(String serviceName, PersistedConfiguration persistedConfiguration) throws PersistedConfigurationException, RoutingException {
        for (ServiceGroup sg : persistedConfiguration.getServiceGroups().listServiceGroups()) {
            for (String name : sg.listServiceNames()) {
                if (name.equalsIgnoreCase(serviceName)) {
                    throwCVE(Messages.getMessage("DEVDERCE0048", name, sg.getName()), logger);
                }
            }
        }
    }

    // calls to the service types to validate the configuration values
    // and copies severity, message and details of each result into a new message
    private Collection<ValidationMessage> validateConfigurationValues(Object newConfig, ServiceType serviceType, String runtimeComponentId, String instanceId) throws RoutingException {
        Collection<ValidationMessage> resultMessageList = new ArrayList<ValidationMessage>();
        Collection<ValidationMessage> validateConfigurationValues = serviceType.validateConfigurationValues(newConfig, runtimeComponentId, instanceId, erConfig.getEventRoutingConfiguration());
        for (ValidationMessage validationMessage : validateConfigurationValues) {
            // Severity is matched by constant name, so Enum.valueOf throws
            // IllegalArgumentException if the service type returns a severity name that Severity
            // does not define.
            Severity severity = Severity.valueOf(validationMessage.getSeverity().name());
            resultMessageList.add(ValidationMessage.Factory.create(severity, validationMessage.getMessage(), validationMessage.getDetails()));
        }
        return resultMessageList;
    }

    @Override
    public Collection<ValidationMessage> validateExistingService(Object oldConfig, Object newConfig, ServiceType serviceType, String runtimeComponentId, String instanceId) throws EventRoutingConfigurationException {
        try {
            String oldName = serviceType.getServiceName(oldConfig);
            String newName = serviceType.getServiceName(newConfig);

            // A renamed service is refused; comparison rules come from the inherited nameChanged.
            if (nameChanged(oldName, newName)) {
                throwCVE(Messages.getMessage("DEVDERCE0049"), logger);
            }
            return validateConfigurationValues(newConfig, serviceType, runtimeComponentId, instanceId);
        } catch (RoutingException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    @Override
    public Collection<ValidationMessage> validateNewService(Object configToBeCreated, ServiceType serviceType, String runtimeComponentId, String instanceId) throws EventRoutingConfigurationException {
        // Checks run in order: empty name, reserved instance name, uniqueness among persisted
        // services, name validity, and the In-Process reservation. Only then is the service type
        // asked to validate the configuration values.
        try {
            String serviceName = serviceType.getServiceName(configToBeCreated);

            String errorMessage = Messages.getMessage("DEVDERCE0050");
            checkEmptyName(serviceName, errorMessage, logger);

            errorMessage = Messages.getMessage("DEVDERCE0051", serviceName, "\"In-Process\", \"RuntimeConfiguration\", \"EventTypeAssociations\"");
            PersistedConfiguration pc = erConfig.getPersistedConfiguration();
            checkEventRoutingUniqueInstanceName(pc, serviceName, errorMessage, logger);
            List<String> presentNames = pc.listServiceNames();
            errorMessage = Messages.getMessage("DEVDERCE0052", serviceName);
            checkUniqueName(serviceName, presentNames, errorMessage, logger);
            checkValidName(serviceName, logger);
            checkIpService(serviceName);
            return validateConfigurationValues(configToBeCreated, serviceType, runtimeComponentId, instanceId);
        } catch (Exception e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Rejects any spelling of In-Process regardless of case, since that name refers to the
     * built-in service used by service groups.
     */
    private static void checkIpService(String serviceName) throws RoutingException {
        if ("In-Process".equalsIgnoreCase(serviceName)) {
            throwCVE(Messages.getMessage("DEVDERCE0053", "In-Process"), logger);
        }
    }
}
