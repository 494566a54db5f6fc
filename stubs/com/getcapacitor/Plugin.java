// Stand-in für Capacitors Plugin (der Host ist hier nicht zu haben): nur, was ZyklaPlugin ruft.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    /**
     * Set directly by BridgeActivity here; Capacitor's Plugin reaches its activity through its
     * Bridge.
     */
    Activity activity;

    public Context getContext() { return activity; }

    public Activity getActivity() { return activity; }

    protected void handleOnStop() {}
}
