/*
 * Annotation with a single string value, empty by default, kept at runtime so reflection can read
 * it.
 */
package com.norretix.mmplibrary.data.gson;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention (RetentionPolicy.RUNTIME)
public @interface MethodName
{
    String value () default "";
}
