// Stand-in for the ActiveAndroid ORM (not served by any registry): a small working replacement
// over android.database.sqlite, with only the members this project calls.
package com.activeandroid.query;

/**
 * Entry point of a query: {@code new Select().from(Model.class).where(...).execute()}.
 */
public class Select {

    /**
     * Takes any Class so that a {@code Class<?>} holding a Model subclass compiles; anything else
     * fails with IllegalArgumentException.
     */
    public From from(Class<?> type) {
        return new From(type, false);
    }
}
