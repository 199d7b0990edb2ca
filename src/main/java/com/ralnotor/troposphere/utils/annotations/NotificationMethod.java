package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method that NotificationCenter.bind registers for the listed app messages. The
 * method takes no argument or one NotificationCenter.AppMessage.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotificationMethod {
    String[] messages() default {};
}
