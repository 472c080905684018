/*
 * Keeps per-class encoders in two maps, a for d_2 encoders and b for f_2 encoders. Registering a
 * class in one map removes it from the other, so each class has at most one encoder. The
 * constructor preloads String, Boolean and Date encoders. f() returns an encoder that reads the
 * current maps, fallback and null flag from this builder on every call, so registrations made
 * after f() still take effect.
 */
package com.google.firebase.k.i;

import com.google.firebase.k.f_2;
import com.google.firebase.k.g;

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

public final class d_2
implements com.google.firebase.k.h.b_2 {
    // Used for any type that has no registered encoder.
    private static final com.google.firebase.k.d_2<Object> e = (object, context) -> {
        throw new com.google.firebase.k.b_2("Couldn't find encoder for type " + object.getClass().getCanonicalName());
    };
    private static final b_2 h = new b_2();
    private static final f_2<Boolean> g = c_2.b();
    private static final f_2<String> f = com.google.firebase.k.i.b_2.b();
    /**
     * The fallback for classes in neither map. By default it throws, naming the class.
     */
    private com.google.firebase.k.d_2<Object> c = e;
    /**
     * Set through h() and passed to each e_2 created by f().
     */
    private boolean d = false;
    private final Map<Class<?>, com.google.firebase.k.d_2<?>> a = new HashMap();
    private final Map<Class<?>, f_2<?>> b = new HashMap();

    public d_2() {
        this.m(String.class, f);
        this.m(Boolean.class, g);
        this.m(Date.class, h);
    }

    @Override
    public com.google.firebase.k.h.b_2 a(Class encodedClass, com.google.firebase.k.d_2 encoder) {
        return this.l(encodedClass, encoder);
    }

    public com.google.firebase.k.a_2 f() {
        return new com.google.firebase.k.a_2(){

            @Override
            public String a(Object object) {
                StringWriter stringWriter = new StringWriter();
                try {
                    // StringWriter does not throw on write, so the swallowed IOException can only
                    // come from the encoding itself. In that case the text written so far is
                    // returned.
                    this.b(object, stringWriter);
                }
                catch (IOException ignored) {
                }
                return stringWriter.toString();
            }

            @Override
            public void b(Object object, Writer writer) throws IOException {
                e_2 jsonValueObjectEncoderContext = new e_2(writer, d_2.this.a, d_2.this.b, d_2.this.c, d_2.this.d);
                jsonValueObjectEncoderContext.i(object, false);
                jsonValueObjectEncoderContext.r();
            }
        };
    }

    /**
     * Lets a configurator register encoders on this builder, and returns the builder for chaining.
     */
    public d_2 g(com.google.firebase.k.h.a_2 configurator) {
        configurator.a(this);
        return this;
    }

    public d_2 h(boolean ignoreNullValues) {
        this.d = ignoreNullValues;
        return this;
    }

    /**
     * Registering here replaces any earlier encoder for the class in either map.
     */
    public <T> d_2 l(Class<T> encodedClass, com.google.firebase.k.d_2<? super T> encoder) {
        this.a.put(encodedClass, encoder);
        this.b.remove(encodedClass);
        return this;
    }

    /**
     * A later call with the same class wins, and it removes any d_2 encoder for that class.
     */
    public <T> d_2 m(Class<T> encodedClass, f_2<? super T> encoder) {
        this.b.put(encodedClass, encoder);
        this.a.remove(encodedClass);
        return this;
    }

    private static final class b_2
    implements f_2<Date> {
        private static final DateFormat a;

        static {
            // Formats dates as UTC with milliseconds and a literal Z. For example, the epoch
            // formats as "1970-01-01T00:00:00.000Z". The timezone is set to UTC so that the Z is
            // accurate.
            a = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            a.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void a(Date date, g context) throws IOException {
            context.a(a.format(date));
        }
    }

}
