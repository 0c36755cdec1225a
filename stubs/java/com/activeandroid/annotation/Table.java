// Stand-in for the ActiveAndroid ORM (not served by any registry): a small working replacement
// over android.database.sqlite, with only the members this project calls.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a Model subclass to a table. The id column is an INTEGER PRIMARY KEY AUTOINCREMENT.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    String DEFAULT_ID_NAME = "Id";

    String name();

    String id() default DEFAULT_ID_NAME;
}
