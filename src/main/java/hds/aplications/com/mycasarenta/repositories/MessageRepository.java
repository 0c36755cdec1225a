/*
 * Looks up stored Message rows whose id_notification column equals the id of the given
 * notification, using an ActiveAndroid select query.
 */
package hds.aplications.com.mycasarenta.repositories;

import com.activeandroid.query.Select;

import hds.aplications.com.mycasarenta.models.Message;

import java.util.List;

import lanvotra.common.com.models.Notification;
import lanvotra.common.com.repositories.BaseRepository;

public class MessageRepository extends BaseRepository {
    public static List<Message> getByNotification(Notification notification) {
        return new Select().from(Message.class).where("id_notification = ?", notification.getId()).execute();
    }
}
