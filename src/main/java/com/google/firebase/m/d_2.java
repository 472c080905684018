/*
 * Answers, for an SDK name, which of four beat kinds applies, from two checks on the value
 * supplied by provider a. The static b() registers the class as a component that needs Context and
 * the set of e_2 values.
 */
package com.google.firebase.m;

import android.content.Context;

import com.google.firebase.components.q;
import com.google.firebase.components.w;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2
implements f_2 {
    private static final ThreadFactory b = runnable -> new Thread(runnable, "heartbeat-information-executor");
    private com.google.firebase.n.b_2<g> a;

    d_2(Context context, Set<e_2> set) {
        // The pool has no core threads and at most one worker, and an idle worker ends after 30
        // seconds.
        this(new w<g>(() -> g.a(context)), set, new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), b));
    }

    public static com.google.firebase.components.d_2<f_2> b() {
        com.google.firebase.components.d_2.b_2<f_2> builder = com.google.firebase.components.d_2.a(f_2.class);
        builder.b(q.i(Context.class));
        builder.b(q.j(e_2.class));
        builder.e(container -> new d_2(container.a(Context.class), container.c(e_2.class)));
        return builder.c();
    }

    @Override
    public f_2.a_2 a(String sdkName) {
        // Both checks use the same timestamp, and both run before their results are combined.
        long currentTimeMillis = System.currentTimeMillis();
        boolean sdkBeat = this.a.get().d(sdkName, currentTimeMillis);
        boolean globalBeat = this.a.get().c(currentTimeMillis);
        // Both true gives COMBINED, only the global check gives GLOBAL, only the SDK check gives
        // SDK, and neither gives NONE.
        if (sdkBeat && globalBeat) {
            return f_2.a_2.COMBINED;
        }
        if (globalBeat) {
            return f_2.a_2.GLOBAL;
        }
        if (sdkBeat) {
            return f_2.a_2.SDK;
        }
        return f_2.a_2.NONE;
    }

    d_2(com.google.firebase.n.b_2<g> storageProvider, Set<e_2> set, Executor executor) {
        this.a = storageProvider;
    }
}
