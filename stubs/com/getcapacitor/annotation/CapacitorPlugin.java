// Stand-in für Capacitors CapacitorPlugin: der Name, unter dem die Web-Oberfläche das Plugin ruft.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    /**
     * Has no default here, unlike Capacitor's annotation, which also has further elements.
     */
    String name();
}
