/*
 * Queries the Notification table through BaseRepository; the constructor sets cls so the inherited
 * instance methods use this table, and it adds filters on the read flag.
 */
package lanvotra.common.com.repositories;

import com.activeandroid.query.Select;

import java.util.List;

import lanvotra.common.com.models.Notification;

public class NotificationRepository extends BaseRepository {

    public NotificationRepository() {
        cls = Notification.class;
    }

    public List<Notification> getRead(boolean read) {
        return new Select()
                .from(cls)
                .where("read = ?", read)
                .orderBy("created ASC")
                .execute();
    }

    /**
     * Has no orderBy, so rows come back in whatever order the database returns.
     */
    public List<Notification> getByReadType(boolean read, int type) {
        return new Select()
                .from(cls)
                .where("read = ?", read)
                .and("type = ?", type)
                .execute();
    }
}
