/*
 * Names the form (entity) that a trip integration model is stored in.
 */
package kd.fi.er.business.trip.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the form (entity) that a trip integration model is stored in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KDTripEntity {
    String name();
}
