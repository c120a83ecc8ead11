/*
 * Turns one sequence-file entry, a two-element JSON array holding a time string and an event
 * object, into a GeneratorEvent. The event object is decoded by a DesEventDeserializer built from
 * the given type provider and type factory.
 */
package com.zallador.events.generator.seqfile;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.Event;
import com.zallador.events.generator.runtime.operation.GeneratorEvent;
import com.zallador.events.json.api.impl.DateConverter;
import com.zallador.events.json.api.impl.DesEventDeserializer;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeFactory;

import java.util.Date;

public final class GeneratorEventDeserializer
{

    private DesEventDeserializer desDeserializer;

    public GeneratorEventDeserializer(EventTypeProvider typeProvider, TypeFactory tf)
    {
        desDeserializer = new DesEventDeserializer(typeProvider, tf);
    }

    public GeneratorEvent deserialize(ArrayNode generatorEventNode) throws Exception
    {
        // Element 0 is the time text, which GeneratorEventSerializer writes in XML date format.
        Date eventTime = DateConverter.toDate(generatorEventNode.get(0).asText());
        // Throws ClassCastException if element 1 is not a JSON object.
        Event desEvent = desDeserializer.deserialize((ObjectNode)generatorEventNode.get(1));
        return new GeneratorEvent(desEvent, eventTime);
    }
}
