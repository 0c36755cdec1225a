/*
 * Builds compact text for room availability and price updates and, through
 * SmsReceiver.getCostStringSms, works out its cost. generateRanges groups unavailable days from a
 * DecoratorManager into JSON start/end ranges, and generateStringRanges encodes such ranges, or
 * stored UDetails records, as one string per room. loadModificationRoomMap moves each room's saved
 * modification span up to today, saves it, and maps the room id to that string. The get methods
 * join the mapped strings with commas, add a header when asked, and return either the text or its
 * cost.
 */
package hds.aplications.com.mycasarenta.view.activities;

import hds.aplications.com.mycasarenta.common.receivers.SmsReceiver;
import hds.aplications.com.mycasarenta.models.Modification;
import hds.aplications.com.mycasarenta.models.ModificationRoom;
import hds.aplications.com.mycasarenta.models.Room;
import hds.aplications.com.mycasarenta.models.UDetails;
import hds.aplications.com.mycasarenta.repositories.UDetailsRepository;
import hds.aplications.com.mycasarenta.view.calendar.DecoratorManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lanvotra.common.com.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesUtil {

    /**
     * Each header is this base, a digit and a semicolon, so the calendar header is "mcp1;" and the
     * prices header is "mcp2;".
     */
    private static String HEAD_BASE = "mcp";
    public static String HEAD_RESPONSE_QUICK_BOOKING = HEAD_BASE + "0;";
    private static String HEAD_UPDATE_CALENDAR_ROOM = HEAD_BASE + "1;";
    private static String HEAD_UPDATE_PRICES_ROOM = HEAD_BASE + "2;";
    public static String HEAD_CANCEL_BOOKING = HEAD_BASE + "3;";

    // Groups consecutive unavailable days into {"start", "end"} ranges.
    static JSONArray generateRanges(DecoratorManager decoratorManager, Date calendarStart, Date calendarEnd) throws JSONException {
        // Days are visited while the stepped time is before or equal to calendarEnd. If
        // calendarStart has a later time of day than calendarEnd, the last day is skipped; dates
        // at the same time of day visit every day in the span, end included.
        Calendar calendarToDate = Calendar.getInstance();
        calendarToDate.setTime(calendarEnd);
        Calendar calendarDay = Calendar.getInstance();
        calendarDay.setTime(calendarStart);
        JSONArray rangesArray = new JSONArray();
        JSONObject range = new JSONObject();
        Date dateFrom = null;
        while (calendarDay.before(calendarToDate) || calendarDay.equals(calendarToDate)) {
            Date dayTime = calendarDay.getTime();
            if (decoratorManager.isUnavailableDay(dayTime)) {
                // dateFrom holds the last unavailable day seen, not the start of the current range.
                if (dateFrom == null) {
                    range.put("start", DateUtils.DATE_FORMAT.format(dayTime));
                } else if (areConsecutive(decoratorManager, dateFrom, dayTime)) {
                    // A day right after the last unavailable one extends the open range by
                    // overwriting its end.
                    range.put("end", DateUtils.DATE_FORMAT.format(dayTime));
                } else {
                    // A gap closes the current range at the previous unavailable day and opens a
                    // new range at this day. For example, unavailable days 1, 2, 3 and 5 give
                    // ranges 1–3 and 5–5.
                    range.put("end", DateUtils.DATE_FORMAT.format(dateFrom));
                    rangesArray.put(range);
                    range = new JSONObject();
                    range.put("start", DateUtils.DATE_FORMAT.format(dayTime));
                }
                dateFrom = dayTime;
            }
            calendarDay.add(Calendar.DAY_OF_MONTH, 1);
        }

        // A run of a single day never gets "end" inside the loop, so end is set to start. If no
        // day is unavailable, range stays empty and the array is returned empty.
        if (range.has("start") && !range.has("end")) {
            range.put("end", range.get("start"));
        }
        if (range.has("start") && range.has("end")) {
            rangesArray.put(range);
        }
        return rangesArray;
    }

    /**
     * Compares the DecoratorManager keys of the day after previous and of day, not the Date
     * instants, so adjacency follows what generateKey returns rather than exact time equality.
     */
    private static boolean areConsecutive(DecoratorManager decoratorManager, Date previous, Date day) {
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTime(previous);
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        String key1 = decoratorManager.generateKey(nextDay.getTime());
        String key2 = decoratorManager.generateKey(day);
        return key1.equals(key2);
    }

    /**
     * Concatenates the room's idRef, a colon, the span's start and end as yyyyMMdd, then each
     * range's start and end as MMdd in array order, with no separators. For example, idRef 7 with
     * two ranges gives "7:", then 16 span digits and 8 digits per range, 32 digits in all. A range
     * missing "start" or "end" makes getString throw JSONException.
     */
    public static String generateStringRanges(Date startRangesDate, Date endRangesDate, Room room, JSONArray rangesJsonArray) throws JSONException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String stringModificationAux = String.valueOf(room.getIdRef()) + ":" + simpleDateFormat.format(startRangesDate) + simpleDateFormat.format(endRangesDate);
        simpleDateFormat = new SimpleDateFormat("MMdd");
        for (int i = 0; i < rangesJsonArray.length(); i++) {
            JSONObject rangeJson = rangesJsonArray.getJSONObject(i);
            Date dateFrom = DateUtils.generateDayFromString(rangeJson.getString("start"));
            Date dateTo = DateUtils.generateDayFromString(rangeJson.getString("end"));
            stringModificationAux = stringModificationAux + simpleDateFormat.format(dateFrom) + simpleDateFormat.format(dateTo);
        }
        return stringModificationAux;
    }
    /**
     * Uses the same encoding as the public overload, but the ranges come from the UDetails records
     * the repository returns for this room between the two dates' millisecond values, in the order
     * it returns them.
     */
    private static String generateStringRanges(Date startRangesDate, Date endRangesDate, Room room) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String stringModificationAux = String.valueOf(room.getIdRef()) + ":" + simpleDateFormat.format(startRangesDate) + simpleDateFormat.format(endRangesDate);
        Date dateFrom;
        Date dateTo;
        simpleDateFormat = new SimpleDateFormat("MMdd");
        UDetailsRepository uDetailsRepository = new UDetailsRepository();
        List<UDetails> uDetailses = uDetailsRepository.getUdetails(room, startRangesDate.getTime(), endRangesDate.getTime());
        for (UDetails uDetail : uDetailses) {
            dateFrom = uDetail.getDateFrom();
            dateTo = uDetail.getDateTo();
            stringModificationAux = stringModificationAux + simpleDateFormat.format(dateFrom) + simpleDateFormat.format(dateTo);
        }
        return stringModificationAux;
    }

    /**
     * Joins every mapped string with commas in the map's iteration order, puts the calendar header
     * in front, and returns the cost computed for the whole text. An empty map prices just the
     * header.
     */
    static String getCostUpdateCalendarRooms(Map<Long, ModificationRoom> modificationRoomMap) {
        String stringModifications = "";
        for (ModificationRoom modificationRoom : modificationRoomMap.values()) {
            if (stringModifications.isEmpty()) {
                stringModifications = modificationRoom.stringModification;
            } else {
                stringModifications = stringModifications + "," + modificationRoom.stringModification;
            }
        }
        String smsCalendar = HEAD_UPDATE_CALENDAR_ROOM + stringModifications;
        return SmsReceiver.getCostStringSms(smsCalendar);
    }

    /**
     * Builds the same joined text as getCostUpdateCalendarRooms. For example, entries "A" and "B"
     * give "mcp1;A,B" with withHead true, or "A,B" with withHead false.
     */
    static String getStringUpdateCalendarRooms(Map<Long, ModificationRoom> modificationRoomMap, boolean withHead) {
        String stringModifications = "";
        for (ModificationRoom modificationRoom : modificationRoomMap.values()) {
            if (stringModifications.isEmpty()) {
                stringModifications = modificationRoom.stringModification;
            } else {
                stringModifications = stringModifications + "," + modificationRoom.stringModification;
            }
        }
        if (withHead) {
            return HEAD_UPDATE_CALENDAR_ROOM + stringModifications;
        } else {
            return stringModifications;
        }
    }

    static String generateStringPrices(Room room) {
        return room.getPrices();
    }

    /**
     * Uses the same join as the calendar variant, but prices the text with the prices header in
     * front.
     */
    static String getCostUpdatePricesRooms(Map<Long, ModificationRoom> modificationRoomMap) {
        String stringModifications = "";
        for (ModificationRoom modificationPrice : modificationRoomMap.values()) {
            if (stringModifications.isEmpty()) {
                stringModifications = modificationPrice.stringModification;
            } else {
                stringModifications = stringModifications + "," + modificationPrice.stringModification;
            }
        }
        String smsPrices = HEAD_UPDATE_PRICES_ROOM + stringModifications;
        return SmsReceiver.getCostStringSms(smsPrices);
    }

    /**
     * Works like getStringUpdateCalendarRooms, but uses the prices header.
     */
    static String getStringUpdatePricesRooms(Map<Long, ModificationRoom> modificationRoomMap, boolean withHead) {
        String stringModifications = "";
        for (ModificationRoom modificationPrice : modificationRoomMap.values()) {
            if (stringModifications.isEmpty()) {
                stringModifications = modificationPrice.stringModification;
            } else {
                stringModifications = stringModifications + "," + modificationPrice.stringModification;
            }
        }
        if (withHead) {
            return HEAD_UPDATE_PRICES_ROOM + stringModifications;
        } else {
            return stringModifications;
        }
    }

    /**
     * Rooms whose modification is null or lacks either date are skipped and keep any earlier map
     * entry. For the others, a span lying partly or wholly before today is moved forward and saved
     * before encoding, and the map entry for the room's id is replaced.
     */
    static void loadModificationRoomMap(List<Room> roomList, Map<Long, ModificationRoom> modificationRoomMap) {
        for(Room room : roomList) {
            Modification modification = room.getModification();
            if(modification!= null && modification.getDateFrom() != null && modification.getDateTo()!= null) {
                Date startRangesDate = modification.getDateFrom();
                Calendar startRangesCalendar = DateUtils.getCalendar(startRangesDate);
                Date endRangesDate = modification.getDateTo();
                Calendar endRangesCalendar = DateUtils.getCalendar(endRangesDate);
                Date today = DateUtils.beginningDay(new Date());
                Calendar todayCalendar = DateUtils.getCalendar(today);
                // If both dates are past, the span collapses to today–today. If only the start is
                // past, the start becomes today and the end is kept: a span from three days ago to
                // five days ahead becomes today to five days ahead. A start on or after today
                // leaves the modification unsaved.
                if(startRangesCalendar.before(todayCalendar) && endRangesCalendar.before(todayCalendar)) {
                    startRangesDate = endRangesDate = today;
                    modification.setDateFrom(startRangesDate);
                    modification.setDateTo(endRangesDate);
                    modification.save();
                }else if(startRangesCalendar.before(todayCalendar)){
                    startRangesDate = today;
                    modification.setDateFrom(startRangesDate);
                    modification.save();
                }
                String sRanges = generateStringRanges(startRangesDate, endRangesDate, room);
                // The map is keyed by getId, while the encoded string carries getIdRef.
                modificationRoomMap.put(room.getId(), new ModificationRoom(room, sRanges));
            }
        }
    }


}
