/*
 * UserRepository stores and reloads the single login tree. saveUser runs inside one transaction:
 * it clears the accommodation and user tables, then writes each level from parent to child,
 * because every child needs its parent's id for its foreign key. The repository transactions it
 * calls nest inside this one, so a failure anywhere rolls back the whole tree. getByUser reads the
 * user back by name and attaches every stored accommodation with its rooms.
 */
package hds.aplications.com.mycasarenta.repositories;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import hds.aplications.com.mycasarenta.models.Accommodation;
import hds.aplications.com.mycasarenta.models.ReservationStatus;
import hds.aplications.com.mycasarenta.models.Room;
import hds.aplications.com.mycasarenta.models.User;

import java.util.List;

import lanvotra.common.com.repositories.BaseRepository;

/**
 * The database holds the tree of one login at a time: saveUser replaces it, so the stored
 * accommodations are those of the stored user.
 */
public class UserRepository extends BaseRepository {
    public UserRepository() { cls = User.class; }

    /**
     * The stored user with this name, with its accommodations and their rooms loaded, or null.
     */
    public User getByUser(String name) {
        User user = (User) getByName(name);
        if (user != null) {
            // Every stored accommodation is taken without filtering by user, which is correct only
            // while saveUser keeps one tree in the database.
            List<Accommodation> accommodations = new Select().from(Accommodation.class).execute();
            for (Accommodation accommodation : accommodations) {
                // With false, the rooms list is replaced by the stored rows.
                accommodation.getRooms(false);
            }
            user.setAccommodations(accommodations);
        }
        return user;
    }

    /**
     * Replaces the stored data by the login tree: the user, its accommodations, their statistics and
     * rooms, and the rooms' unavailable ranges and reservations. The previous tree is deleted first
     * (its rooms, reservations, messages and pending modifications go by cascade). Ids are set on
     * the given objects, so they can be queried right away.
     */
    public static void saveUser(User user) {
        ActiveAndroid.beginTransaction();
        try {
            // Clearing accommodations cascades to rooms and from there to reservations, messages,
            // ranges and modifications.
            clearTable(Accommodation.class);
            clearTable(User.class);
            // The CANCELLED status row is made to exist, so selectNotCancelled can filter by a
            // real id.
            ReservationRepository.storedStatus(new ReservationStatus(ReservationStatus.CANCELLED));

            user.save();
            if (user.getAccommodations() != null) {
                for (Accommodation accommodation : user.getAccommodations()) {
                    accommodation.save();
                    // With true, the statistics Gson filled are used and nothing is read from the
                    // database.
                    if (accommodation.getStatistics(true) != null)
                        StatisticsRepository.saveFromAccommodation(accommodation);
                    // Gson leaves the list null when the payload has no rooms, so the
                    // accommodation is skipped.
                    if (accommodation.getRooms(true) == null)
                        continue;
                    for (Room room : accommodation.getRooms(true)) {
                        room.setAccommodation(accommodation);
                        room.save();
                        // The payload lists are passed with load true. With false, they would be
                        // replaced by queries on the room just saved, which has no stored rows
                        // yet.
                        UDetailsRepository.setUDetails(room, room.getuDetailses(true));
                        ReservationRepository.setReservations(room, room.getReservations(true));
                    }
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
