/*
 * Factory that takes the Context from the container, runs it through the stored h.a_2 extractor,
 * and pairs the result with the name through f_2.a.
 */
package com.dalvivik.android.smarthome.adapter;

import android.content.Context;

final class g
implements com.google.firebase.components.h {
    private final String a;
    private final h.a_2<Context> b;

    private g(String name, h.a_2<Context> extractor) {
        this.a = name;
        this.b = extractor;
    }

    public static com.google.firebase.components.h b(String name, h.a_2<Context> extractor) {
        return new g(name, extractor);
    }

    @Override
    public Object a(com.google.firebase.components.e_2 container) {
        return f_2.a(this.a, this.b.a(container.a(Context.class)));
    }
}
