// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.nfse.input.text.typefactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class that the host asks for the type factory of each queue file. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TypeFactoryCommandAnnotation {
}
