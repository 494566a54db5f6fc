/*
 * A Capacitor plugin named "Zykla" that gives the web layer access to Android features. It stores
 * widget data in the "zykla_widget" preferences and refreshes CalendarWidget, asks the launcher to
 * pin the widget, switches the launcher icon by enabling activity aliases, checks for and runs
 * biometric authentication, and shares text either as plain text or as a JSON file from the cache.
 * Icon switching spans two steps: setIcon enables the chosen alias at once and records it in
 * pendingIcon, and handleOnStop later disables the other aliases and clears the field.
 */
package com.synozo.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Schmale Brücke zwischen der Web-Oberfläche und Android: Widget,
 * App-Icon, Biometrie und Teilen.
 */
@CapacitorPlugin(name = "Zykla")
public class ZyklaPlugin extends Plugin {

    // ── Widget ─────────────────────────────────────────────────────────
    @PluginMethod
    public void updateWidget(PluginCall call) {
        Context ctx = getContext();
        // Each key falls back to its own default when the caller omits it (days "{}", status "",
        // lang "de", style "auto", ink "light"). The values are written before
        // CalendarWidget.refresh runs.
        ctx.getSharedPreferences("zykla_widget", Context.MODE_PRIVATE)
            .edit()
            .putString("days", call.getString("days", "{}"))
            .putString("status", call.getString("status", ""))
            .putString("lang", call.getString("lang", "de"))
            .putString("style", call.getString("style", "auto"))
            .putString("ink", call.getString("ink", "light"))
            .apply();
        CalendarWidget.refresh(ctx);
        call.resolve();
    }

    /** Öffnet den Homescreen-Dialog zum Anheften des Widgets, falls unterstützt. */
    @PluginMethod
    public void pinWidget(PluginCall call) {
        Context ctx = getContext();
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        // The short-circuit keeps isRequestPinAppWidgetSupported from being called below API 26.
        // "supported" only says the pin request was sent, not whether the user actually pinned the
        // widget.
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && awm.isRequestPinAppWidgetSupported();
        if (supported) {
            awm.requestPinAppWidget(new ComponentName(ctx, CalendarWidget.class), null, null);
        }
        JSObject ret = new JSObject();
        ret.put("supported", supported);
        call.resolve(ret);
    }

    // ── App-Icon ───────────────────────────────────────────────────────
    // Der gewählte Alias wird sofort aktiviert, die übrigen erst in
    // handleOnStop deaktiviert. pendingIcon merkt sich den gewählten
    // Alias bis dahin.
    private String pendingIcon;

    @PluginMethod
    public void setIcon(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("Geht erst ab Android 8.");
            return;
        }
        String pkg = getContext().getPackageName();
        // Aliasnamen sind voll qualifiziert; angefragt wird der schlanke Name.
        String component = pkg + "." + call.getString("icon", "MainActivity");
        PackageManager pm = getContext().getPackageManager();
        try {
            // Nur vorhandene Aliase (Einträge mit targetActivity) sind erlaubt.
            boolean known = false;
            // The loop scans the whole list, and known becomes true as soon as any alias name
            // matches. Ordinary activities never match, because iconAliases filters them out.
            for (ActivityInfo ai : iconAliases(pm, pkg)) known |= ai.name.equals(component);
            if (!known) {
                call.reject("Dieses Icon gibt es nicht.");
                return;
            }
            // Enabling the new alias first keeps at least one launcher entry enabled. If setIcon
            // is called twice before a stop, pendingIcon keeps only the last choice, and
            // handleOnStop then disables the earlier choice along with the rest.
            setAlias(pm, pkg, component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            pendingIcon = component;
            call.resolve();
        } catch (PackageManager.NameNotFoundException e) {
            call.reject("Dieses Icon gibt es nicht.", e);
        }
    }

    @Override
    protected void handleOnStop() {
        // Deaktiviert alle Aliase außer dem zuletzt gewählten.
        if (pendingIcon == null) return;
        String pkg = getContext().getPackageName();
        PackageManager pm = getContext().getPackageManager();
        try {
            for (ActivityInfo ai : iconAliases(pm, pkg)) {
                if (!ai.name.equals(pendingIcon)) {
                    setAlias(pm, pkg, ai.name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                }
            }
            // The field is cleared only after every alias has been handled. If the package lookup
            // throws, pendingIcon stays set, so the next stop tries again.
            pendingIcon = null;
        } catch (PackageManager.NameNotFoundException ignored) {}
    }

    /** Aliase erkennt man an einer gesetzten targetActivity; deaktivierte zählen mit. */
    private static List<ActivityInfo> iconAliases(PackageManager pm, String pkg)
            throws PackageManager.NameNotFoundException {
        List<ActivityInfo> out = new ArrayList<>();
        for (ActivityInfo ai : pm.getPackageInfo(pkg,
                PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS)
                .activities) {
            // A non-null targetActivity marks an activity-alias entry. MATCH_DISABLED_COMPONENTS
            // also lists disabled aliases, so setIcon can validate them and enable them again.
            if (ai.targetActivity != null) out.add(ai);
        }
        return out;
    }

    private static void setAlias(PackageManager pm, String pkg, String component, int mode) {
        // DONT_KILL_APP changes the component state without stopping the running process.
        pm.setComponentEnabledSetting(
            new ComponentName(pkg, component),
            mode, PackageManager.DONT_KILL_APP);
    }

    // ── Biometrie ──────────────────────────────────────────────────────
    // BiometricPrompt braucht API 28, BiometricManager erst API 29; auf
    // API 28 reicht das Fingerabdruck-Merkmal als Hinweis.
    @PluginMethod
    public void biometricAvailable(PluginCall call) {
        boolean available;
        // On API 29 and later, the check requires BIOMETRIC_SUCCESS. On API 28 it only tests for
        // fingerprint hardware, not for an enrolled fingerprint. Below API 28 the result is always
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            available = getContext().getSystemService(BiometricManager.class)
                .canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            available = getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        } else {
            available = false;
        }
        JSObject ret = new JSObject();
        ret.put("available", available);
        call.resolve(ret);
    }

    @PluginMethod
    public void biometricUnlock(PluginCall call) {
        // On versions without BiometricPrompt, the call still resolves with ok=false, so the web
        // side always receives the same result shape.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            biometricResult(call, false);
            return;
        }
        // The main executor runs the button and authentication callbacks on the main thread.
        Executor executor = getContext().getMainExecutor();
        BiometricPrompt prompt = new BiometricPrompt.Builder(getActivity())
            .setTitle(call.getString("title", "Zykla"))
            // Der negative Knopf meldet ok=false zurück.
            .setNegativeButton(call.getString("cancel", "Code"), executor,
                (dialog, which) -> biometricResult(call, false))
            .build();
        // onAuthenticationFailed is not overridden, so a finger that is not recognised leaves the
        // prompt open. Only success or a terminal error resolves the call. The CancellationSignal
        // is not kept anywhere, so this code cannot cancel the prompt.
        prompt.authenticate(new android.os.CancellationSignal(), executor,
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    biometricResult(call, true);
                }
                @Override
                public void onAuthenticationError(int code, CharSequence msg) {
                    biometricResult(call, false);
                }
            });
    }

    /**
     * The result carries only the ok flag; error codes and messages are dropped.
     */
    private static void biometricResult(PluginCall call, boolean ok) {
        JSObject ret = new JSObject();
        ret.put("ok", ok);
        call.resolve(ret);
    }

    // ── Teilen ─────────────────────────────────────────────────────────
    // Ohne fileName wird der Text als reiner Text geteilt, sonst als
    // JSON-Datei im Cache über den FileProvider.
    @PluginMethod
    public void share(PluginCall call) {
        String text = call.getString("text", "");
        // There is no default here, so an omitted fileName is null and selects the plain-text
        // branch.
        String fileName = call.getString("fileName");
        Intent send = new Intent(Intent.ACTION_SEND);
        try {
            if (fileName == null) {
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
            } else {
                File dir = new File(getContext().getCacheDir(), "shared");
                // mkdirs is tried only when the directory is missing. If it fails, the IOException
                // is turned into a rejection below.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Kein Speicherplatz");
                // getName keeps only the last path segment, so "../x/data.json" is written as
                // cache/shared/data.json. An existing file with the same name is overwritten.
                File file = new File(dir, new File(fileName).getName());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                // getUriForFile throws IllegalArgumentException for a file outside the provider's
                // configured paths. That exception is caught below as a RuntimeException.
                Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", file);
                send.setType("application/json");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // Without this read grant, the receiving app could not open the content URI.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            getActivity().startActivity(Intent.createChooser(send, "Zykla"));
            call.resolve();
        } catch (IOException | RuntimeException e) {
            // Missing cache space, write errors, FileProvider failures and a failed startActivity
            // all end in this same rejection.
            call.reject("Teilen ist nicht möglich.", e);
        }
    }

}
