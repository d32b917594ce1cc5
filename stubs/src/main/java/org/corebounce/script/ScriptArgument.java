/* Stand-in for CityEngine's org.corebounce.script.ScriptArgument (host API, not published): names a scripted method's argument. */
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScriptArgument {
	String name();

	String description() default "";

	Value defaultValue() default Value.NONE;

	/** Default values an argument may have when the script leaves it out. */
	enum Value {
		NONE, NULL
	}
}
