package com.zallador.events.deployment.abe.acdl;

import com.zallador.events.api.impl.InternalEventType;
import com.zallador.events.deployment.abe.util.Constants;
import com.zallador.events.deployment.abe.util.NameHelper;
import com.zallador.events.type.EventType;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.annotation.AnnotationType;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an event type for the ACDL.
 * 
 * 
 */
public class EventTypeAsset implements DesAsset {

    /** Wrapped event type.*/ 
	private EventType eventType;

    /**
     * Constructs a new EventType for the ACDL from a given EventType.
     * 
     * @param type
     *            Event type to be converted to ACDL one.
     */
    public EventTypeAsset(final EventType type) {
        this.eventType = type;
    }

    /*
     * (non-Javadoc) Overrides: getName in interface DesAsset
     */
    public String getName() {
        // The variant key is appended so that variants of one fully qualified type get distinct
        // asset names; the display name is the same string.
        return NameHelper.getTypeAssetName(this.eventType);
    }

    /*
     * (non-Javadoc) Overrides: getDisplayName in interface DesAsset
     */
    public String getDisplayName() {
        return getName();
    }

    /*
     * (non-Javadoc) Overrides: getDependencies in interface DesAsset
     */
    public List<AcdlAssetDependency> getDependencies() {
        // Order is type info, event annotations, child event types, then field annotations.
        // Duplicates are kept: an annotation type used by the type and by a field, or by two
        // fields, is added once per use.
        final ArrayList<AcdlAssetDependency> result = new ArrayList<AcdlAssetDependency>();

        // add dependency to event type info of this event type
        result.add(new AcdlAssetDependency(NameHelper.getTypeInfoDependencyName(this.eventType.getEventTypeInfo()),
                Constants.SAG_APPLICATION_NS_DES));

        // add dependencies to annotation types of the event type
        for (final Annotation ann : this.eventType.getAnnotations()) {
            final AnnotationType at = ann.getAnnotationType();
            result.add(new AcdlAssetDependency(NameHelper.getAnnotationTypeDependencyName(at), Constants.SAG_APPLICATION_NS_DES));
        }

        // add dependencies to event types of child event types
        final List<EventType> dependentEventTypes = ((InternalEventType) this.eventType).getChildEventTypes();
        // The cast above requires the wrapped type to be an InternalEventType; any other EventType
        // fails here with ClassCastException.
        for (final EventType eventTypeItem : dependentEventTypes) {
            // Children are referenced by event-type dependency name, so each child must be built
            // as its own event type asset under the matching name.
            result.add(new AcdlAssetDependency(NameHelper.getTypeDependencyName(eventTypeItem), Constants.SAG_APPLICATION_NS_DES));
        }

        // add dependencies to annotation types of fields
        for (final FieldDefinition fd : this.eventType.getFields()) {
            for (final Annotation ann : fd.getAnnotations()) {
                final AnnotationType at = ann.getAnnotationType();
                result.add(new AcdlAssetDependency(NameHelper.getAnnotationTypeDependencyName(at), Constants.SAG_APPLICATION_NS_DES));
            }
        }

        return result;
    }

    /*
     * (non-Javadoc) Overrides: getType in interface DesAsset
     */
    public AcdlConstants.SAGAssetType getType() {
        return Constants.SAG_ASSET_TYPE_DES_EVENT_TYPE;
    }
}
