/*
 * Method annotation naming an Event subclass; runtime retention lets reflection read it from
 * methods while the program runs.
 */
package com.lorvonor.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Handle {
    Class<? extends Event> value();
}
