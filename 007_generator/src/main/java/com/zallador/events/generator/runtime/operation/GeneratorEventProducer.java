package com.zallador.events.generator.runtime.operation;

import com.zallador.events.generator.EventsGeneratorException;
import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.EventsGeneratorValidationException.ValidationSeverity;
import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.validation.MainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.serializer.json.general.ModelSerializer;
import com.zallador.events.generator.runtime.RuntimeParameters;
import com.zallador.events.generator.runtime.producer.GeneratorEventProducers;
import com.zallador.events.generator.seqfile.TypeProvider;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.nonosgi.FactoryProvider;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

/**
 * This class represents an event producer, which uses the model to produce events. It reads a generator configuration file.
 * 
 */
public class GeneratorEventProducer extends EventProducer {
    /**
     * Creates type of typeFactory, which is provided by services.
     */
    private static final TypeFactory tf = FactoryProvider.getTypeFactory();

    /**
     * Generator configuration read from the configuration file.
     */
    private EventGeneratorConfiguration eventGeneratorConfiguration;

    /**
     * The pending next event for each event type configuration.
     */
    private GeneratorEvent[] events;

    /**
     * Produces the events for each event type configuration of eventGeneratorConfiguration.
     */
    private GeneratorEventProducers eventProducers;
    /**
     * This provider is shared by configuration deserialization and the producers created in
     * init().
     */
    private EventTypeProvider eventTypeProvider;

    /**
     * Reads the generator configuration using the type repository.
     * 
     * @param runtimeParameters
     * @throws Exception
     */
    public GeneratorEventProducer(RuntimeParameters runtimeParameters) throws Exception {
	super();
        Path configPath = runtimeParameters.getGeneratorConfigPath();

        Repositories repositories = RepositoriesFactory.getRepositories();
        eventTypeProvider = new TypeProvider(repositories.getTypeRepository());
        ModelSerializer modelSerializer = new ModelSerializer();
        eventGeneratorConfiguration = modelSerializer.deserialize(configPath, eventTypeProvider, tf);
        // Validation runs at construction, so an invalid configuration fails before the consumer
        // is started.
        validate();
    }

    /**
     * Validates the rules and rates of the configuration and throws the first error found.
     */
    private void validate() {
        ValidationResults results = new ValidationResults();
        MainValidator validator = new MainValidator();
        // Only rules and event rates are passed to the validator here.
        for (Settings settings : eventGeneratorConfiguration.getRulesConfiguration().values())
            validator.validate(results, settings);
        for (Settings settings : eventGeneratorConfiguration.getEventRatesConfiguration().values())
            validator.validate(results, settings);
        // Warnings are ignored. The first ERROR found is thrown, and any others are dropped.
        for (EventsGeneratorValidationException problem : results.getProblems()) {
            if (problem.getValidationSeverity() == ValidationSeverity.ERROR)
                throw new EventsGeneratorException(problem.getMessage());
        }
    }

    @Override
    public void setStartTime(Date start) throws Exception {
        super.setStartTime(start);
        // Every call rebuilds the producers and discards the pending events.
        init();
    }

    /**
     * Creates the producers for all event type configurations, notifies them of the start of the sequence and fetches the
     * first event of each configuration.
     * 
     * @throws Exception
     */
    private void init() throws Exception {
        List<EventTypeConfiguration> configs = eventGeneratorConfiguration.getEventTypeConfigurations();
        int configCount = configs.size();
        // There is one pending slot per configuration, and slot i is always refilled from producer
        // i.
        events = new GeneratorEvent[configCount];

        eventProducers = new GeneratorEventProducers(eventGeneratorConfiguration, eventTypeProvider, tf);

        // Producers learn the start time before their first event is fetched.
        eventProducers.notifyStartOfSequence(getStartTime());

        for (int i = 0; i < configCount; i++) {
            events[i] = (GeneratorEvent) eventProducers.nextEvent(i);
        }
    }

    /**
     * <p>
     * Returns the pending event with the earliest time, or null if there are no event type configurations.
     * </p>
     * <p>
     * The returned event is replaced by the next event of the same configuration.
     * </p>
     * 
     * @see com.zallador.events.generator.runtime.operation.EventProducer#nextEvent()
     */
    public GeneratorEvent nextEvent() throws Exception {
        // With no event type configurations, null is returned at once, which ends the run.
        int index = findNextIndex();
        if (index == -1) {
            return null;
        }
        GeneratorEvent result = events[index];
        // The slot is refilled, so events from all configurations merge in time order.
        events[index] = (GeneratorEvent) eventProducers.nextEvent(index);
        return result;
    }

    /**
     * Finds the pending event with the earliest time.
     * 
     * @return index of that event, -1 if there are no events
     */
    private int findNextIndex() {
        if (events.length == 0) {
            return -1;
        }
        Date minTime = events[0].getTime();
        int minIndex = 0;
        for (int i = 1; i < events.length; i++) {
            // The comparison is strict, so equal times go to the lowest index. For example, times
            // 5, 3, 3 pick index 1.
            if (events[i].getTime().before(minTime)) {
                minIndex = i;
                minTime = events[i].getTime();
            }
        }
        return minIndex;
    }
}
