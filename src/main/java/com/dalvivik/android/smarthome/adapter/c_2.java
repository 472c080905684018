/*
 * Builds one space-separated string of slash-joined b()/c() pairs from a set of f_2 entries when
 * the object is created. Each a() call returns that string, plus the same rendering of the
 * registrar's b() set when that set is non-empty. The static b() registers the class as a
 * component that needs the set of f_2 values.
 */
package com.dalvivik.android.smarthome.adapter;

import com.google.firebase.components.q;

import java.util.Iterator;
import java.util.Set;

public class c_2
implements i {
    private final String a;
    private final d_2 b;

    c_2(Set<f_2> set, d_2 registrar) {
        this.a = c_2.d(set);
        this.b = registrar;
    }

    public static com.google.firebase.components.d_2<i> b() {
        // The factory receives the container's f_2 set and the d_2 value from d_2.a().
        com.google.firebase.components.d_2.b_2<i> builder = com.google.firebase.components.d_2.a(i.class);
        builder.b(q.j(f_2.class));
        builder.e(container -> new c_2(container.c(f_2.class), d_2.a()));
        return builder.c();
    }

    /**
     * Two entries with b()/c() of "x"/"1" and "y"/"2" give "x/1 y/2", with no trailing space. An
     * empty set gives "".
     */
    private static String d(Set<f_2> set) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<f_2> iterator = set.iterator();
        while (iterator.hasNext()) {
            f_2 libraryVersion = iterator.next();
            stringBuilder.append(libraryVersion.b());
            stringBuilder.append('/');
            stringBuilder.append(libraryVersion.c());
            if (!iterator.hasNext()) continue;
            stringBuilder.append(' ');
        }
        return stringBuilder.toString();
    }

    @Override
    public String a() {
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        // The registrar's set is rendered again on every call.
        return this.a + ' ' + c_2.d(this.b.b());
    }
}
