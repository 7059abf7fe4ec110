// Stand-in for the config center client: the key a listener follows
package com.ai.aif.amber.anno;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AmberUpdate {
	String value();
}
