// Stand-in for Realm's io.realm.annotations.Ignore (Realm 0.8x).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field that is not persisted: its proxy does not override its accessors.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface Ignore {
}
