// Stand-in for the IntelliJ platform: marks a collection property and the element classes it may hold.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XCollection {
  Class<?>[] elementTypes() default {};

  String propertyElementName() default "";
}
