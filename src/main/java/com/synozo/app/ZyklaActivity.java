/*
 * Launch activity that registers ZyklaPlugin with the Capacitor bridge.
 */
package com.synozo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Start der App: die Web-Oberfläche mit dem Plugin Zykla. */
public class ZyklaActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which creates the registered plugins.
        registerPlugin(ZyklaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
