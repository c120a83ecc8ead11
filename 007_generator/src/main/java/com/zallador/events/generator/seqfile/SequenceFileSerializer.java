/*
 * Writes GeneratorEvents to a UTF-8 file as one JSON array, one event per line, in the layout
 * SequenceFileDeserializer reads. Calls go in order: constructor, open, serialize for each event,
 * then close, which ends the array and closes the generator.
 */
package com.zallador.events.generator.seqfile;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.zallador.events.generator.runtime.operation.GeneratorEvent;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class SequenceFileSerializer
{
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private JsonGenerator generator;
    private GeneratorEventSerializer eventSerializer;

    public SequenceFileSerializer(Path outputPath) throws Exception
    {
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputPath.toFile()), StandardCharsets.UTF_8));
        generator = JSON_FACTORY.createGenerator(writer);
        eventSerializer = new GeneratorEventSerializer(generator);
    }

    public void open() throws Exception
    {
        generator.writeStartArray();
        // Raw text does not change Jackson's element count, so Jackson still adds commas before
        // later events. For example, two events produce "[\n [t1,{...}]\n,[t2,{...}]\n]".
        generator.writeRaw("\n ");
    }

    public void close() throws Exception
    {
        generator.writeEndArray();
        generator.close();
    }

    public void serialize(GeneratorEvent event) throws Exception
    {
        eventSerializer.serialize(event);
        generator.writeRaw('\n');
    }

}
