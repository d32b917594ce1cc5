/* Stand-in for CityEngine's org.corebounce.script.ScriptMethod (host API, not published): marks a method CityEngine's Python sees. */
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethod {
	String name();

	String description() default "";

	String returnDescription() default "";
}
