package com.zallador.events.generator.runtime.operation;

import com.zallador.events.generator.runtime.RuntimeParameters;
import com.zallador.events.generator.seqfile.SequenceFileDeserializer;
import com.zallador.events.generator.seqfile.TypeProvider;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.nonosgi.FactoryProvider;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.nio.file.Path;
import java.util.Date;

/**
 * This implementation is used to produce events out of a file that holds serialized events. The file can be read several
 * times, and the event times are shifted relative to the start time of the producer.
 */
public class FileReaderProducer extends EventProducer {
    /**
     * Use this TypeFactory provided by Services for getTypeFactory.
     */
    private static final TypeFactory tf = FactoryProvider.getTypeFactory();

    /**
     * Remaining number of additional iterations through the file.
     */
    private long iterations;
    /**
     * Reads (deserializes) the event file.
     */
    private SequenceFileDeserializer fileDeserializer;
    /**
     * Time stamp of the first event read from the file.
     */
    private Date baseTimeFromFile;
    /**
     * Start time of the current iteration, the offset for every event to get times adapted accordingly.
     */
    private Date currentStartTime;
    /**
     * Adapted time of the last produced event.
     */
    private Date lastAdaptedTime;

    /**
     * Opens the sequence file and sets up the number of iterations.
     * 
     * @param runtimeParameters
     * @throws Exception
     */
    public FileReaderProducer(RuntimeParameters runtimeParameters) throws Exception {
        TypeRepository typeRepo = RepositoriesFactory.getRepositories().getTypeRepository();
        Path sequenceFileInputPath = runtimeParameters.getSequenceFileInputPath();
        fileDeserializer = new SequenceFileDeserializer(sequenceFileInputPath, new TypeProvider(typeRepo), tf);
        iterations = runtimeParameters.getIterations();
        // Zero means unlimited repetition.
        if (iterations == 0) {
            iterations = Long.MAX_VALUE;
        }
        // one iteration is always processed in nextEvent()
        iterations--;
    }

    @Override
    public void terminate() throws Exception {
        fileDeserializer.close();
        super.terminate();
    }

    @Override
    public void setStartTime(Date start) throws Exception {
        super.setStartTime(start);
        currentStartTime = getStartTime();
    }

    /**
     * <p>
     * Reads the next event from the file. At the end of the file, the file is read again while iterations remain, continuing
     * from the time of the last produced event.
     * </p>
     * <p>
     * The event time is shifted by the difference between the current start time and the time of the first event in the file.
     * </p>
     * 
     * @see com.zallador.events.generator.runtime.operation.EventProducer#nextEvent()
     */
    public GeneratorEvent nextEvent() throws Exception {
        GeneratorEvent nextEvent = fileDeserializer.getNextEvent();
        // For an empty file, the reset read also yields null, and null is returned, which ends
        // production.
        if (nextEvent == null && iterations > 0) {
            iterations--;
            fileDeserializer.reset();
            nextEvent = fileDeserializer.getNextEvent();
            
            // restart counting
            currentStartTime = lastAdaptedTime;
        }
        
        if (nextEvent != null) {
            // The base comes only from the first event of the first pass.
            if(baseTimeFromFile == null) {
                // this is the first time we call this method
                baseTimeFromFile = nextEvent.getTime();
            }
        	// setStartTime() must come first or currentStartTime is null. For example, with start
        	// S, base 5000 and an event at 7500, the adapted time is S+2500.
        	lastAdaptedTime = new Date(currentStartTime.getTime() - baseTimeFromFile.getTime() + nextEvent.getTime().getTime());
            nextEvent = new GeneratorEvent(nextEvent.getDesEvent(), lastAdaptedTime);
        }
        return nextEvent;
    }

}
