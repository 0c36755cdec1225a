/*
 * Saves each Statistics entry of an accommodation through the base class's actionOverList with
 * ACTION_SAVE. A listener prepares each item before the save and links it back to the
 * accommodation.
 */
package hds.aplications.com.mycasarenta.repositories;

import com.activeandroid.Model;

import hds.aplications.com.mycasarenta.models.Accommodation;
import hds.aplications.com.mycasarenta.models.Statistics;

import java.util.Date;
import java.util.List;

import lanvotra.common.com.repositories.BaseRepository;

public class StatisticsRepository extends BaseRepository {
    public StatisticsRepository() { cls = Statistics.class; }

    public static void saveFromAccommodation(Accommodation accommodation) {
        // The anonymous listener captures this list and accommodation, so neither may be
        // reassigned.
        List<Statistics> statisticses = accommodation.getStatistics(true);
        actionOverList(ACTION_SAVE, statisticses, new Listener() {
            @Override
            public boolean preActionItem(Model object) {
                // indexOf uses equals, so position 0 is found by an equality search for each item,
                // not by loop position.
                Statistics statistics = (Statistics)object;
                statistics.setAccommodation(accommodation);
                //first item of the list gets the current date as end date
                if(statisticses.indexOf(statistics) == 0)
                    statistics.setEndDate(new Date());
                return true;
            }

            @Override
            public boolean postActionItem(Model object) {
                return true;
            }

            @Override
            public void endAction() {

            }
        });
    }
}
