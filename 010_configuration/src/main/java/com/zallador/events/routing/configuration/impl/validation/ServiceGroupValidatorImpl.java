/*
 * Validates service-group changes (create, update, delete) and the event types assigned across
 * groups against the persisted event-routing configuration, before those changes are saved. Each
 * public method reads the persisted configuration and service-type map from the inherited erConfig
 * provider, then calls a private method that does the work. Create and update both end in
 * commonChecks, a fixed sequence of checks that report errors through throwCVE and collect
 * warnings into a returned list. One check in that sequence also changes the In-Process entry's
 * usage on the group passed in. Failures reach callers as EventRoutingConfigurationException.
 */
package com.zallador.events.routing.configuration.impl.validation;

import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.ServiceGroups;
import com.zallador.events.routing.configuration.ServiceUsage;
import com.zallador.events.routing.configuration.UseLocalStoreAndForwardQueue;
import com.zallador.events.routing.configuration.impl.ConfigurationPropertiesProvider;
import com.zallador.events.routing.configuration.impl.Messages;
import com.zallador.events.routing.configuration.service.RoutingException;
import com.zallador.events.routing.configuration.service.ServiceType;
import com.zallador.events.routing.configuration.service.Severity;
import com.zallador.events.routing.configuration.service.ValidationMessage;
import com.zallador.events.routing.configuration.validation.BasicValidator;
import com.zallador.events.routing.configuration.validation.ServiceGroupValidator;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceGroupValidatorImpl extends BasicValidator implements ServiceGroupValidator {

    private static final Logger logger = LoggerFactory.getLogger(ServiceGroupValidatorImpl.class);

    public ServiceGroupValidatorImpl(ConfigurationPropertiesProvider erConfig) {
        super(erConfig);
    }

    @Override
    public Collection<ValidationMessage> validateNewServiceGroup(ServiceGroup newServiceGroup) throws EventRoutingConfigurationException {

        try {
            return validateNewServiceGroup(newServiceGroup, erConfig.getPersistedConfiguration(), erConfig.getServiceTypeMap());
        } catch (Exception e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    @Override
    public Collection<ValidationMessage> validateExistingServiceGroup(ServiceGroup oldServiceGroup, ServiceGroup newServiceGroup) throws EventRoutingConfigurationException {

        try {
            return validateExistingServiceGroup(oldServiceGroup, newServiceGroup, erConfig.getPersistedConfiguration(), erConfig.getServiceTypeMap());
        } catch (Exception e) {
            throw new EventRoutingConfigurationException(e);
        }
    }


    @Override
    public Collection<ValidationMessage> validateDeleteServiceGroup(ServiceGroup serviceGroup) throws EventRoutingConfigurationException {
        try {
            validateDeleteServiceGroup(serviceGroup, erConfig.getPersistedConfiguration(), true);
            return Collections.emptyList();
        } catch (Exception e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    @Override
    public Collection<ValidationMessage> validateTypesForAllGroups(ServiceGroup... serviceGroups) throws EventRoutingConfigurationException {
        try {
            Collection<ValidationMessage> msg = Collections.emptyList();
            Set<String> uniqueEventTypes = getEventTypesAssignedToOtherGroups(serviceGroups);
            for (ServiceGroup sg : serviceGroups) {
                for (String eventType : sg.listEventTypes()) {
                    // Set.add returns false when the type is already present, either from another
                    // persisted group or from a group earlier in the arguments.
                    if (!uniqueEventTypes.add(eventType)) {
                        throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0040", eventType));
                    }
                }
            
            }
            // msg is never filled, so success always returns an empty list.
            return msg;
        } catch (PersistedConfigurationException e) {
            throw new EventRoutingConfigurationException(e);
        }
    }

    /**
     * Builds the starting set for the duplicate check: event types of every persisted group except
     * Default and except groups whose names are being revalidated, with names matched
     * case-sensitively.
     */
    private Set<String> getEventTypesAssignedToOtherGroups(ServiceGroup[] serviceGroups) throws PersistedConfigurationException {
        Set<String> exceptNames = new HashSet<String>();
        for (ServiceGroup sg : serviceGroups) {
            exceptNames.add(sg.getName());
        }
     
        Set<String> eventTypes = new HashSet<String>();
        List<ServiceGroup> existingServiceGroups = erConfig.getPersistedConfiguration().getServiceGroups().listServiceGroups();
        for (ServiceGroup existingServiceGroup : existingServiceGroups) {
            // skip the Default service group and skip the groups whose name is in the exceptNames.
            if (!"Default".equals(existingServiceGroup.getName()) &&
                    !exceptNames.contains(existingServiceGroup.getName())) {
                eventTypes.addAll(existingServiceGroup.listEventTypes());
            }
        }
        return eventTypes;
    }

    private Collection<ValidationMessage> commonChecks(ServiceGroup serviceGroup, PersistedConfiguration persistedConfiguration, Map<String, ServiceType> serviceTypeMap) throws PersistedConfigurationException, RoutingException, RepositoryException {
        // The order matters: checkUniqueSourceFlag can switch the In-Process entry to
        // SOURCE_AND_DESTINATION before checkIpService requires exactly that usage. Only
        // checkUniqueSourceFlag adds to the warnings list; the other checks either pass or report
        // through throwCVE.
        Collection<ValidationMessage> warnings = new ArrayList<ValidationMessage>();
        checkDuplicateServiceNames(serviceGroup);
        checkReferencedServicesExist(serviceGroup, persistedConfiguration);
        checkUniqueSourceFlag(serviceGroup, warnings);
        checkValidName(serviceGroup.getName(), logger);
        checkIpService(serviceGroup);
        checkDefaultServiceGroupEventTypes(serviceGroup);
        checkEventTypesInTypeRepo(serviceGroup);
        checkUniqueDestServiceWithUseLocalStoreAndForwardQueueNo(serviceGroup);
        checkSourceAndReliableFlags(serviceGroup, persistedConfiguration, serviceTypeMap);
        return warnings;
    }

    private Collection<ValidationMessage> validateNewServiceGroup(ServiceGroup newGroup, PersistedConfiguration pc, Map<String, ServiceType> serviceTypeMap) throws PersistedConfigurationException, RoutingException, RepositoryException {
        ServiceGroups serviceGroups = pc.getServiceGroups();
        String groupName = newGroup.getName();
        String errorMessage = Messages.getMessage("DEVDERCE0054");
        checkEmptyName(groupName, errorMessage, logger);
        // The quoted names are only text inserted into the error message; what the check compares
        // against is decided inside checkEventRoutingUniqueInstanceName.
        errorMessage = Messages.getMessage("DEVDERCE0051", groupName, "\"In-Process\", \"RuntimeConfiguration\", \"EventTypeAssociations\"");
        checkEventRoutingUniqueInstanceName(pc, groupName, errorMessage, logger);
        List<String> presentGroupNames = serviceGroups.listServiceGroupNames();
        errorMessage = Messages.getMessage("DEVDERCE0042", groupName);
        checkUniqueName(groupName, presentGroupNames, errorMessage, logger);
        return commonChecks(newGroup, pc, serviceTypeMap);
    }

    /**
     * Rejects a group that lists the same service twice, comparing names without regard to case,
     * so "Queue1" and "queue1" count as duplicates. A null service list passes.
     */
    private void checkDuplicateServiceNames(ServiceGroup serviceGroup) throws RoutingException {
        Collection<ServiceEntry> serviceList = serviceGroup.listServices();
        if (serviceList != null) {
            Collection<String> nameSet = new HashSet<String>();
            for (ServiceEntry s : serviceList) {
                String serviceName = s.getServiceName();
                // Lowercasing with Locale.ENGLISH keeps the comparison independent of the JVM
                // default locale, where some locales map letters such as "I" differently.
                boolean added = nameSet.add(serviceName.toLowerCase(Locale.ENGLISH));
                if (!added) {
                    throwCVE(Messages.getMessage("DEVDERCE0057", serviceGroup.getName(), serviceName), logger);
                }
            }
        }
    }

    /**
     * Each service named in the group must match a persisted service name ignoring case;
     * In-Process is accepted without a persisted entry.
     */
    private void checkReferencedServicesExist(ServiceGroup newGroup, PersistedConfiguration persistedConfiguration) throws PersistedConfigurationException, RoutingException {
        Collection<ServiceEntry> serviceList = newGroup.listServices();
        if (serviceList != null) {
            List<String> existingNames = persistedConfiguration.listServiceNames();
            // The labelled continue moves on to the next service as soon as a match is found, so
            // the error below is reached only when no persisted name matched.
            nextService: for (ServiceEntry service : serviceList) {
                String serviceReference = service.getServiceName();
                if ("In-Process".equalsIgnoreCase(serviceReference)) {
                    continue nextService;
                }
                for (String existingName : existingNames) {
                    if (existingName.equalsIgnoreCase(serviceReference)) {
                        continue nextService;
                    }
                }
                throwCVE(Messages.getMessage("DEVDERCE0059", serviceReference), logger);
            }
        }
    }

    /**
     * Allows at most one source service per group and, when needed, changes the In-Process entry
     * to source and destination, adding a warning.
     */
    private void checkUniqueSourceFlag(ServiceGroup newGroup, Collection<ValidationMessage> warnings) throws RoutingException {
        Collection<ServiceEntry> serviceList = newGroup.listServices();
        if (serviceList != null) {
            boolean sourceFound = false;
            ServiceEntry ipService = null;
            for (ServiceEntry service : serviceList) {
                // This match is case-sensitive, while the other In-Process checks in this class
                // ignore case, so an entry spelled differently is not switched here.
                if ("In-Process".equals(service.getServiceName())) {
                    ipService = service;
                }
                if (service.getUsage().isSource()) {
                    // The error fires on the second source found; the first only sets the flag.
                    if (sourceFound) {
                        throwCVE(Messages.getMessage("DEVDERCE0060", newGroup.getName()), logger);
                    }
                    sourceFound = true;
                }
            }
            // switch the In-Process service to source and destination if it is source only,
            // or destination only while no other source is listed
            if (ipService != null &&
                    ipService.getUsage() != ServiceUsage.SOURCE_AND_DESTINATION &&
                    ((ipService.getUsage() == ServiceUsage.SOURCE_ONLY)
                    || (ipService.getUsage() == ServiceUsage.DESTINATION_ONLY && !sourceFound))) {
                // This changes the caller's ServiceEntry object, so the group passed in stays
                // modified after validation returns.
                ipService.setUsage(ServiceUsage.SOURCE_AND_DESTINATION);
                String message = Messages.getMessage("DEVDERCW0061", ipService.getServiceName());
                logger.warn(Messages.getMessage("DEVDERCW0004", message));
                ValidationMessage warning = ValidationMessage.Factory.create(Severity.WARNING, message, "");
                warnings.add(warning);
            }
        }
    }

    /**
     * For each source service other than In-Process, resolves its persisted service-type name,
     * then the ServiceType from the map, and requires that type to be able to act as a source.
     * Destination-only entries are skipped.
     */
    private void checkSourceAndReliableFlags(ServiceGroup serviceGroup, PersistedConfiguration persistedConfiguration, Map<String, ServiceType> serviceTypeMap) throws PersistedConfigurationException, RoutingException {
        Collection<ServiceEntry> serviceList = serviceGroup.listServices();
        String groupName = serviceGroup.getName();
        if (serviceList != null) {
            for (ServiceEntry service : serviceList) {
                String serviceName = service.getServiceName();
                if ("In-Process".equalsIgnoreCase(serviceName)) {
                    continue;
                }
                if (!service.getUsage().isSource()) {
                    continue;
                }
                String serviceTypeName = persistedConfiguration.getServiceTypeName(serviceName);
                if (serviceTypeName == null) {
                    throwCVE(Messages.getMessage("DEVDERCE0062", serviceName, groupName), logger);
                }
                ServiceType serviceType = serviceTypeMap.get(serviceTypeName);
                if (serviceType == null) {
                    throwCVE(Messages.getMessage("DEVDERCE0063", serviceName, groupName), logger);
                    // The continue prevents canActAsSource from being called on a null
                    // ServiceType.
                    continue;
                }
                if (service.getUsage().isSource() && !serviceType.canActAsSource()) {
                    throwCVE(Messages.getMessage("DEVDERCE0064", serviceName, serviceTypeName), logger);
                }
            }
        }
    }

    // the In-Process service must be used as source and destination
    private void checkIpService(ServiceGroup serviceGroup) throws RoutingException {
        Collection<ServiceEntry> services = serviceGroup.listServices();
        if (services != null) {
            for (ServiceEntry service : services) {
                // This test uses isInProcess() rather than the name comparison used by
                // checkUniqueSourceFlag, so it relies on that earlier switch having already run.
                if (service.isInProcess()) {
                    if (ServiceUsage.SOURCE_AND_DESTINATION != service.getUsage()) {
                        throwCVE(Messages.getMessage("DEVDERCE0067", service.getServiceName()), logger);
                    }
                }
            }
        }
    }

    private void checkDefaultServiceGroupEventTypes(ServiceGroup serviceGroup) throws RoutingException {
        // The name comparison is exact; this matches getEventTypesAssignedToOtherGroups, which
        // ignores the Default group when collecting event types.
        if ("Default".equals(serviceGroup.getName())) {
            if (!serviceGroup.listEventTypes().isEmpty()) {
                throwCVE(Messages.getMessage("DEVDERCE0092"), logger);
            }
        }
    }

    private void checkEventTypesInTypeRepo(ServiceGroup serviceGroup) throws RoutingException, RepositoryException {
        // The type repository is queried only when the group lists at least one event type, and
        // membership is an exact, case-sensitive List.contains.
        List<String> typeList = serviceGroup.listEventTypes();
        if (!typeList.isEmpty()) {
            TypeRepository typeRepository = erConfig.getRepositories().getTypeRepository();
            List<String> typesInRepo = typeRepository.getEventTypeNames();
            for (String typeInGroup : typeList) {
                if (!typesInRepo.contains(typeInGroup)) {
                    throwCVE(Messages.getMessage("DEVDERCE0083", typeInGroup), logger);
                }
            }
        }
    }

    private void checkUniqueDestServiceWithUseLocalStoreAndForwardQueueNo(ServiceGroup serviceGroup) throws RoutingException {
        // When the group does not use a local store-and-forward queue, it may have at most one
        // destination service and may not contain In-Process at all. Example: two destination
        // services trigger the error on the second.
        if (serviceGroup.getUseLocalStoreAndForwardQueue().equals(UseLocalStoreAndForwardQueue.NO)) {
            Collection<ServiceEntry> serviceList = serviceGroup.listServices();
            if (serviceList != null) {
                boolean destFound = false;
                for (ServiceEntry service : serviceList) {
                    if (service.getUsage().isDestination()) {
                        if (destFound) {
                            throwCVE(Messages.getMessage("DEVDERCE0043", serviceGroup.getName()), logger);
                        }
                        destFound = true;
                    }
                    if ("In-Process".equals(service.getServiceName())) {
                        throwCVE(Messages.getMessage("DEVDERCE0044"), logger);
                    }
                }
            }
        }
    }

    private Collection<ValidationMessage> validateExistingServiceGroup(ServiceGroup oldServiceGroup, ServiceGroup newServiceGroup, PersistedConfiguration pc, Map<String, ServiceType> serviceTypeMap) throws PersistedConfigurationException, RoutingException, RepositoryException {
        // Renaming an existing group is refused, with the old and new names compared through the
        // inherited nameChanged; otherwise the new version gets the same commonChecks as a created
        // group.
        String newName = newServiceGroup.getName();
        String oldName = oldServiceGroup.getName();
        if (nameChanged(oldName, newName)) {
            throwCVE(Messages.getMessage("DEVDERCE0068"), logger);
        }
        return commonChecks(newServiceGroup, pc, serviceTypeMap);
    }

    private void validateDeleteServiceGroup(ServiceGroup serviceGroup, PersistedConfiguration pc, boolean skipEventTypeCheck) throws PersistedConfigurationException, RoutingException {
        // Deleting the group named exactly Default is always refused; the in-use check runs only
        // when skipEventTypeCheck is false.
        String nameToBeDeleted = serviceGroup.getName();

        if ("Default".equals(serviceGroup.getName())) {
            throwCVE(Messages.getMessage("DEVDERCE0069"), logger);
        }

        if (!skipEventTypeCheck) {
            checkServiceGroupInUse(nameToBeDeleted, pc);
        }
    }

    /**
     * Finds the persisted group whose name matches ignoring case, and refuses deletion while it
     * still has event types assigned.
     */
    private void checkServiceGroupInUse(String nameToBeDeleted, PersistedConfiguration persistedConfiguration) throws PersistedConfigurationException, RoutingException {

        ServiceGroups serviceGroups = persistedConfiguration.getServiceGroups();
        for (String sgName : serviceGroups.listServiceGroupNames()) {
            if (sgName.equalsIgnoreCase(nameToBeDeleted)) {
                ServiceGroup sg = serviceGroups.getServiceGroup(sgName);
                // check whether this group has event types associated with it.
                List<String> listEventTypes = sg.listEventTypes();
                if (!listEventTypes.isEmpty()) {
                    // Only the first assigned event type is named in the message, as an example of
                    // why the group is still in use.
                    String etype = listEventTypes.get(0);
                    throwCVE(Messages.getMessage("DEVDERCE0070", nameToBeDeleted, etype), logger);
                }
            }
        }
    }

}
