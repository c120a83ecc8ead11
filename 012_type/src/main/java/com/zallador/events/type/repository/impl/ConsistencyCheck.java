package com.zallador.events.type.repository.impl;

import com.zallador.events.api.impl.EventTypeReferenceImpl;
import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.RepositoryInconsistentException;
import com.zallador.events.type.repository.messages.impl.Messages;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to check the consistency of event types in the repository,
 * in particular if there are unambiguous field definitions for each event type.
 */
public class ConsistencyCheck {

    private Logger log = LoggerFactory.getLogger(ConsistencyCheck.class);
    private TypeRepositoryImpl typeRepo;

    /**
     * Constructor of the class <code>ConsistencyCheck</code>.
     * 
     * @param typeRepo
     *            The type repository instance.
     */
    public ConsistencyCheck(TypeRepositoryImpl typeRepo) {
        this.typeRepo = typeRepo;
    }

    /**
     * Store additional event type information, e.g. about the path used to
     * access the event type. This object is used only within the checking
     * process; it is discarded after checking has been finished.
     */
    private static class EventTypeAdditionalInfo {
        /**
         * This shared empty array is the parent stack for types that were not reached through a
         * field path.
         */
        private static final ParentInfo[] defaultParentEventTypes = new ParentInfo[0];

        EventType eventType = null;

        ParentInfo[] parentStack = defaultParentEventTypes;

        /**
         * Constructor
         * 
         * @param eventType
         *            the event type the additional information is stored for
         * @param parentStack
         *            the eventTypes used as elements in the path to the field
         *            based on which the input event type was found
         */
        public EventTypeAdditionalInfo(EventType eventType, Deque<ParentInfo> parentStack) {
            // Deque.push puts the newest parent first in iteration, so the array is filled from
            // the end. Pushing A then B gives [A, B], with the outermost parent at index 0.
            this(eventType);
            // copy the stack in reverse order so that the outermost parent comes first
            ParentInfo[] array = new ParentInfo[parentStack.size()];

            Iterator<ParentInfo> iterator = parentStack.iterator();
            for (int index = parentStack.size() - 1; index >= 0; index--) {
                array[index] = iterator.next();                
            }
            this.parentStack = array;
        }

        /**
         * Constructor
         * 
         * @param eventType
         *            the event type the additional information is stored for; must not be null
         */
        public EventTypeAdditionalInfo(EventType eventType) {
            if (null == eventType) {
                throw new IllegalArgumentException("parameter eventType must be valid (not null)"); 
            }

            this.eventType = eventType;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (ParentInfo parentInfo : parentStack) {
                // The comparison is by identity: a parent entry that is this very instance is
                // skipped so it is not printed twice.
                if (parentInfo.eventType != this.eventType) {
                    sb.append(parentInfo).append("->");
                }
            }
            sb.append(eventType.getFullyQualifiedName());
            return sb.toString();
        }

    }

    /**
     * Check consistency related to the subset of the event types provided as input
     * 
     * @param eventTypes
     *            If empty then nothing is checked. If not, then only those event
     *            types in the list and all it related event types (referred by
     *            the list ones) are checked
     * @throws RepositoryException
     *             RepositoryInconsistentException - if two or more event types
     *             using the same name to definition fields of different type are
     *             found exception is thrown
     */
    public void checkRepoConsistency(EventType... eventTypes) throws RepositoryException {
        log.debug("[start] checkRepoConsistency(eventTypes={})", getNamesListString(eventTypes));

        // Empty input gives an empty map, so nothing is checked.
        Map<String, EventTypeAdditionalInfo> mapOfUsedEventTypes = getMapOfUsedUniqueEventTypes(eventTypes);
        if (mapOfUsedEventTypes.isEmpty()) {
            return;
        }
        List<String> eventTypeNames;
        try {
            // If the names cannot be listed, the check passes without any error.
            eventTypeNames = typeRepo.getEventTypeNames();
        } catch (RepositoryException e) {
            // ignore RepositoryException caused by event type lookup
            return;
        }

        // Iterate through all unique event types and check the path
        for (String eventTypeName : eventTypeNames) {
            EventTypeInfo eventTypeInfo = typeRepo.getEventTypeInfo(eventTypeName);

            if (eventTypeInfo.isUnique()) {

                // prefer the variant from the map of used event types if available, then check
                // the path of each EventId / EventTime annotation
                List<EventType> eventTypeVariants = typeRepo.getEventTypeVariants(eventTypeName, false, false, false);
                for (EventType eventTypeVariant : eventTypeVariants) {
                    // The instance gathered in the map is used in place of the repository variant
                    // when the keys match, so the path is walked on the collected type.
                    EventTypeAdditionalInfo correctEventTypeVariantAI = mapOfUsedEventTypes.get(createEventTypeName(eventTypeVariant));                    
                    if (correctEventTypeVariantAI != null) {
                        eventTypeVariant = correctEventTypeVariantAI.eventType;
                    }
                    for (Annotation ann : eventTypeVariant.getAnnotations()) {
                        // Only EventId and EventTime annotations carry a path to verify; all
                        // others are skipped.
                        if (!("EventId".equals(ann.getAnnotationType().getName()) || "EventTime"
                                .equals(ann.getAnnotationType().getName()))) {
                            continue;
                        }
                        String path;
                        try {
                            // The cast requires the "path" value to be a String. Any other type
                            // fails with ClassCastException, not RepositoryInconsistentException.
                            path = (String) ann.getValue("path");
                        } catch (EventException e) {
                            throw new RepositoryInconsistentException(Messages.getMessage("DEVDRE0039", ann.getAnnotationType()
                                            .getName(), e));
                        }
                        checkEventTypeForPath(eventTypeVariant, ann, path, mapOfUsedEventTypes);
                    }
                }
            }
        }

        log.debug("[end] checkRepoConsistency - no problem found; no exception thrown");
    }

    /**
     * Checks the given event type in regard to the given path.
     * 
     * @param eventTypeVariant
     *            the starting event type
     * @param ann
     *            the annotation (only for message reasons)
     * @param path
     *            the path to check (if no path is found, an exception will be thrown)
     * @param mapOfUsedEventTypes
     *            the map of event types used in the field definition path
     * @throws RepositoryException
     *             if one of the event types used in the path is inconsistent
     *             (during creating the map or while checking the path itself); 
     *             the field cannot be found in the current event type in the path or the field type cannot be found/created. 
     */
    private void checkEventTypeForPath(EventType eventTypeVariant, Annotation ann, String path,
            Map<String, EventTypeAdditionalInfo> mapOfUsedEventTypes) throws RepositoryException {
        log.debug("[start] checkEventTypeForPath(eventTypeVariant={}, ann={}, path={}, mapOfUsedEventTypes)",
                eventTypeVariant, ann, path);
        // The path is a dotted list of field names. For "header.id", "header" is looked up in the
        // starting type and "id" in the header field's event type. A field that is not of event
        // type leaves the current type unchanged, so any following element is looked up in that
        // same type.
        String[] pathElements = path.split("\\.");
        EventType pathEventType = eventTypeVariant;
        for (String fieldName : pathElements) {
            FieldDefinition field = pathEventType.getField(fieldName);
            if (field == null) {
                String message = Messages.getMessage("DEVDRE0040", createPathString(pathElements), 
                		ann.getAnnotationType().getName(), eventTypeVariant.getFullyQualifiedName(), fieldName, 
                		pathEventType.getFullyQualifiedName());
                log.debug("RepositoryInconsistentException: {}", message);
                throw new RepositoryInconsistentException(message, pathEventType.getFullyQualifiedName());

            } else if (field.getType().kind() == TypeDescriptor.Kind.EVENTTYPE) {
                pathEventType = ((EventTypeDescriptor) field.getType()).getEventType();
                // Nested types are resolved through the map, so a collected full type replaces a
                // stub. Any type missing from the map is fetched and added to it.
                pathEventType = getEventType(mapOfUsedEventTypes, pathEventType);
            }
        }
        log.debug("[end] checkEventTypeForPath - no problem found: no exception thrown");
    }

    /**
     * The first entry seen for a key is kept unless it is a stub and the nested entry denotes the
     * same type, in which case the nested one replaces it. Entries under the same key that denote
     * different types are an inconsistency.
     */
    private void mergeNestedEventTypes(Map<String, EventTypeAdditionalInfo> target,
            Map<String, EventTypeAdditionalInfo> nested) throws RepositoryException {
        for (Map.Entry<String, EventTypeAdditionalInfo> entry : nested.entrySet()) {
            EventTypeAdditionalInfo existingAI = target.get(entry.getKey());
            EventTypeAdditionalInfo nestedAI = entry.getValue();
            if (existingAI == null) {
                target.put(entry.getKey(), nestedAI);
            } else if (!areEventTypesEqual(nestedAI.eventType, existingAI.eventType)) {
                String message = Messages.getMessage("DEVDRE0043", nestedAI.eventType, existingAI);
                log.debug("RepositoryInconsistentException: {}", message);
                throw new RepositoryInconsistentException(message);
            } else if (existingAI.eventType instanceof EventTypeReferenceImpl) {
                target.put(entry.getKey(), nestedAI);
            }
        }
    }

    /**
     * This rebuilds the dotted path for messages, e.g. [a, b] becomes "a.b".
     */
    private String createPathString(String[] pathElements) {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (String elem : pathElements) {
            sb.append(elem);
            if (index < pathElements.length - 1) {
                sb.append('.');
            }
            index++;
        }
        return sb.toString();
    }

    /**
     * Collects unique event types to be checked from the given event types
     * and those recursively related to them by nested event type fields.
     * (Note: only unique event types need to be checked because
     * inconsistency involves only unique event types)
     * 
     * @param eventTypes
     *            the unique event types from the list and those related to them by
     *            nested event type fields are fetched; if empty, the map is empty
     * 
     * @return the map of unique event types to be checked (with additional information)
     * 
     * @throws RepositoryException
     *             if unique eventType from list is not found in repository;
     *             during creating the map (other event type inconsistency
     *             detected)
     */
    private Map<String, EventTypeAdditionalInfo> getMapOfUsedUniqueEventTypes(EventType... eventTypes)
            throws RepositoryException {
        // The top-level call starts with an empty parent stack, so the given types get no path.
        Deque<ParentInfo> parentStack = new LinkedList<ParentInfo>();

        return getMapOfUsedUniqueEventTypes(parentStack, eventTypes);
    }

    /**
     * Stores a parent event type and the field through which a nested event type is reached
     */
    private static class ParentInfo {

        public EventType eventType;
        public FieldDefinition field;

        /**
         * Without a field, toString prints only the parent's name.
         */
        public ParentInfo(EventType parent) {
            this.eventType = parent;
        }

        public ParentInfo(EventType eventType, FieldDefinition field) {
            this(eventType);
            this.field = field;
        }

        public String toString() {
            return eventType == null ? "<no parent>" : createEventTypeName(eventType)
                    + (field != null ? ":" + field.getName() : "");
        }

    }

    /**
     * Iterates recursively over the event type fields.
     * 
     * @param parentStack
     *            The stack that contains the event types to be used in the path. 
     *            They are added from top of the stack to the bottom. Inserted into
     *            <code>EventTypeAdditionalInfo</code> object.
     * @param eventTypes
     *            See {@link #getMapOfUsedUniqueEventTypes(EventType...)}.
     * 
     * @return the map of unique event types to be checked (with additional information)
     * @throws RepositoryException
     *             see {@link #getMapOfUsedUniqueEventTypes(EventType...)}
     */
    private Map<String, EventTypeAdditionalInfo> getMapOfUsedUniqueEventTypes(Deque<ParentInfo> parentStack,
            EventType... eventTypes) throws RepositoryException {

        log.debug("[start] getMapOfUsedEventTypes(parentStack={}, eventTypes={})",
                parentStack.toArray(new ParentInfo[parentStack.size()]), getNamesListString(eventTypes));

        // Each call builds its own map in discovery order. Recursive results are merged in through
        // mergeNestedEventTypes.
        LinkedHashMap<String, EventTypeAdditionalInfo> localEventTypesMap = new LinkedHashMap<String, EventTypeAdditionalInfo>();
        for (EventType eventType : eventTypes) {

            // Non-unique types are skipped entirely, including their nested fields.
            EventTypeInfo eventTypeInfo = typeRepo.getEventTypeInfo(eventType.getFullyQualifiedName());
            if (eventTypeInfo.isUnique()) {

                String eventTypeName = createEventTypeName(eventType);
                EventTypeAdditionalInfo mainEventTypeAI = localEventTypesMap.get(eventTypeName);
                if (mainEventTypeAI == null) { // eventType not already in list
                    // The constructor copies the current stack, so later push and pop calls do not
                    // alter the stored path.
                    localEventTypesMap.put(eventTypeName, new EventTypeAdditionalInfo(eventType, parentStack));
                } else {

                    EventType mainEventType = mainEventTypeAI.eventType;
                    if (!areEventTypesEqual(eventType, mainEventType)) {
                        String message = Messages.getMessage("DEVDRE0041", eventType
                                        .getFullyQualifiedName(), parentStack, mainEventType.getFullyQualifiedName());
                        log.debug("RepositoryInconsistentException: {}", message);
                        throw new RepositoryInconsistentException(message, eventType.getFullyQualifiedName());
                    }

                    if (mainEventType instanceof EventTypeReferenceImpl) {
                        // same event type, replace the stub
                        localEventTypesMap.put(eventTypeName, new EventTypeAdditionalInfo(eventType, parentStack));
                    }
                }

                // A stub has no fields of its own, so the full type is fetched from the repository
                // before its fields are walked. If the repository returns null, no fields are
                // walked.
                if (eventType instanceof EventTypeReferenceImpl) {
                    String variantKey = null;
                    try {
                        variantKey = eventType.getVariantKey();
                    } catch (Exception e) {
                        // a stub of a unique event type has no variant key; fetch it with variant key null
                        variantKey = null;
                    }
                    eventType = typeRepo.getEventType(eventType.getFullyQualifiedName(), variantKey, false);
                }

                // check event types in the list recursively
                if (eventType != null) {
                    List<FieldDefinition> fields = eventType.getFields();
                    for (FieldDefinition fieldDefinition : fields) {

                        if (fieldDefinition.getType().kind() == TypeDescriptor.Kind.EVENTTYPE) {

                            EventType nestedEventType = ((EventTypeDescriptor) fieldDefinition.getType()).getEventType();
                            String nestedEventTypeName = createEventTypeName(nestedEventType);
                            // Only types already collected in this call's map are seen here.
                            // Anything found in deeper calls arrives later through the merge.
                            EventTypeAdditionalInfo eventTypeAlreadyTakenAI = localEventTypesMap.get(nestedEventTypeName);
                            if (eventTypeAlreadyTakenAI == null) {
                                // The push and pop around the recursive call keep the stack equal
                                // to the field path from the top-level type.
                                parentStack.push(new ParentInfo(eventType, fieldDefinition));
                                // collect the nested event types recursively
                                mergeNestedEventTypes(localEventTypesMap, getMapOfUsedUniqueEventTypes(parentStack, nestedEventType));
                                parentStack.pop();
                            } else {
                                EventType eventTypeAlreadyTaken = eventTypeAlreadyTakenAI.eventType;

                                if (!areEventTypesEqual(nestedEventType, eventTypeAlreadyTaken)) {
                                    String message;
                                    // With a parent on the stack, the message names the immediate
                                    // parent. Otherwise the plain form is used.
                                    if (!parentStack.isEmpty()) {
                                        message = Messages.getMessage("DEVDRE0042", nestedEventType
                                                .getFullyQualifiedName(), parentStack.peek(), eventTypeAlreadyTakenAI);
                                    } else {
                                        message = Messages.getMessage("DEVDRE0043", nestedEventType,
                                                eventTypeAlreadyTakenAI);
                                    }
                                    log.debug("RepositoryInconsistentException: {}", message);
                                    throw new RepositoryInconsistentException(message);                                
                                } else if (eventTypeAlreadyTaken instanceof EventTypeReferenceImpl) {
                                    // same event type, replace the stub
                                    localEventTypesMap.put(nestedEventTypeName,
                                            new EventTypeAdditionalInfo(nestedEventType, parentStack));
                                }
                            }
                        }
                    }
                }
            }
        }

        log.debug("[end] getMapOfUsedEventTypes");
        return localEventTypesMap;
    }

    /**
     * Compares two event types; if at least one of them is a stub, they are compared
     * by uniqueness, name and variant key.
     * 
     * @param eventType
     * @param mainEventType
     * @return <code>true</code> if both denote the same event type
     */
    private boolean areEventTypesEqual(EventType eventType, EventType mainEventType) {
        // Two non-stubs are compared with equals. If either is a stub, they are compared by
        // uniqueness, then name, and then variant key only for non-unique types.
        boolean isFirstStub = eventType instanceof EventTypeReferenceImpl;
        boolean isSecondStub = mainEventType instanceof EventTypeReferenceImpl;

        if (!(isFirstStub || isSecondStub)) {
            return eventType.equals(mainEventType);
        }
        boolean isFirstUnique = isUnique(eventType);
        if (isFirstUnique != isUnique(mainEventType)) {
            return false;
        } else if (!eventType.getFullyQualifiedName().equals(mainEventType.getFullyQualifiedName())) {
            return false;
        } else if (isFirstUnique) {
            return true;
        } else {
            // For a stub, reaching this line means getVariantKey did not throw in isUnique.
            return eventType.getVariantKey().equals(mainEventType.getVariantKey());
        }
    }

    /**
     * A stub counts as unique when getVariantKey throws. Other types answer from their
     * EventTypeInfo.
     */
    private boolean isUnique(EventType eventType) {
        if (eventType instanceof EventTypeReferenceImpl) {
            try {
                eventType.getVariantKey();
            } catch (Exception e) {
                // a stub without variant key refers to a unique event type
                return true;
            }
            return false;
        } else {
            return eventType.getEventTypeInfo().isUnique();
        }
    }
    
    /**
     * This builds the map key. A unique type gives "a.B" and a non-unique one gives "a.B_v1". Any
     * exception, such as one from a stub without a variant key, falls back to the bare name.
     */
    private static String createEventTypeName(EventType nestedEventType) {
        String variantKey = null;
        try {
            variantKey = nestedEventType.getVariantKey();
            // unique event types are keyed by their name only; other variants get the
            // variant key as suffix
            return nestedEventType.getFullyQualifiedName()
                    + (nestedEventType.getEventTypeInfo().isUnique() ? "" : ("_" + variantKey));
        } catch (Exception e) {
            return nestedEventType.getFullyQualifiedName();
        }
    }

    private static String getNamesListString(EventType[] eventTypes) {
        StringBuilder sb = new StringBuilder();
        int counter = 0;
        for (EventType eventType : eventTypes) {
            sb.append('"');
            sb.append(createEventTypeName(eventType));
            sb.append('"');
            counter++;
            if (counter != eventTypes.length) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * See {@link TypeRepository#getEventType(String, String, boolean)}. Handles the case when in event type
     * definitions there are nested event types as stubs. Inconsistencies
     * between nested eventTypes and stubs will not be checked).
     * 
     * @param mapOfUsedEventTypes
     *            the map constructed in the very beginning of the checking
     *            procedure; it contains necessary unique eventTypes and is
     *            appropriate for testing path (unique eventTypes only are
     *            crucial because of ambiguity)
     * @param eventType
     *            an eventType instance corresponding to the field that has
     *            eventType definition type and contains an annotation
     * @return the eventType looked for (if available in map in repository that
     *         is better (more complete, not a stub)) 
     * @throws RepositoryException
     *             see {@link TypeRepository#getEventType(String, String, boolean)} 
     */
    private EventType getEventType(Map<String, EventTypeAdditionalInfo> mapOfUsedEventTypes, EventType eventType) throws RepositoryException {
    	// The map is looked up first. Only on a miss is the repository queried, and the result is
    	// recorded in the map without a parent path.
    	log.debug("[start] getEventType(eventType={}", eventType.getFullyQualifiedName());
        String eventTypeName = createEventTypeName(eventType);
        EventTypeAdditionalInfo usedEventTypeAI = mapOfUsedEventTypes.get(eventTypeName);

        EventType result;
        if (usedEventTypeAI != null) {
        	result = usedEventTypeAI.eventType;
        } else {
            if (eventType.getEventTypeInfo().isUnique()) {
                // For unique types the key is the bare fully qualified name, so it can be passed
                // directly as the lookup name.
                result = typeRepo.getUniqueEventType(eventTypeName, false);
            } else {
                result = typeRepo.getEventType(eventType.getFullyQualifiedName(), eventType.getVariantKey(), false);
            }
            // A null result from the repository makes the EventTypeAdditionalInfo constructor
            // throw IllegalArgumentException.
            mapOfUsedEventTypes.put(eventTypeName, new EventTypeAdditionalInfo(result));
        }
        log.debug("[end] getEventType");
        return result;
    }

}
