/*
 * Turns encoder calls into JSON text on one android.util.JsonWriter. add(Object, boolean) picks
 * how each value is written, in this order: a registered ValueEncoder, a registered ObjectEncoder,
 * numbers, enums, byte arrays, other arrays, collections, string-keyed maps, and last the fallback
 * encoder. Encoders call back into the named and unnamed add methods, which recurse into it.
 * nested() hands out a child context over the same writer, and every later write here goes through
 * writer(), which first ends that child's object. close() must come last so that pending nested
 * objects end and the text is flushed.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes what the encoders add as JSON. An ObjectEncoder's members make an object, a ValueEncoder
 * writes the single value it adds, and a type with neither goes to the fallback encoder.
 */
final class JsonEncoderContext implements ObjectEncoderContext, ValueEncoderContext {
    /**
     * Shared with every nested child, so all contexts write into one JSON stream.
     */
    private final JsonWriter json;
    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    private final ObjectEncoder<Object> fallbackEncoder;
    /**
     * When true, a null given to add(String, Object) or add(FieldDescriptor, Object) is left out
     * together with its name.
     */
    private final boolean ignoreNullValues;
    // The object opened by nested(); it ends before this context writes anything else.
    private JsonEncoderContext nestedContext;

    /**
     * Wraps the caller's Writer; the private constructor below is for nested children, which reuse
     * this context's JsonWriter.
     */
    JsonEncoderContext(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders, Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallbackEncoder, boolean ignoreNullValues) {
        this(new JsonWriter(writer), objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
        // Lenient, so a single value such as a string or a date may stand alone.
        json.setLenient(true);
    }

    private JsonEncoderContext(JsonWriter json, Map<Class<?>, ObjectEncoder<?>> objectEncoders, Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallbackEncoder, boolean ignoreNullValues) {
        this.json = json;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    /**
     * Ends any open nested object before handing out the writer, innermost first: after
     * nested("a") and then nested("b") on the child, the next write here ends b, then a.
     */
    private JsonWriter writer() throws IOException {
        if (nestedContext != null) {
            nestedContext.writer();
            json.endObject();
            // Cleared so the object is ended only once.
            nestedContext = null;
        }
        return json;
    }

    /**
     * Writes one value; with inline, an encoded object's members go into the current object.
     */
    @SuppressWarnings("unchecked")
    JsonEncoderContext add(Object o, boolean inline) throws IOException {
        // Null always writes JSON null here; dropping it under ignoreNullValues happens in
        // add(String, Object).
        if (o == null) {
            writer().nullValue();
            return this;
        }
        // The lookup uses the exact runtime class, so a subclass of a registered type falls
        // through to the checks below.
        ObjectEncoder<Object> objectEncoder = (ObjectEncoder<Object>) objectEncoders.get(o.getClass());
        ValueEncoder<Object> valueEncoder = (ValueEncoder<Object>) valueEncoders.get(o.getClass());
        // A ValueEncoder wins when both kinds are registered for the class.
        if (valueEncoder != null) {
            valueEncoder.encode(o, this);
        } else if (objectEncoder != null) {
            addObject(objectEncoder, o, inline);
        } else if (o instanceof Number) {
            writer().value((Number) o);
        } else if (o instanceof Enum) {
            writer().value(((Enum<?>) o).name());
        } else if (o instanceof byte[]) {
            // Checked before the general array case, so the bytes become one Base64 string and not
            // an array of numbers.
            add((byte[]) o);
        } else if (o.getClass().isArray()) {
            writer().beginArray();
            // Array.get boxes primitive elements, so an int[] {1, 2} goes through the Number case
            // and gives [1,2].
            for (int i = 0; i < Array.getLength(o); i++) {
                add(Array.get(o, i), false);
            }
            json.endArray();
        } else if (o instanceof Collection) {
            writer().beginArray();
            for (Object item : (Collection<?>) o) {
                add(item, false);
            }
            json.endArray();
        } else if (o instanceof Map) {
            writer().beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                // A map with the key 1 fails with "Map keys must be strings, not 1", after the
                // entries before it were already written.
                if (!(entry.getKey() instanceof String)) {
                    throw new EncodingException("Map keys must be strings, not " + entry.getKey());
                }
                // Goes through the named add, so a null entry value is dropped when
                // ignoreNullValues is set.
                add((String) entry.getKey(), entry.getValue());
            }
            json.endObject();
        } else {
            // Anything that no case above claims ends up here; the fallback encoder decides
            // whether that fails.
            addObject(fallbackEncoder, o, inline);
        }
        return this;
    }

    private void addObject(ObjectEncoder<Object> encoder, Object o, boolean inline) throws IOException {
        // Without inline the members get their own braces; with it they are written into the
        // object that is already open.
        if (!inline) {
            writer().beginObject();
        }
        encoder.encode(o, this);
        // Ends any object the encoder opened last with nested(), so the endObject below closes
        // this object and not that one.
        writer();
        if (!inline) {
            json.endObject();
        }
    }

    void close() throws IOException {
        writer().flush();
    }

    @Override
    public JsonEncoderContext add(String name, Object o) throws IOException {
        // Only the boxed overloads skip nulls; the primitive ones below always write their name
        // and value.
        if (o == null && ignoreNullValues) {
            return this;
        }
        writer().name(name);
        return add(o, false);
    }

    @Override
    public JsonEncoderContext add(String name, double value) throws IOException {
        writer().name(name).value(value);
        return this;
    }

    @Override
    public JsonEncoderContext add(String name, int value) throws IOException {
        writer().name(name).value(value);
        return this;
    }

    @Override
    public JsonEncoderContext add(String name, long value) throws IOException {
        writer().name(name).value(value);
        return this;
    }

    @Override
    public JsonEncoderContext add(String name, boolean value) throws IOException {
        writer().name(name).value(value);
        return this;
    }

    @Override
    public JsonEncoderContext add(FieldDescriptor field, Object o) throws IOException {
        return add(field.getName(), o);
    }

    @Override
    public JsonEncoderContext add(FieldDescriptor field, float value) throws IOException {
        // No named overload takes a float, so the value widens to double: 0.1f is written as
        // 0.10000000149011612.
        return add(field.getName(), value);
    }

    @Override
    public JsonEncoderContext add(FieldDescriptor field, double value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public JsonEncoderContext add(FieldDescriptor field, int value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public JsonEncoderContext add(FieldDescriptor field, long value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public JsonEncoderContext add(FieldDescriptor field, boolean value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public JsonEncoderContext inline(Object o) throws IOException {
        // The members of o join the object currently open instead of forming a new one.
        return add(o, true);
    }

    @Override
    public JsonEncoderContext nested(String name) throws IOException {
        // The name and the opening brace go to the shared writer; the child writes the members.
        writer().name(name).beginObject();
        // Kept so that the next write through this context's writer() ends the child's object.
        nestedContext = new JsonEncoderContext(json, objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
        return nestedContext;
    }

    @Override
    public JsonEncoderContext nested(FieldDescriptor field) throws IOException {
        return nested(field.getName());
    }

    @Override
    public JsonEncoderContext add(String value) throws IOException {
        writer().value(value);
        return this;
    }

    @Override
    public JsonEncoderContext add(float value) throws IOException {
        return add((double) value);
    }

    @Override
    public JsonEncoderContext add(double value) throws IOException {
        writer().value(value);
        return this;
    }

    @Override
    public JsonEncoderContext add(int value) throws IOException {
        // Written through the long overload, with the same digits.
        return add((long) value);
    }

    @Override
    public JsonEncoderContext add(long value) throws IOException {
        writer().value(value);
        return this;
    }

    @Override
    public JsonEncoderContext add(boolean value) throws IOException {
        writer().value(value);
        return this;
    }

    @Override
    public JsonEncoderContext add(byte[] bytes) throws IOException {
        // NO_WRAP keeps the text on one line: the bytes {1, 2, 3} become "AQID", and a null array
        // writes JSON null.
        writer().value(bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP));
        return this;
    }
}
