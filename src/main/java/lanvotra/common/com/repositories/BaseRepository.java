/*
 * Wraps ActiveAndroid queries for one model table. The instance methods read and clear the table
 * named by cls, which a subclass must set before any call. The static overloads take the model
 * class as an argument instead. actionOverList saves or deletes a list of models inside one
 * database transaction; an optional Listener can skip each item, stop the loop, and run a final
 * step before the commit.
 */
package lanvotra.common.com.repositories;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

public class BaseRepository {

    public static final int ACTION_DELETE = 0;
    public static final int ACTION_SAVE = 1;

    /**
     * Model class that every instance query runs against; it stays null until a subclass
     * constructor assigns it.
     */
    public Class<?> cls;

    /**
     * Matches on the local primary-key column _id, not on id_ref, which getByIdRef uses.
     */
    public Model getById(long idLocal) {
        return new Select()
                .from(cls)
                .where("_id = ?", idLocal)
                .executeSingle();
    }

    public static Model getByIdRef(long idRef, Class<? extends Model> model) {
        return new Select()
                .from(model)
                .where("id_ref = ?", idRef)
                .executeSingle();
    }

    public static Model getByName(String searchName, Class<? extends Model> model) {
        return new Select()
                .from(model)
                .where("name = ?", searchName)
                .executeSingle();
    }

    public Model getByName(String searchName) {
        return new Select()
                .from(cls)
                .where("name = ?", searchName)
                .executeSingle();
    }

    public static void clearTable(Class<? extends Model> model) {
        new Delete()
                .from(model)
                .execute();
    }

    public void clearTable() {
        new Delete()
                .from(cls)
                .execute();
    }

    public List<Model> getAll() {
        return new Select()
                .from(cls)
                .execute();
    }

    /**
     * Both arguments are optional: null or empty skips that clause. The where text is passed raw
     * with no bound arguments, so any literal values in it must already be quoted SQL.
     */
    public List<Model> getAll(String orderByCol, String where) {
        From from = new Select().from(cls);
        if (orderByCol != null && !orderByCol.isEmpty()) {
            from = from.orderBy(orderByCol);
        }
        if (where != null && !where.isEmpty()) {
            from = from.where(where);
        }
        return from.execute();
    }

    public interface Listener {
        boolean preActionItem(Model item);

        boolean postActionItem(Model item);

        void endAction();
    }

    /**
     * Every save or delete, plus endAction, runs in one transaction. setTransactionSuccessful is
     * reached only when nothing throws, so an exception from an item or from the listener leaves
     * the transaction unmarked, and endTransaction in finally rolls it back.
     */
    public static void actionOverList(int action, List<? extends Model> items, Listener listener) {
        boolean c;
        ActiveAndroid.beginTransaction();
        try {
            for (Model item : items) {
                if (listener != null) {
                    // A false from preActionItem skips only this item; the loop goes on to the
                    // next one.
                    c = listener.preActionItem(item);
                } else {
                    c = true;
                }
                if (c) {
                    // An action value other than ACTION_DELETE or ACTION_SAVE leaves the item
                    // untouched, but postActionItem is still called.
                    switch (action) {
                        case ACTION_DELETE:
                            item.delete();
                            break;
                        case ACTION_SAVE:
                            item.save();
                            break;
                    }
                    if (listener != null) {
                        c = listener.postActionItem(item);
                    } else {
                        c = true;
                    }
                    // A false from postActionItem ends the loop early, yet endAction still runs
                    // and the changes made so far are committed.
                    if (!c) {
                        break;
                    }
                }
            }
            if (listener != null) {
                listener.endAction();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
