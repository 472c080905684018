/*
 * Builds component entries for f_2. a gives a fixed name and value. b gives a value computed from
 * the container's Context through g.
 */
package com.dalvivik.android.smarthome.adapter;

import android.content.Context;

import com.google.firebase.components.q;

public class h {
    public static com.google.firebase.components.d_2<?> a(String name, String version) {
        return com.google.firebase.components.d_2.g(f_2.a(name, version), f_2.class);
    }

    public static com.google.firebase.components.d_2<?> b(String name, a_2<Context> extractor) {
        com.google.firebase.components.d_2.b_2<f_2> builder = com.google.firebase.components.d_2.h(f_2.class);
        builder.b(q.i(Context.class));
        builder.e(g.b(name, extractor));
        return builder.c();
    }

    /**
     * Turns a value of type T into a string.
     */
    public static interface a_2<T> {
        public String a(T value);
    }

}
