// Stand-in für Capacitors BridgeActivity: erzeugt die registrierten Plugins und
// reicht ihnen die Aufrufe der Web-Oberfläche (call) und den Stopp weiter.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final List<Plugin> plugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) { pluginClasses.add(pluginClass); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for (Class<? extends Plugin> c : pluginClasses) {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.activity = this;
                plugins.add(plugin);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (Plugin plugin : plugins) plugin.handleOnStop();
    }

    /** Der Teil der Web-Oberfläche: ruft plugin.method(options) und gibt den Aufruf zurück. */
    public PluginCall call(String plugin, String method, JSObject options) {
        PluginCall call = new PluginCall(options);
        for (Plugin p : plugins) {
            if (!p.getClass().getAnnotation(CapacitorPlugin.class).name().equals(plugin)) continue;
            try {
                // Any public method taking a PluginCall is invoked here, with or without
                // @PluginMethod, and it runs at once on the caller's thread; Capacitor exposes
                // only annotated methods and runs them on its own plugin thread.
                Method m = p.getClass().getMethod(method, PluginCall.class);
                m.invoke(p, call);
                return call;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(plugin + "." + method, e);
            }
        }
        throw new IllegalArgumentException("Unbekanntes Plugin " + plugin);
    }
}
