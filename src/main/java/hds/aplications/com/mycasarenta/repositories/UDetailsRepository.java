/*
 * UDetailsRepository reads and writes the unavailable ranges of rooms. Every window query uses the
 * same overlap test: a range matches when it starts before the day after the window and ends on or
 * after the window's first day. setUDetails, called by UserRepository.saveUser, replaces all of a
 * room's ranges. saveUDetailsFromRanges replaces only the ranges inside a window after an edit and
 * splits ranges that reach past it.
 */
package hds.aplications.com.mycasarenta.repositories;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Select;

import hds.aplications.com.mycasarenta.models.Accommodation;
import hds.aplications.com.mycasarenta.models.Room;
import hds.aplications.com.mycasarenta.models.UDetails;

import java.util.Date;
import java.util.List;

import lanvotra.common.com.DateUtils;
import lanvotra.common.com.repositories.BaseRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries over the unavailable ranges (UDetails), always ordered by start date. Day arguments are
 * epoch milliseconds; only their day counts.
 */
public class UDetailsRepository extends BaseRepository {
    public UDetailsRepository() { cls = UDetails.class; }

    /**
     * All the room's ranges. Room.getuDetailses(false) reads these.
     */
    public static List<UDetails> getByRoom(Room room) {
        // Every range of the room is returned, with no window applied.
        return new Select().from(UDetails.class).where("id_room = ?", room.getId()).orderBy("date_from ASC").execute();
    }

    /**
     * The room's ranges sharing at least one day with the window from startMs's day to endMs's day.
     */
    public List<UDetails> getUdetails(Room room, long startMs, long endMs) {
        // For a window from day 10 to day 12, a range from day 8 to day 9 is left out, while
        // ranges from day 12 to day 15 or from day 5 to day 20 are returned.
        Date first = DateUtils.beginningDay(new Date(startMs));
        Date last = DateUtils.beginningDay(new Date(endMs));
        return new Select().from(UDetails.class)
                .where("id_room = ?", room.getId())
                .and("date_from < ?", DateUtils.addDays(last, 1))
                .and("date_to >= ?", first)
                .orderBy("date_from ASC")
                .execute();
    }

    /**
     * The room's range that includes the day of dayMs, or null.
     */
    public UDetails getUdetail(Long roomId, long dayMs) {
        // Applies the same overlap test to a single day. If ranges overlap, only the first one in
        // the result is returned.
        Date day = DateUtils.beginningDay(new Date(dayMs));
        return new Select().from(UDetails.class)
                .where("id_room = ?", roomId)
                .and("date_from < ?", DateUtils.addDays(day, 1))
                .and("date_to >= ?", day)
                .executeSingle();
    }

    /**
     * The ranges of every room of the accommodation.
     */
    public List<Model> getAllByAcc(Accommodation accommodation) {
        return new Select().from(UDetails.class)
                .where("id_room IN (SELECT _id FROM room WHERE id_accommodation = ?)", accommodation.getId())
                .orderBy("date_from ASC")
                .execute();
    }

    /**
     * Replaces the room's ranges inside the window [start, end] by the given {"start", "end"}
     * ranges (DateUtils.DATE_FORMAT days). The parts of old ranges outside the window are kept, and
     * a new range keeps the reason of the old range that covered its first day.
     */
    public void saveUDetailsFromRanges(Room room, Date start, Date end, JSONArray ranges) throws JSONException {
        // Both ends are cut to the start of their day, so only the day of start and end matters.
        Date first = DateUtils.beginningDay(start);
        Date last = DateUtils.beginningDay(end);
        // Read before the transaction. The list is still used after its rows are deleted, because
        // reasonOn reads the reasons from these in-memory objects.
        List<UDetails> old = getUdetails(room, first.getTime(), last.getTime());
        ActiveAndroid.beginTransaction();
        try {
            for (UDetails uDetails : old) {
                // Part of an old range before the window is kept. For example, an old range from
                // day 5 to day 15 with a window from day 10 to day 12 leaves day 5 to day 9 here
                // and day 13 to day 15 below, both with the old reason.
                if (uDetails.getDateFrom().before(first))
                    new UDetails(room, uDetails.getDateFrom(), DateUtils.addDays(first, -1), uDetails.getReason()).save();
                if (DateUtils.beginningDay(uDetails.getDateTo()).after(last))
                    new UDetails(room, DateUtils.addDays(last, 1), uDetails.getDateTo(), uDetails.getReason()).save();
                // The old row goes only after its outer parts are saved. All of this is rolled
                // back if a later JSON read throws.
                uDetails.delete();
            }
            // The given ranges are saved as they come and are not clipped to the window.
            for (int i = 0; i < ranges.length(); i++) {
                JSONObject range = ranges.getJSONObject(i);
                Date from = DateUtils.generateDayFromString(range.getString("start"));
                Date to = DateUtils.generateDayFromString(range.getString("end"));
                // A range whose first day was available before gets a null reason.
                new UDetails(room, from, to, reasonOn(old, from)).save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The scan goes in start-date order and the first covering range wins.
     */
    private static String reasonOn(List<UDetails> uDetailses, Date day) {
        for (UDetails uDetails : uDetailses) {
            // Both ends are inclusive. An old range from day 5 to day 9 covers day 9 but not day
            // 10.
            if (!DateUtils.beginningDay(uDetails.getDateFrom()).after(day)
                    && !DateUtils.beginningDay(uDetails.getDateTo()).before(day))
                return uDetails.getReason();
        }
        return null;
    }

    /**
     * Replaces all the room's stored ranges by the given ones (null counts as none).
     */
    public static void setUDetails(Room room, List<UDetails> uDetailses) {
        ActiveAndroid.beginTransaction();
        try {
            // The stored rows are removed before the new ones are written, so a null or empty list
            // leaves the room with no ranges.
            for (UDetails uDetails : getByRoom(room)) {
                uDetails.delete();
            }
            if (uDetailses != null) {
                for (UDetails uDetails : uDetailses) {
                    // Deserialized ranges arrive without a room, so it is set before each save.
                    uDetails.setRoom(room);
                    uDetails.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
