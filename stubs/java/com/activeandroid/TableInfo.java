// Stand-in for the ActiveAndroid ORM (not served by any registry): a small working replacement
// over android.database.sqlite, with only the members this project calls.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal to this stand-in: the reflected mapping of one Model subclass (its @Column fields,
 * superclasses up to Model included) and the SQL that creates, writes and reads its rows.
 */
public final class TableInfo {

    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<>();
    private static final Set<Class<?>> CREATED = new HashSet<>();

    private final Class<? extends Model> type;
    private final String tableName;
    private final String idName;
    private final List<Field> fields = new ArrayList<>();
    private final List<String> columnNames = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        this.tableName = table != null ? table.name() : type.getSimpleName();
        this.idName = table != null ? table.id() : Table.DEFAULT_ID_NAME;
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
                columnNames.add(column.name().isEmpty() ? field.getName() : column.name());
            }
        }
    }

    public static synchronized TableInfo of(Class<?> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            if (type == null || type == Model.class || !Model.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("Not a Model subclass: " + type);
            }
            info = new TableInfo(type.asSubclass(Model.class));
            INFOS.put(type, info);
        }
        return info;
    }

    static synchronized void forgetCreatedTables() {
        CREATED.clear();
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdName() {
        return idName;
    }

    public static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    /**
     * The database, after creating this table (and the tables its CASCADE keys reference) if
     * needed.
     */
    public SQLiteDatabase database() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ensureCreated(db);
        return db;
    }

    private void ensureCreated(SQLiteDatabase db) {
        synchronized (TableInfo.class) {
            // ActiveAndroid creates every model's table when the database is first created; here
            // each table is created on its first use after initialize, dispose or endTransaction.
            if (CREATED.add(type)) {
                try {
                    db.execSQL(createSql(db));
                } catch (RuntimeException e) {
                    CREATED.remove(type);
                    throw e;
                }
            }
        }
    }

    private String createSql(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName))
                .append(" (").append(quote(idName)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            sql.append(", ").append(quote(columnNames.get(i))).append(' ').append(sqlType(field));
            if (field.getAnnotation(Column.class).onDelete() == Column.ForeignKeyAction.CASCADE
                    && Model.class.isAssignableFrom(field.getType())) {
                TableInfo parent = of(field.getType());
                parent.ensureCreated(db);
                sql.append(" REFERENCES ").append(quote(parent.tableName))
                        .append(" (").append(quote(parent.idName)).append(") ON DELETE CASCADE");
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Field field) {
        Class<?> t = field.getType();
        if (t == String.class || t.isEnum()) {
            return "TEXT";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        if (t == long.class || t == Long.class || t == int.class || t == Integer.class
                || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class
                || t == Date.class || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type " + t.getName() + " of " + field);
    }

    /**
     * The text a query argument is bound as.
     */
    public static String toSqlArgument(Object value) {
        if (value == null) {
            return null;
        }
        Object stored = toStored(value);
        return stored == null ? null : stored.toString();
    }

    private static Object toStored(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Model) {
            return ((Model) value).getId();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    void save(Model model) {
        SQLiteDatabase db = database();
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < fields.size(); i++) {
                String key = quote(columnNames.get(i));
                Object value = toStored(fields.get(i).get(model));
                if (value == null) {
                    values.putNull(key);
                } else if (value instanceof Long || value instanceof Integer || value instanceof Short) {
                    values.put(key, ((Number) value).longValue());
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(key, ((Number) value).doubleValue());
                } else {
                    values.put(key, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Long id = model.getId();
        if (id != null && db.update(quote(tableName), values, quote(idName) + " = ?",
                new String[]{id.toString()}) > 0) {
            return;
        }
        // ActiveAndroid updates whenever the id is set. Here an update that matches no row, as
        // after delete(), falls through to an insert that keeps the old id.
        if (id != null) {
            values.put(quote(idName), id);
        }
        model.setIdInternal(db.insertOrThrow(quote(tableName), null, values));
    }

    /**
     * Builds the model of the cursor's current row. Rows already built in this load (keyed by
     * table and id) are reused, which also ends reference cycles.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T load(Cursor cursor, Map<String, Model> loaded) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(idName));
        String key = tableName + "#" + id;
        Model model = loaded.get(key);
        // ActiveAndroid shares one entity cache across all queries. Here reuse holds only within
        // the map passed in, so two separate queries return different objects for the same row.
        if (model != null) {
            return (T) model;
        }
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            model = constructor.newInstance();
            model.setIdInternal(id);
            loaded.put(key, model);
            for (int i = 0; i < fields.size(); i++) {
                int index = cursor.getColumnIndex(columnNames.get(i));
                if (index < 0 || cursor.isNull(index)) {
                    if (!fields.get(i).getType().isPrimitive()) {
                        fields.get(i).set(model, null);
                    }
                    continue;
                }
                fields.get(i).set(model, read(cursor, index, fields.get(i).getType(), loaded));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName(), e);
        }
        return (T) model;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor cursor, int index, Class<?> t, Map<String, Model> loaded) {
        if (t == String.class) {
            return cursor.getString(index);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        } else if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        } else if (t == short.class || t == Short.class) {
            return cursor.getShort(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getLong(index) != 0;
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(index);
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(index);
        } else if (t == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (t.isEnum()) {
            return Enum.valueOf((Class) t, cursor.getString(index));
        }
        return of(t).findById(cursor.getLong(index), loaded);
    }

    private Model findById(long id, Map<String, Model> loaded) {
        Model model = loaded.get(tableName + "#" + id);
        if (model != null) {
            return model;
        }
        Cursor cursor = database().rawQuery("SELECT * FROM " + quote(tableName) + " WHERE "
                + quote(idName) + " = ?", new String[]{Long.toString(id)});
        try {
            return cursor.moveToFirst() ? load(cursor, loaded) : null;
        } finally {
            cursor.close();
        }
    }
}
