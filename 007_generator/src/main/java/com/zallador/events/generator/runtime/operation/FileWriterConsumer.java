package com.zallador.events.generator.runtime.operation;

import com.zallador.events.generator.runtime.RuntimeParameters;
import com.zallador.events.generator.seqfile.SequenceFileSerializer;

/**
 * <p>
 * An implementation of EventConsumer, used to write the GeneratorEvent parameter 'event' to an output file.
 * </p>
 * <p>
 * The file will be created at the output path defined by the runtimeParameters.
 * </p>
 * <p>
 * Events can be written until the termination by SequenceFileSerializer.
 * </p>
 * 
 */
public class FileWriterConsumer extends EventConsumer {

    /**
     * Use RuntimeParameters provived through constructor.
     */
    private RuntimeParameters runtimeParameters;

    /**
     * Serializer writing the events to the sequence file.
     */
    private SequenceFileSerializer serializer;

    /**
     * Definition contructor to set up the runtimeParameters
     * 
     * @param runtimeParameters
     */
    public FileWriterConsumer(RuntimeParameters runtimeParameters) {
        super();
        this.runtimeParameters = runtimeParameters;
    }

    /**
     * Creates and opens the SequenceFileSerializer to receive the events.
     * 
     * @see com.zallador.events.generator.runtime.operation.EventConsumer#start()
     */
    public void start() throws Exception {
        // This must run before consume(). Until it does, the serializer is null.
        serializer = new SequenceFileSerializer(runtimeParameters.getSequenceFileOutputPath());
        serializer.open();
    }

    /**
     * Closes the SequenceFileSerializer.
     * @see com.zallador.events.generator.runtime.operation.EventConsumer#terminate()
     */
    public void terminate() throws Exception {
        // GeneratorOperation calls this only after start() succeeded, so the serializer is set by
        // then.
        serializer.close();
    }

    /**
     * GeneratorEvent is serialized to destination
     * @see com.zallador.events.generator.runtime.operation.EventConsumer#consume(com.zallador.events.generator.runtime.operation.GeneratorEvent)
     */
    public void consume(GeneratorEvent event) throws Exception {
        // Events are written as soon as they are consumed. Unlike EmittingEventConsumer, there is
        // no wait for the event time.
        serializer.serialize(event);
    }
}
