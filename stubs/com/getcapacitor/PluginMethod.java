// Stand-in für Capacitors PluginMethod: markiert die Methoden, die die Web-Oberfläche ruft.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lacks Capacitor's returnType element.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
