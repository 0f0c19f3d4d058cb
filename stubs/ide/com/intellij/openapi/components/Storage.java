// Stand-in for the IntelliJ Platform (IDE host): the file in the config directory a state is kept in.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {
  String value();
}
