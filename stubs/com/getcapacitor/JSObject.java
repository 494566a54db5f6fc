// Stand-in für Capacitors JSObject: ein JSONObject, dessen put nicht wirft.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    @Override
    public JSObject put(String name, boolean value) {
        // The JSONException is rethrown unchecked here, whereas Capacitor's JSObject swallows it
        // and returns itself.
        try { super.put(name, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }
}
