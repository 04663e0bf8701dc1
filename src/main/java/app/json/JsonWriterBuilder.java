package app.json;

import g4.a_2;
import g4.f_2;
import g4.g_2;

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
public final class JsonWriterBuilder implements h4.b_2<JsonWriterBuilder> {

    private static final DateEncoder dateEncoder = new DateEncoder();
    private static final f_2<Boolean> booleanEncoder = JsonWriterBuilder::encodeBoolean;
    private static final f_2<String> stringEncoder = JsonWriterBuilder::encodeString;
    private static final g4.d_2<Object> objectEncoder = JsonWriterBuilder::unsupportedEncoder;

    private static void encodeString(String o, g_2 context) throws IOException {
        context.a(o);
    }

    private static void encodeBoolean(Boolean o, g_2 context) throws IOException {
        context.b(o);
    }

    /**
     * A type lives in at most one of these maps. Each register call removes it from the other map,
     * so the last registration for a type wins.
     */
    private final Map<Class<?>, g4.d_2<?>> encoders = new HashMap<>();
    private final Map<Class<?>, f_2<?>> valueEncoders = new HashMap<>();
    private g4.d_2<Object> fallbackEncoder = objectEncoder;

    private boolean ignoreNullValues = false;

    /**
     * String, Boolean and Date start as value encoders. A later registration for any of these
     * types replaces the default.
     */
    public JsonWriterBuilder() {
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    /**
     * Default for any type with no registered encoder; it throws and names the type's class.
     */
    private static void unsupportedEncoder(Object o, g4.e_2 context) {
        throw new g4.b_2("Couldn't find encoder for type " + o.getClass().getCanonicalName());
    }

    public a_2 createWriter() {
        return new a_2() {
            @Override
            public String a(Object obj) {
                final StringWriter stringWriter = new StringWriter();
                // Any IOException is swallowed here, and the result is whatever had been written
                // before it was thrown.
                try {
                    b(obj, stringWriter);
                } catch (IOException ignored) {
                }
                return stringWriter.toString();
            }

            @Override
            public void b(Object obj, Writer writer) throws IOException {
                // The maps, fallback and ignoreNullValues are read when each call runs. Builder
                // changes made after createWriter therefore affect later writes.
                final JsonEncoderContext context = new JsonEncoderContext(writer, encoders, valueEncoders, fallbackEncoder, ignoreNullValues);
                context.add(obj, false);
                context.close();
            }
        };
    }

    /**
     * Hands this builder to the configurator so it can register encoders, then returns this for
     * chaining.
     */
    public JsonWriterBuilder configure(h4.a_2 configurator) {
        configurator.a(this);
        return this;
    }

    public JsonWriterBuilder setIgnoreNullValues(boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
        return this;
    }

    @Override
    public <T> JsonWriterBuilder a(Class<T> type, g4.d_2<? super T> encoder) {
        encoders.put(type, encoder);
        valueEncoders.remove(type);
        return this;
    }

    public <T> JsonWriterBuilder registerValueEncoder(Class<T> type, f_2<? super T> encoder) {
        valueEncoders.put(type, encoder);
        encoders.remove(type);
        return this;
    }

    private static final class DateEncoder implements f_2<Date> {
        private static final DateFormat format;

        static {
            // UTC time with a literal Z suffix and milliseconds. For example, epoch 0 gives
            // "1970-01-01T00:00:00.000Z".
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void a(Date date, g_2 context) throws IOException {
            context.a(format.format(date));
        }
    }
}
