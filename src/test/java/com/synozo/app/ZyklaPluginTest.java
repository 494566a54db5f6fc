/*
 * Robolectric tests that drive ZyklaPlugin the way the web side would, through
 * BridgeActivity.call. Each test checks the result or error left on the returned PluginCall, or
 * the system state the call changes. Each test gets a new ZyklaActivity, taken through create,
 * start and resume in the field initialisers, so its plugin already exists. Shadows set the
 * answers of biometric hardware, the widget host and the launcher before each call. Asynchronous
 * paths such as the biometric prompt need the main looper drained before the result is read.
 */
package com.synozo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ZyklaPluginTest {
    /**
     * JUnit makes a new instance per test, so every test starts with its own activity and plugin;
     * setup() runs through resume.
     */
    private final ActivityController<ZyklaActivity> controller =
        Robolectric.buildActivity(ZyklaActivity.class).setup();
    private final ZyklaActivity app = controller.get();

    private PluginCall call(String method, String options) throws Exception {
        // Options are parsed by JSONObject, which accepts the lenient form used below, with
        // unquoted keys and single quotes.
        return app.call("Zykla", method, new JSObject(options));
    }

    private static CharSequence text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText();
    }

    private int state(String alias) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "com.synozo.app." + alias));
    }

    private Intent shared() {
        // Pops the next started activity and returns the intent wrapped in its EXTRA_INTENT, so
        // call it once per share.
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void biometricAvailableFollowsTheManager() throws Exception {
        ShadowBiometricManager manager = Shadow.extract(app.getSystemService(BiometricManager.class));
        for (boolean can : new boolean[] {true, false}) {
            manager.setCanAuthenticate(can);
            // The plugin must resolve with "available" in both cases; a reject would leave the
            // result null.
            assertEquals(can, call("biometricAvailable", "{}").getResult().getBoolean("available"));
        }
    }

    @Test
    public void biometricUnlockIsOkOnlyAfterSuccess() throws Exception {
        for (boolean success : new boolean[] {true, false}) {
            // The call returns while the prompt is still open, so the result is read only after
            // the session ends.
            PluginCall unlock = call("biometricUnlock", "{}");
            if (success) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            else ShadowBiometricPrompt.cancelCurrentSession();
            // Runs the callbacks posted when the session ends; without this the result is still
            // unset.
            shadowOf(Looper.getMainLooper()).idle();
            // A cancelled prompt must resolve with ok false rather than reject.
            assertEquals(success, unlock.getResult().getBoolean("ok"));
        }
    }

    @Test
    public void updateWidgetDrawsTheMonthWithMarkedDays() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A placed instance is needed, since refresh only draws widgets the manager knows.
        int id = widgets.createWidget(CalendarWidget.class, R.layout.widget_calendar);
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        String month = first.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + first.getYear();
        // The JSON map of marks is itself passed as a string: day 1 red, day 2 green.
        String days = "{'" + first + "':'#ff0000','" + first.plusDays(1) + "':'#00ff00'}";
        call("updateWidget", "{days:\"" + days + "\",status:'Tag 3',lang:'en'}");
        View view = widgets.getViewFor(id);
        assertEquals(month, text(view, R.id.widget_month).toString());
        assertEquals("Tag 3", text(view, R.id.widget_status).toString());
        Spanned grid = (Spanned) text(view, R.id.widget_days);
        // English short names are cut to two characters, with Monday first.
        assertTrue(grid.toString().startsWith(" Mo Tu We Th Fr Sa Su\n"));
        BackgroundColorSpan[] marks = grid.getSpans(0, grid.length(), BackgroundColorSpan.class);
        assertEquals(2, marks.length);
        // The span starts one character into day 1's cell "  1", so it covers " 1".
        assertEquals(" 1", grid.subSequence(grid.getSpanStart(marks[0]), grid.getSpanEnd(marks[0])).toString());
        // "#ff0000" parses to opaque red.
        assertEquals(0xFFFF0000, marks[0].getBackgroundColor());

        // Days that are not JSON must still redraw the widget, with no marks instead of failing.
        call("updateWidget", "{days:'kaputt',lang:'en'}");
        assertEquals(month, text(widgets.getViewFor(id), R.id.widget_month).toString());
    }

    @Test
    public void pinWidgetReportsWhetherTheLauncherSupportsIt() throws Exception {
        for (boolean supported : new boolean[] {false, true}) {
            shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(supported);
            assertEquals(supported, call("pinWidget", "{}").getResult().getBoolean("supported"));
        }
        // Below API 26, where requestPinAppWidget was added, support must be reported as false
        // whatever the shadow says.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        assertFalse(call("pinWidget", "{}").getResult().getBoolean("supported"));
    }

    @Test
    public void setIconSwitchesTheAliasWhenTheAppStops() throws Exception {
        // An unknown alias is rejected with this message.
        assertEquals("Dieses Icon gibt es nicht.", call("setIcon", "{icon:'Nope'}").getError());
        assertNotNull(call("setIcon", "{icon:'MainActivityDark'}").getResult());
        // The chosen alias is enabled at once; disabling the old one is checked only after the
        // stop.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("MainActivityDark"));
        // Stopping the activity reaches the plugin's handleOnStop through BridgeActivity.onStop.
        controller.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("MainActivity"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("MainActivityDark"));
    }

    @Test
    public void shareSendsTextOrAJsonFile() throws Exception {
        call("share", "{text:'Hallo'}");
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND + " text/plain Hallo",
            send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));

        // The "../" in the name must not leave the shared folder: the file lands at
        // shared/list.json in the cache.
        call("share", "{text:'[1]',fileName:'../list.json'}");
        assertEquals("[1]", Files.readString(app.getCacheDir().toPath().resolve("shared/list.json")));
        send = shared();
        assertEquals("application/json", send.getType());
        // The stream is a content URI for the cached file, not a file path.
        assertEquals(Uri.parse("content://com.synozo.app.fileprovider/shared/list.json"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // Without this flag the receiving app could not read the URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
