/*
 * ReservationRepository reads and writes Reservation rows through ActiveAndroid queries. Every
 * read starts from selectNotCancelled, so the cancelled filter lives in one place.
 * UserRepository.saveUser calls setReservations once per room, and also calls storedStatus so that
 * the CANCELLED row exists. Each write runs in a transaction that commits only when
 * setTransactionSuccessful is reached; an exception rolls back every change.
 */
package hds.aplications.com.mycasarenta.repositories;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import hds.aplications.com.mycasarenta.models.Accommodation;
import hds.aplications.com.mycasarenta.models.Message;
import hds.aplications.com.mycasarenta.models.Reservation;
import hds.aplications.com.mycasarenta.models.ReservationStatus;
import hds.aplications.com.mycasarenta.models.Room;

import java.util.Date;
import java.util.List;

import lanvotra.common.com.DateUtils;
import lanvotra.common.com.repositories.BaseRepository;

/**
 * The queries leave out cancelled reservations (status named ReservationStatus.CANCELLED), so a
 * cancelled reservation no longer shows in the lists nor blocks its days.
 */
public class ReservationRepository extends BaseRepository {
    public ReservationRepository() { cls = Reservation.class; }

    /**
     * The cancelled row is looked up again on every call. If it is missing, the query compares
     * against -1, which ActiveAndroid's autoincrement ids never take, so nothing is filtered. The
     * IS NULL branch keeps reservations with no status, because in SQL NULL != x is not true.
     */
    private static From selectNotCancelled() {
        ReservationStatus cancelled = (ReservationStatus) getByName(ReservationStatus.CANCELLED, ReservationStatus.class);
        return new Select().from(Reservation.class)
                .where("id_status IS NULL OR id_status != ?", cancelled != null ? cancelled.getId() : -1L);
    }

    /**
     * The room's reservations, by start date. Room.getReservations(false) reads these.
     */
    public static List<Reservation> getByRoom(Room room) {
        // The call to and appends to the not-cancelled condition, so both conditions apply.
        return selectNotCancelled().and("id_room = ?", room.getId()).orderBy("date_from ASC").execute();
    }

    /**
     * The reservations of every room of the accommodation, by start date.
     */
    public List<Model> getAllByAcc(Accommodation accommodation) {
        // The subquery picks every room row of the accommodation, so one query covers all its
        // rooms.
        return selectNotCancelled()
                .and("id_room IN (SELECT _id FROM room WHERE id_accommodation = ?)", accommodation.getId())
                .orderBy("date_from ASC")
                .execute();
    }

    /**
     * The room's reservation whose nights include the day of dayMs, or null.
     */
    public Reservation getReservation(Long roomId, long dayMs) {
        // A reservation matches when it starts before the next day and its last night is on or
        // after this day. A stay from day 3 to day 5 matches day 5 but not day 6, which is the
        // departure day. If several overlap, only the first row returned is given back.
        Date day = DateUtils.beginningDay(new Date(dayMs));
        return selectNotCancelled().and("id_room = ?", roomId)
                .and("date_from < ?", DateUtils.addDays(day, 1))
                .and("date_to >= ?", day)
                .executeSingle();
    }

    /**
     * Replaces the room's stored reservations by the given ones (null counts as none). The messages
     * of a replaced reservation move to the new one with the same idRef; the others are deleted with
     * their reservation.
     */
    public static void setReservations(Room room, List<Reservation> reservations) {
        // The old rows are read before the transaction and with no status filter, so cancelled
        // ones are replaced as well.
        List<Reservation> old = new Select().from(Reservation.class).where("id_room = ?", room.getId()).execute();
        ActiveAndroid.beginTransaction();
        try {
            if (reservations != null) {
                for (Reservation reservation : reservations) {
                    reservation.setRoom(room);
                    // The payload's status object is swapped for the shared stored row with that
                    // name, so reservations do not each create a status row.
                    reservation.setStatus(storedStatus(reservation.getStatus()));
                    // The new row is saved first so it has an id that the moved messages can point
                    // to.
                    reservation.save();
                    // Each new reservation scans every old one. If two new reservations share an
                    // idRef, the messages end up on the last one processed.
                    for (Reservation oldReservation : old) {
                        if (oldReservation.getIdRef() == reservation.getIdRef()) {
                            for (Message message : oldReservation.getMessages(false)) {
                                message.setReservation(reservation);
                                message.save();
                            }
                        }
                    }
                }
            }
            // Old rows are deleted last. Deleting one cascades to any messages still pointing at
            // it, which is why matching messages are re-pointed first.
            for (Reservation oldReservation : old) {
                oldReservation.delete();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The stored status with the same name, saving it first when new; null without a name.
     */
    static ReservationStatus storedStatus(ReservationStatus status) {
        // A status with no name is stored as a NULL id_status, which the read queries keep.
        if (status == null || status.getName() == null)
            return null;
        ReservationStatus stored = (ReservationStatus) getByName(status.getName(), ReservationStatus.class);
        if (stored == null) {
            // The given object itself is saved, so the next reservation with the same name finds
            // this row instead of adding another.
            status.save();
            stored = status;
        }
        return stored;
    }
}
