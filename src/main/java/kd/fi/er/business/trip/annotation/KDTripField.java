/*
 * Marks a model field.
 */
package kd.fi.er.business.trip.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field; with ignore set, the field is not copied onto the stored record as it is
 * (its DAO resolves it itself).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface KDTripField {
    boolean ignore() default false;
}
