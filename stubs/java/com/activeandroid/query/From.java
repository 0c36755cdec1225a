// Stand-in for the ActiveAndroid ORM (not served by any registry): a small working replacement
// over android.database.sqlite, with only the members this project calls.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The table part of a Select or Delete. Clauses are SQL text with '?' placeholders; several where
 * and and calls are joined with AND. Arguments are bound as text: booleans as 1/0, Dates as epoch
 * milliseconds, Models as their id, anything else through toString (INTEGER and REAL columns
 * convert the text back when compared). A null argument is not supported.
 */
public class From {

    private final TableInfo info;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<?> type, boolean delete) {
        this.info = TableInfo.of(type);
        this.delete = delete;
    }

    public From where(String clause) {
        return where(clause, new Object[0]);
    }

    public From where(String clause, Object... args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        if (args != null) {
            for (Object arg : args) {
                arguments.add(arg);
            }
        }
        return this;
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * Returns a new mutable list of the matching rows (empty for a Delete). Model-typed columns are
     * loaded eagerly; within one call each row is built once, so shared references are the same
     * object and cycles end.
     */
    public <T extends Model> List<T> execute() {
        return run(false);
    }

    /**
     * The first matching row, or null when there is none.
     */
    public <T extends Model> T executeSingle() {
        List<T> result = run(true);
        return result.isEmpty() ? null : result.get(0);
    }

    private <T extends Model> List<T> run(boolean single) {
        SQLiteDatabase db = info.database();
        String whereText = where.length() > 0 ? where.toString() : null;
        String[] args = new String[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = TableInfo.toSqlArgument(arguments.get(i));
        }
        List<T> result = new ArrayList<>();
        if (delete) {
            // Unlike ActiveAndroid, which notifies content observers of the table and returns null
            // for a Delete, this stub notifies nobody and returns an empty list.
            db.delete(TableInfo.quote(info.getTableName()), whereText, args);
            return result;
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TableInfo.quote(info.getTableName()));
        if (whereText != null) {
            sql.append(" WHERE ").append(whereText);
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (single) {
            sql.append(" LIMIT 1");
        }
        // Objects are shared only within this call, unlike ActiveAndroid, whose entity cache also
        // hands back objects that earlier queries loaded.
        Map<String, Model> loaded = new HashMap<>();
        Cursor cursor = db.rawQuery(sql.toString(), args);
        try {
            while (cursor.moveToNext()) {
                result.add(info.<T>load(cursor, loaded));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
