/*
 * Keeps one date range per room, stored as a Modification record, and builds it from a list of
 * marked dates. The instance lookup queries the class stored in cls, which the constructor sets.
 * The static update reads the room's current Modification, then either creates it or widens it,
 * and saves it.
 */
package hds.aplications.com.mycasarenta.repositories;

import com.activeandroid.query.Select;

import hds.aplications.com.mycasarenta.models.Modification;
import hds.aplications.com.mycasarenta.models.Room;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lanvotra.common.com.DateUtils;
import lanvotra.common.com.repositories.BaseRepository;

public class ModificationRepository extends BaseRepository {
    public ModificationRepository() { cls = Modification.class; }

    /**
     * executeSingle gives back one matching row, or null when the room has no record.
     */
    public Modification getByIdRoom(long idRoom) {
        return new Select().from(cls).where("id_room = ?", idRoom).executeSingle();
    }

    /**
     * A null or empty list returns without saving anything.
     */
    public static void updateModification(List<Date> markedDates, Room room) {
        if(markedDates == null || markedDates.size() == 0)
            return;

        //Get date interval
        Date dateFrom = DateUtils.beginningDay(markedDates.get(0));
        // The bounds come from the first and last elements rather than from a min/max scan, so the
        // list must already be in ascending order.
        Date dateTo = DateUtils.beginningDay(markedDates.get(markedDates.size()-1));
        Modification modification = room.getModification();
        //Check if modification for current room exists
        if(modification == null)
            modification = new Modification(dateFrom, dateTo, room);
        else { //Updating modification
            // An existing range is only widened, never narrowed. For example, a stored range of
            // 5–10 with marked dates 3–8 becomes 3–10.
            Calendar fromCal = Calendar.getInstance();
            fromCal.setTime(dateFrom);
            Calendar toCal = Calendar.getInstance();
            toCal.setTime(dateTo);

            Calendar storedFromCal = Calendar.getInstance();
            storedFromCal.setTime(modification.getDateFrom());
            Calendar storedToCal = Calendar.getInstance();
            storedToCal.setTime(modification.getDateTo());
            if (fromCal.before(storedFromCal))
                modification.setDateFrom(dateFrom);
            if (toCal.after(storedToCal))
                modification.setDateTo(dateTo);

            //Check if dateFrom is before today
            Date todayMidnight = DateUtils.beginningDay(new Date());
            Calendar todayCal = DateUtils.getCalendar(todayMidnight);
            Date startDate = modification.getDateFrom();
            Calendar startCal = DateUtils.getCalendar(startDate);

            // A start before today's midnight is moved up to today. This clamp runs only on an
            // existing record; a newly created one keeps its dateFrom.
            if (startCal.before(todayCal))
                modification.setDateFrom(todayMidnight);
        }

        modification.save();
    }
}
