/*
 * Shared single instance that passes a Boolean value unchanged to b() on the given g.
 */
package com.google.firebase.k.i;

import com.google.firebase.k.f_2;
import com.google.firebase.k.g;

import java.io.IOException;

final class c_2
implements f_2<Boolean> {
    private static final c_2 a = new c_2();

    private c_2() {
    }

    public static f_2<Boolean> b() {
        return a;
    }

    @Override
    public void a(Boolean value, g context) throws IOException {
        context.b(value);
    }
}
