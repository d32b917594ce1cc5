/* Stand-in for CityEngine's org.corebounce.caf.AdaptableField (host API, not published): marks a public field, or the
 * getter (with name, prefix and flags) and the setter (with the same name) of a value that
 * org.corebounce.adapters.ObjectAdapterFactory makes an input field for; fields are ordered by prefix. */
package org.corebounce.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface AdaptableField {
	String name();

	String prefix() default "";

	Flags.Flag[] flags() default {};

	String tooltip() default "";
}
