/*
 * Collects per-class encoders for JSON output in two maps, one for object encoders and one for
 * value encoders, and keeps each class in at most one of them. The constructor preregisters
 * String, Boolean and Date as value encoders, and later register calls can replace them.
 * createWriter returns a DataEncoder that, on each encode, builds a JsonEncoderContext from the
 * maps, the fallback encoder and the null flag, adds the root object and closes the context.
 */
package app.json;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds a JSON encoder from the registered object and value encoders.
 */
public final class JsonWriterBuilder implements com.google.firebase.encoders.config.EncoderConfig<JsonWriterBuilder> {

    private static final DateEncoder dateEncoder = new DateEncoder();
    private static final ValueEncoder<Boolean> booleanEncoder = JsonWriterBuilder::encodeBoolean;
    private static final ValueEncoder<String> stringEncoder = JsonWriterBuilder::encodeString;
    /**
     * Default fallback, which throws EncodingException naming the class of the object it is
     * handed.
     */
    private static final com.google.firebase.encoders.ObjectEncoder<Object> objectEncoder = JsonWriterBuilder::unsupportedEncoder;

    private static void encodeString(String o, ValueEncoderContext context) throws IOException {
        context.add(o);
    }

    private static void encodeBoolean(Boolean o, ValueEncoderContext context) throws IOException {
        context.add(o);
    }

    private final Map<Class<?>, com.google.firebase.encoders.ObjectEncoder<?>> encoders = new HashMap<>();
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
    private com.google.firebase.encoders.ObjectEncoder<Object> fallbackEncoder = objectEncoder;

    /**
     * Read at each encode call, so changing it later also affects writers that were already
     * created.
     */
    private boolean ignoreNullValues = false;

    public JsonWriterBuilder() {
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    private static void unsupportedEncoder(Object o, com.google.firebase.encoders.ObjectEncoderContext context) {
        throw new com.google.firebase.encoders.EncodingException("Couldn't find encoder for type " + o.getClass().getCanonicalName());
    }

    public DataEncoder createWriter() {
        return new DataEncoder() {
            @Override
            public String encode(Object obj) {
                final StringWriter stringWriter = new StringWriter();
                try {
                    // An IOException is dropped here, and whatever text reached the StringWriter
                    // before it is returned.
                    encode(obj, stringWriter);
                } catch (IOException ignored) {
                }
                return stringWriter.toString();
            }

            @Override
            public void encode(Object obj, Writer writer) throws IOException {
                // A new context is built per call, so separate encode calls share no context.
                final JsonEncoderContext context = new JsonEncoderContext(writer, encoders, valueEncoders, fallbackEncoder, ignoreNullValues);
                context.add(obj, false);
                context.close();
            }
        };
    }

    public JsonWriterBuilder configure(com.google.firebase.encoders.config.Configurator configurator) {
        // The configurator registers its encoders through this builder's methods, and returning
        // this allows chaining.
        configurator.configure(this);
        return this;
    }

    public JsonWriterBuilder setIgnoreNullValues(boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
        return this;
    }

    @Override
    public <T> JsonWriterBuilder registerEncoder(Class<T> type, com.google.firebase.encoders.ObjectEncoder<? super T> encoder) {
        encoders.put(type, encoder);
        // Dropping the value encoder leaves the object encoder as the only one for the class. For
        // example, registering an object encoder for Date removes the built-in DateEncoder.
        valueEncoders.remove(type);
        return this;
    }

    @Override
    public <T> JsonWriterBuilder registerEncoder(Class<T> type, ValueEncoder<? super T> encoder) {
        return registerValueEncoder(type, encoder);
    }

    public <T> JsonWriterBuilder registerValueEncoder(Class<T> type, ValueEncoder<? super T> encoder) {
        valueEncoders.put(type, encoder);
        // Mirrors the rule above: a value registration evicts any object encoder for the same
        // class.
        encoders.remove(type);
        return this;
    }

    private static final class DateEncoder implements ValueEncoder<Date> {
        private static final DateFormat format;

        static {
            // Produces timestamps with millisecond precision and a literal Z suffix, which matches
            // the UTC zone set on the next line.
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Date date, ValueEncoderContext context) throws IOException {
            context.add(format.format(date));
        }
    }
}
