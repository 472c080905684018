package com.dalvivik.android.smarthome.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.activity.ComponentDetailActivity;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Opens a module's screen as a tap in the list does: ComponentDetailActivity with the row's extras. */
final class Screens {

    static ComponentDetailActivity open(int device, int type, String remark) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComponentDetailActivity.class)
                .putExtra("database_id", device).putExtra("subnet_id", 1).putExtra("device_id", device)
                .putExtra("device_type", type).putExtra("remark", remark);
        return Robolectric.buildActivity(ComponentDetailActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T screen(FragmentActivity activity) {
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.component_detail_container);
    }

    /** Shows a page the DLP pagers build (e.g. HeatingFragment) alone in the detail screen's container. */
    static <T extends Fragment> T show(FragmentActivity activity, T fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.component_detail_container, fragment).commitNow();
        return fragment;
    }

    /** Hands the cache a value as the service does with a reply (ComponentConfigCache.onValueChanged). */
    static void reply(HdlComponent component, String key, Object value) {
        ComponentConfigCache.getInstance(RuntimeEnvironment.getApplication()).onValueChanged(component, key, value);
        ShadowLooper.idleMainLooper();
    }

    /** The latest config the cache hands the screen's listeners from the network. */
    static AtomicReference<Config> watch(ComponentFragment<?> fragment) {
        AtomicReference<Config> latest = new AtomicReference<>();
        ComponentConfigCache.getInstance(RuntimeEnvironment.getApplication()).addCallback(fragment.component, (config, key, source) -> latest.set(config));
        return latest;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Payloads of the raw operations the app handed HdlService with this operation code. */
    static List<byte[]> sent(int operationCode) {
        List<byte[]> payloads = new ArrayList<>();
        for (Intent intent : Bus.startedServices()) {
            if (intent.getIntExtra("operation_code", -1) == operationCode) {
                payloads.add(intent.getByteArrayExtra("content_bytes"));
            }
        }
        return payloads;
    }

    /** Whether the gateway stand-in logged this request (stubs/gateway.sh writes the log). */
    static boolean standInGot(String line) {
        try {
            return new String(Files.readAllBytes(Paths.get(System.getenv().getOrDefault("GATEWAY_LOG", "/tmp/hdl-gateway.log")))).contains(line);
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
