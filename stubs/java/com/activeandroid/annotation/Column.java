// Stand-in for the ActiveAndroid ORM (not served by any registry): a small working replacement
// over android.database.sqlite, with only the members this project calls.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a stored field. An empty name uses the field name. onDelete only matters on a field whose
 * type is a Model subclass (a foreign key holding the referenced row's id).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /**
     * ActiveAndroid's ForeignKeyAction also has SET_NULL, SET_DEFAULT and RESTRICT.
     */
    enum ForeignKeyAction {
        NO_ACTION,
        CASCADE
    }

    String name() default "";

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
