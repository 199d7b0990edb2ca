package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a controller: the content type of the jumps it shows (none: it shows no pages) and the
 * name of its preferences (default: the class name).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TroposphereController {
    String mimeType() default "";

    String preferences() default "";
}
