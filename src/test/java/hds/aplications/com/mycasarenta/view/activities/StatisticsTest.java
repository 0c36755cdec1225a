/*
 * Checks the statistics screen. Each test logs in, opens the screen through the availability
 * screen's statistics option and reads its TextViews as strings. One test compares the first
 * stored entry's rendered fields with fixed values. The other edits that entry in the database
 * first, then presses sync offline and online and checks both the screen and storage.
 */
package hds.aplications.com.mycasarenta.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import hds.aplications.com.mycasarenta.AppTest;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.models.Statistics;

public class StatisticsTest extends AppTest {

    /**
     * Under Robolectric a click that starts an activity only records the request, so the
     * statistics screen is then started explicitly from what nextStarted returns for the
     * availability screen.
     */
    private ActivityStatistics openStatistics() {
        ActivityAvailability availability = login(ActivityAvailability.class, USER, PASSWORD);
        availability.findViewById(R.id.option_statistics).performClick();
        return start(ActivityStatistics.class, nextStarted(availability));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the entries kept for the logged-in user's first accommodation, so assertions can check
     * storage and not only the screen.
     */
    private static List<Statistics> stored() {
        return SAppData.getInstance().getUser().getAccommodations().get(0).getStatistics(false);
    }

    @Test
    public void showsTheFirstEntryWithTheSecondsRanking() {
        ActivityStatistics statistics = openStatistics();

        // Only ten characters are compared: "Del " and " al " take eight, so the date's text from
        // index 8 on must be two characters long, and the end date after " al " is left unchecked.
        assertEquals("Del " + server.date(-30).substring(8) + " al ", text(statistics, R.id.date).substring(0, 10));
        assertEquals("1850", text(statistics, R.id.ranking_points));
        assertEquals("14", text(statistics, R.id.place));
        assertEquals("3", text(statistics, R.id.destination_place));
        assertEquals("Trinidad:", text(statistics, R.id.destination_place_));
        assertEquals("Oro", text(statistics, R.id.category));
        assertEquals("320", text(statistics, R.id.visits));
        assertEquals("15", text(statistics, R.id.total_sol));
        assertEquals("80.00%", text(statistics, R.id.available_per));
        assertEquals("20.00%", text(statistics, R.id.unavailable_per));
        assertEquals("60.00%", text(statistics, R.id.total_reserved_per));
        assertEquals("840.0 cuc", text(statistics, R.id.available_facturation));
        assertEquals("1450.5 cuc", text(statistics, R.id.total_facturation));
        assertEquals("310.0 cuc", text(statistics, R.id.current_month_facturation));
    }

    @Test
    public void syncReplacesTheStoredStatisticsAndNeedsAConnection() {
        ActivityAvailability availability = login(ActivityAvailability.class, USER, PASSWORD);
        Statistics first = stored().get(0);
        // Saving a changed entry before the screen opens shows that the screen reads storage: it
        // shows 7, not the 320 the server sends.
        first.setVisits(7);
        first.save();
        availability.findViewById(R.id.option_statistics).performClick();
        ActivityStatistics statistics = start(ActivityStatistics.class, nextStarted(availability));
        assertEquals("7", text(statistics, R.id.visits));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back later; with null the connectivity
        // manager reports no active network, and the sync click then only shows the no-connection
        // toast.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        statistics.findViewById(R.id.fab_btn_sync).performClick();
        assertEquals(statistics.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        statistics.findViewById(R.id.fab_btn_sync).performClick();
        String done = statistics.getString(R.string.sync_info_alert_success);
        // Sync finishes asynchronously, so the test waits for its success toast; seeing 320 again
        // with two stored entries shows the local edit was overwritten by the server's data.
        await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("320", text(statistics, R.id.visits));
        assertEquals(2, stored().size());
    }
}
