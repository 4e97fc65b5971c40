// Stand-in for the Allatori obfuscator's annotation com.allatori.annotations.ControlFlowObfuscation: a marker with no effect here.
package com.allatori.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface ControlFlowObfuscation {
    String value();
}
