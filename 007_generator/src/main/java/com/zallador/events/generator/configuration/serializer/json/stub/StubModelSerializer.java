/*
 * Loads an EventGeneratorConfiguration from the files a ResourceProvider lists, and derives a
 * runtime model from a loaded one. The stub deserializer is built on the first deserialize call
 * from the provider and type factory given at construction, then reused. getRuntimeModel walks the
 * given model with a visitor seeded with that model's rate and rule maps. It then returns what the
 * visitor built.
 */
package com.zallador.events.generator.configuration.serializer.json.stub;

import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.export.UiModelBuildingVisitor;
import com.zallador.events.generator.configuration.model.visitor.ModelHierarchyWalker;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeFactory;

import java.util.Map;

/**
 * Load EventGeneratorConfiguration from files.
 */
public class StubModelSerializer {

	private EventTypeProvider eventTypeProvider;
	private TypeFactory typeFactory;
	private EventGeneratorConfigurationStubDeserializer eventGeneratorConfigurationSerializer;

	public StubModelSerializer(EventTypeProvider eventTypeProvider, TypeFactory typeFactory) {
		this.eventTypeProvider = eventTypeProvider;
		this.typeFactory = typeFactory;
	}

	public EventGeneratorConfiguration deserialize(final ResourceProvider resourceProvider) {
		// Lazy creation means one deserializer serves every later deserialize call on this
		// instance.
		if (eventGeneratorConfigurationSerializer == null) {
			eventGeneratorConfigurationSerializer = new EventGeneratorConfigurationStubDeserializer(
					eventTypeProvider, typeFactory);
		}
		return eventGeneratorConfigurationSerializer.fromJson(resourceProvider);
	}

	public EventGeneratorConfiguration getRuntimeModel(EventGeneratorConfiguration uiModel) {
		// Retrieve rates and rules configuration from this model.
		Map<String, Settings> rates = uiModel.getEventRatesConfiguration();
		Map<String, Settings> rules = uiModel.getRulesConfiguration();

		// Get a runtime model.
		UiModelBuildingVisitor visitor = new UiModelBuildingVisitor(rates, rules);
		ModelHierarchyWalker walker = new ModelHierarchyWalker(visitor);
		// The visitor's result is read only after this walk has visited the whole model.
		walker.traverse(uiModel);

		// Return result as a runtime model.
		EventGeneratorConfiguration runtimeModel = visitor.getRuntimeModel();
		return runtimeModel;
	}
}
