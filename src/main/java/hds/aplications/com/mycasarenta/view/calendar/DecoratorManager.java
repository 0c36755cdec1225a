/*
 * Decides the background and text color of each calendar cell from two day sets, unavailable and
 * reserved, which callers fill by single day, by list or by inclusive date range. Each day is
 * stored under the string that DateUtils.generateStringDate makes for it, so two Date values
 * giving the same string share one entry. decorate reads both sets each time a cell is drawn, so
 * set changes show only once cells are decorated again.
 */
package hds.aplications.com.mycasarenta.view.calendar;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.squareup.timessquare.CalendarCellDecorator;
import com.squareup.timessquare.CalendarCellView;

import hds.aplications.com.mycasarenta.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanvotra.common.com.DateUtils;

/**
 * Keeps the unavailable and reserved day sets that decide how each calendar cell is drawn. These
 * methods never leave a day in both sets: reserving a day removes it from unavailable, and an
 * already reserved day is not added as unavailable.
 */
public class DecoratorManager implements CalendarCellDecorator
{

    /**
     * Used only to resolve color resources in decorate.
     */
    private final Context context;
    /**
     * Maps a day key to the last Date stored for it; adding the same day again replaces the value
     * but keeps one entry.
     */
    private Map<String, Date> unavailableDays;
    private Map<String, Date> reservedDays;

    public DecoratorManager(Context context)
    {
        this.context = context;
        unavailableDays = new HashMap<>();
        reservedDays = new HashMap<>();
    }

    /**
     * Empties both sets, so on the next decorate pass every current-month cell gets the today or
     * default style.
     */
    public void restart()
    {
        unavailableDays = new HashMap<>();
        reservedDays = new HashMap<>();
    }

    /**
     * Every lookup, add and remove goes through this key, so changing it changes which dates count
     * as the same day.
     */
    public String generateKey(Date date)
    {
        return DateUtils.generateStringDate(date);
    }


    /**
     * Both ends are included; generateListDate shows how the range is walked.
     */
    public void addUnavailableDays(Date start, Date end)
    {
        List<Date> dates = generateListDate(start, end);
        addUnavailableDays(dates);
    }

    /**
     * Reserved days are skipped one at a time, so a range that crosses a reservation marks only
     * the free days.
     */
    public void addUnavailableDays(List<Date> dates)
    {
        for(Date date : dates)
        {
            addUnavailableDay(date);
        }
    }

    public void addUnavailableDay(Date date)
    {
        if(!isReservedDays(date))
        {
            unavailableDays.put(generateKey(date), date);
        }
    }

    /**
     * Removing a day that is not in the set does nothing.
     */
    public void removeUnavailableDays(List<Date> dates)
    {
        for(Date date : dates)
        {
            removeUnavailableDay(date);
        }
    }

    public void removeUnavailableDay(Date date)
    {
        unavailableDays.remove(generateKey(date));
    }

    public boolean isUnavailableDay(Date date)
    {
        if(unavailableDays.containsKey(generateKey(date)))
        {
            return true;
        }
        return false;
    }

    public void addReservedDays(Date start, Date end)
    {
        List<Date> dates = generateListDate(start, end);
        addReservedDays(dates);
    }

    public void addReservedDays(List<Date> dates)
    {
        for(Date date : dates)
        {
            addReservedDay(date);
        }
    }

    public void removeReservedDays(List<Date> dates)
    {
        for(Date date : dates)
        {
            removeReservedDay(date);
        }
    }

    /**
     * Unlike addUnavailableDay, nothing blocks this add, so a reservation always wins over an
     * unavailable mark.
     */
    public void addReservedDay(Date date)
    {
        if(isUnavailableDay(date))
        {
            removeUnavailableDay(date);
        }
        reservedDays.put(generateKey(date), date);
    }

    /**
     * Does not bring back an unavailable mark, because addReservedDay already dropped it.
     */
    public void removeReservedDay(Date date)
    {
        reservedDays.remove(generateKey(date));
    }

    public boolean isReservedDays(Date date)
    {
        if(reservedDays.containsKey(generateKey(date)))
        {
            return true;
        }
        return false;
    }

    /**
     * Walks one calendar day at a time from dateFirst, comparing only day, month and year, until
     * it reaches dateSecond's day, then appends dateSecond itself. Example: 3 May 10:00 to 5 May
     * 08:00 gives 3 May 10:00, 4 May 10:00, 5 May 08:00. If both fall on the same day, the list
     * holds only dateSecond. dateFirst must not be on a later day than dateSecond.
     */
    public List<Date> generateListDate(Date dateFirst, Date dateSecond)
    {
        List<Date> dates = new ArrayList<>();
        Calendar cal0 = DateUtils.getCalendar(dateFirst);
        int day0 = cal0.get(Calendar.DAY_OF_MONTH);
        int month0 = cal0.get(Calendar.MONTH);
        int year0 = cal0.get(Calendar.YEAR);
        Calendar cal1 = DateUtils.getCalendar(dateSecond);
        int day1 = cal1.get(Calendar.DAY_OF_MONTH);
        int month1 = cal1.get(Calendar.MONTH);
        int year1 = cal1.get(Calendar.YEAR);
        while(day0 != day1 || month0 != month1 || year0 != year1)
        {
            // Each date is added before stepping, so the end day comes only from the final add
            // after the loop.
            dates.add(dateFirst);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateFirst);
            // Calendar.add carries into month and year, e.g. 31 Dec plus one day gives 1 Jan of
            // the next year.
            cal.add(Calendar.DATE, 1);
            dateFirst = cal.getTime();
            cal0 = DateUtils.getCalendar(dateFirst);
            day0 = cal0.get(Calendar.DAY_OF_MONTH);
            month0 = cal0.get(Calendar.MONTH);
            year0 = cal0.get(Calendar.YEAR);
        }
        dates.add(dateSecond);
        return dates;
    }

    @Override
    public void decorate(CalendarCellView cellView, Date date)
    {
        // Branch order sets priority: other-month cells first, then unavailable over reserved, then
        // today. Selected cells skip the unavailable and reserved styles so the selector drawables
        // can show the selection.
        if (!cellView.isCurrentMonth())
        {
            cellView.setBackgroundResource(R.drawable.calendar_day_no_current);
            cellView.setTextColor(ContextCompat.getColor(context, R.color.calendar_day_no_current_month));
        }
        else if (isUnavailableDay(date) && !cellView.isSelected() )
        {
            // Unavailable and reserved cells share one text color and differ only by background
            // shape.
            cellView.setBackgroundResource(R.drawable.calendar_day_not_available_shape);
            cellView.setTextColor(ContextCompat.getColor(context, R.color.calendar_text_selected));
        }
        else if (isReservedDays(date) && !cellView.isSelected() )
        {
            cellView.setBackgroundResource(R.drawable.calendar_day_reserved_shape);
            cellView.setTextColor(ContextCompat.getColor(context, R.color.calendar_text_selected));
        }
        else if (cellView.isToday())
        {
            cellView.setBackgroundResource(R.drawable.calendar_today_selector);
            cellView.setTextColor(ContextCompat.getColor(context, R.color.calendar_text_selector));
        }
        else
        {
            cellView.setBackgroundResource(R.drawable.calendar_bg_selector);
            cellView.setTextColor(ContextCompat.getColor(context, R.color.calendar_text_selector));
        }
    }
}
