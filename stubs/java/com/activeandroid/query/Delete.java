// Stand-in for the ActiveAndroid ORM (not served by any registry): a small working replacement
// over android.database.sqlite, with only the members this project calls.
package com.activeandroid.query;

/**
 * {@code new Delete().from(Model.class)[.where(...)].execute()} deletes the matching rows (all rows
 * without a where clause); foreign keys declared with CASCADE cascade as usual.
 */
public class Delete {

    public From from(Class<?> type) {
        return new From(type, true);
    }
}
