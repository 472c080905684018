/*
 * Shared single instance that passes a String value unchanged to a() on the given g.
 */
package com.google.firebase.k.i;

import com.google.firebase.k.f_2;
import com.google.firebase.k.g;

import java.io.IOException;

final class b_2
implements f_2<String> {
    private static final b_2 a = new b_2();

    private b_2() {
    }

    public static f_2<String> b() {
        return a;
    }

    @Override
    public void a(String value, g context) throws IOException {
        context.a(value);
    }
}
