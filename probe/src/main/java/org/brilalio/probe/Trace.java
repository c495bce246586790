package org.brilalio.probe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of the host application to be recorded: as a transaction, or as a layer of the
 * transaction it runs in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Trace {

    /** The code recorded; the method's name when empty. */
    String value() default "";

    /** @deprecated give the type through a {@link CustomHandler} */
    @Deprecated
    String type() default "";

    /**
     * Chooses between the two ways of recording described above, and a transaction unless set.
     */
    Scope scope() default Scope.TRANSACTION;

    /** Built on each call from the MethodCall; the default one leaves type, code and extended codes unset. */
    Class<? extends CustomHandler> handler() default CustomHandler.class;
}
