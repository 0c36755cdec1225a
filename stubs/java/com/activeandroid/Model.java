// Stand-in for the ActiveAndroid ORM (not served by any registry): a small working replacement
// over android.database.sqlite, with only the members this project calls.
package com.activeandroid;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the stored models. Constructing one never touches the database; the table is
 * created on the first save, delete or query. The id field is transient, so Gson (which skips
 * transient fields here) neither reads nor writes it.
 */
public abstract class Model {

    private transient Long mId;

    public Long getId() {
        return mId;
    }

    void setIdInternal(Long id) {
        this.mId = id;
    }

    /**
     * Inserts when getId() is null (and sets the new id on this object), updates otherwise.
     */
    public void save() {
        // ActiveAndroid's save returns the row id; here it returns nothing, and the new id is read
        // through getId().
        TableInfo.of(getClass()).save(this);
    }

    /**
     * Removes the row; rows whose CASCADE foreign keys reference it go too. The fields, id
     * included, stay readable, and a later save() writes the row back under the same id.
     */
    public void delete() {
        if (mId != null) {
            TableInfo info = TableInfo.of(getClass());
            info.database().delete(TableInfo.quote(info.getTableName()),
                    TableInfo.quote(info.getIdName()) + " = ?", new String[]{mId.toString()});
        }
    }

    /**
     * The rows of type whose column foreignKey holds this id; empty when this model is unsaved.
     */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        if (mId == null) {
            return new ArrayList<>();
        }
        return new Select().from(type).where(TableInfo.quote(foreignKey) + " = ?", mId).execute();
    }
}
