/*
 * Writes one GeneratorEvent as a two-element JSON array: its time as an XML-format date string,
 * then the event written by DesEventSerializer. This is the layout GeneratorEventDeserializer
 * reads back.
 */
package com.zallador.events.generator.seqfile;

import com.fasterxml.jackson.core.JsonGenerator;
import com.zallador.events.generator.runtime.operation.GeneratorEvent;
import com.zallador.events.json.api.impl.DateConverter;
import com.zallador.events.json.api.impl.DesEventSerializer;

public final class GeneratorEventSerializer
{
    private JsonGenerator generator;
    private DesEventSerializer desSerializer;

    public GeneratorEventSerializer(JsonGenerator generator)
    {
        this.generator = generator;
        // Both serializers share one generator, so the event's JSON lands inside the array opened
        // in serialize.
        desSerializer = new DesEventSerializer(generator);
    }

    public void serialize(GeneratorEvent event) throws Exception
    {
        generator.writeStartArray();
        generator.writeString(DateConverter.toXMLFormat(event.getTime()));
        desSerializer.serialize(event.getDesEvent());
        generator.writeEndArray();
    }

}
