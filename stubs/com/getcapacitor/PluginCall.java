// Stand-in für Capacitors PluginCall: ein Aufruf der Web-Oberfläche; das Ergebnis bleibt liegen.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) { this.data = data; }

    public String getString(String name) { return getString(name, null); }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() { resolve(new JSObject()); }

    /**
     * Only keeps the data for getResult, whereas Capacitor sends it to the web side.
     */
    public void resolve(JSObject data) { result = data; }

    public void reject(String msg) { error = msg; }

    public void reject(String msg, Exception e) { reject(msg); }

    public JSObject getResult() { return result; }

    public String getError() { return error; }
}
