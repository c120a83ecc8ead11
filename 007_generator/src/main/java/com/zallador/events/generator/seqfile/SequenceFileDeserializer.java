/*
 * Streams GeneratorEvents one at a time from a UTF-8 JSON file whose top level is an array of
 * two-element event arrays, so the file is never loaded whole. reset opens the file and consumes
 * the outer '['. After that, each getNextEvent turns one element into a Jackson tree through the
 * mutually recursive readValue, readObject and readArray, then hands it to
 * GeneratorEventDeserializer. All readers share currentToken, which advanceParser keeps in step
 * with the parser. The line and character offset where the latest event starts are kept for
 * callers.
 */
package com.zallador.events.generator.seqfile;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.runtime.operation.GeneratorEvent;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class SequenceFileDeserializer
{
    private static JsonFactory JSON_FACTORY = new JsonFactory();
    private static JsonNodeFactory JSON_NODE_FACTORY = new JsonNodeFactory(false);

    private Path inputPath;
    private GeneratorEventDeserializer eventDeserializer;

    // current input stream and parser state
    private FileInputStream fis;
    private InputStreamReader isr;
    private BufferedReader reader;
    private JsonParser parser;
    /**
     * Every read method starts with this positioned on the first token of the value to read. It
     * leaves it on that value's last token.
     */
    private JsonToken currentToken;

    // current event location
    private int eventLine;
    /**
     * Together with eventLine, this is the position of the token that opened the latest event;
     * right after reset it is the outer '['.
     */
    private long eventOffset;

    public SequenceFileDeserializer(Path inputPath, EventTypeProvider etp, TypeFactory tf) throws Exception
    {
        this.inputPath = inputPath;
        eventDeserializer = new GeneratorEventDeserializer(etp, tf);
        // Opening the file here means a fresh instance is ready for getNextEvent.
        reset();
    }

    public final void reset() throws Exception
    {
        // Closing first lets a second reset() reopen the file and start reading again from the
        // top.
        close();
        fis = new FileInputStream(inputPath.toFile());
        isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
        reader = new BufferedReader(isr);
        parser = JSON_FACTORY.createParser(reader);
        advanceParser();
        // The position is taken before expect, so it points at the first token even when that
        // token is wrong.
        JsonLocation loc = parser.getCurrentLocation();
        eventLine = loc.getLineNr();
        eventOffset = loc.getCharOffset();
        // An empty file gives a null token, so this throws "Expected START_ARRAY but got null".
        expect(JsonToken.START_ARRAY);
    }

    public final void close() throws IOException
    {
        // On the first reset() all three fields are still null, hence the checks.
        if(reader != null)
        {
            reader.close();
        }
        if(isr != null)
        {
            isr.close();
        }
        if(fis != null)
        {
            fis.close();
        }
    }

    /*
     * @return next event or null if EOF
     */
    public GeneratorEvent getNextEvent() throws Exception
    {
        // Each call moves to either the '[' of the next event or the outer ']' that ends the file.
        if(advanceParser() != JsonToken.END_ARRAY)
        {
            JsonLocation loc = parser.getCurrentLocation();
            eventLine = loc.getLineNr();
            eventOffset = loc.getCharOffset();
            // readValue consumes through the event's closing ']', leaving the parser ready for the
            // next call.
            ArrayNode generatorEventNode = (ArrayNode)readValue();
            return eventDeserializer.deserialize(generatorEventNode);
        }
        /* eof */
        close();
        return null;

    }

    /**
     * Maps the current token to a tree node or a boxed value: integers become Long and decimals
     * become Double. For example, a 42 gives Long 42, and '{' recurses into readObject.
     */
    private Object readValue() throws IOException
    {
        switch(currentToken)
        {
            case START_ARRAY : return readArray();
            case START_OBJECT : return readObject();
            case VALUE_FALSE : return Boolean.FALSE;
            case VALUE_TRUE : return Boolean.TRUE;
            case VALUE_NULL : return null;
            case VALUE_STRING : return parser.getValueAsString();
            case VALUE_NUMBER_INT : return parser.getValueAsLong();
            case VALUE_NUMBER_FLOAT : return parser.getValueAsDouble();
            // Any other token here, such as a stray END_OBJECT or FIELD_NAME, means the input is
            // not a value at this point.
            default :
                // unexected token
                throw new RuntimeException("Unexpected token: " + currentToken);// $NON-NLS-1$
        }
    }

    private ObjectNode readObject() throws IOException
    {

        ObjectNode result = new ObjectNode(JSON_NODE_FACTORY);
        // Loops over name/value pairs until END_OBJECT. advanceParser steps from the field name
        // onto the value token before readValue runs.
        while(advanceParser() != JsonToken.END_OBJECT)
        {
            expect(JsonToken.FIELD_NAME);
            String fieldName = parser.getValueAsString();
            advanceParser();
            Object value = readValue();
            // A JSON null is kept as an explicit null field, not dropped.
            if(value == null)
            {
                result.putNull(fieldName);
            }
            else if(value instanceof ArrayNode)
            {
                // putArray and putObject create new empty containers and copy the parsed children
                // into them.
                result.putArray(fieldName).addAll((ArrayNode)value);
            }
            else if(value instanceof ObjectNode)
            {
                result.putObject(fieldName).putAll((ObjectNode)value);
            }
            else if(value instanceof Boolean)
            {
                result.put(fieldName, (Boolean)value);
            }
            else if(value instanceof String)
            {
                result.put(fieldName, (String)value);
            }
            else if(value instanceof Long)
            {
                result.put(fieldName, (Long)value);
            }
            else if(value instanceof Double)
            {
                result.put(fieldName, (Double)value);
            }
        }
        return result;
    }

    private ArrayNode readArray() throws IOException
    {

        ArrayNode arrayNode = new ArrayNode(JSON_NODE_FACTORY);
        // Same scheme as readObject without names. The JsonNode branch takes both nested arrays
        // and nested objects.
        while(advanceParser() != JsonToken.END_ARRAY)
        {
            Object value = readValue();
            if(value == null)
            {
                arrayNode.addNull();
            }
            else if(value instanceof JsonNode)
            {
                arrayNode.add((JsonNode)value);
            }
            else if(value instanceof Boolean)
            {
                arrayNode.add((Boolean)value);
            }
            else if(value instanceof String)
            {
                arrayNode.add((String)value);
            }
            else if(value instanceof Long)
            {
                arrayNode.add((Long)value);
            }
            else if(value instanceof Double)
            {
                arrayNode.add((Double)value);
            }
        }
        return arrayNode;
    }

    private JsonToken advanceParser() throws IOException
    {
        // Every token read goes through here, which keeps currentToken in step with the parser.
        return (currentToken = parser.nextToken());
    }

    private void expect(JsonToken expected)
    {
        if(currentToken != expected)
        {
            // Unchecked, so a malformed file surfaces as a RuntimeException naming both tokens.
            throw new RuntimeException("Expected " + expected + " but got " + currentToken);// $NON-NLS-1$//$NON-NLS-2$
        }
    }

    public int getEventLine()
    {
        return eventLine;
    }

    /**
     * Counted in characters from the start of the file, as Jackson's char offset reports it.
     */
    public long getEventOffest()
    {
        return eventOffset;
    }
}
