/*
 * Shows the stored statistics of the signed-in user's first accommodation and refreshes them from
 * the server on request. loadStatistics reads the stored records and merges the first two into the
 * statistics field. It then writes counts, percentages and billing totals into the layout's views.
 * synchronizeToServer replaces the stored records with those returned by the server and calls
 * loadStatistics again, so both paths end in the same rendering.
 */
package hds.aplications.com.mycasarenta.view.activities;

import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.models.Accommodation;
import hds.aplications.com.mycasarenta.models.Statistics;
import hds.aplications.com.mycasarenta.models.User;
import hds.aplications.com.mycasarenta.repositories.StatisticsRepository;
import hds.aplications.com.mycasarenta.services.StatisticsClient;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import lanvotra.common.com.MessageToast;
import lanvotra.common.com.receivers.WifiReceiver;
import lanvotra.common.com.repositories.BaseRepository;
import lanvotra.common.com.services.Util.ProcessRetrofitError;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivityStatistics extends ActivityBase {

    private ImageButton fabBtnSync;
    /**
     * Record currently displayed, after the first two stored records are merged; null when none
     * are stored.
     */
    Statistics statistics;


    /**
     * Choosing this screen's own drawer entry only closes the drawer.
     */
    @Override
    protected void onStatistics() {
        drawer.closeDrawer(GravityCompat.START);

    }


    @Override
    protected void initialize() {
        super.initialize();
        activityTitle = getResources().getString(R.string.statistics_title);

        View viewItem = View.inflate(context, R.layout.content_statistics, null);
        content.addView(viewItem);


        fabBtnSync = (ImageButton) findViewById(R.id.fab_btn_sync);
        fabBtnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronizeToServer();
            }
        });

        // Fills the views from local storage at startup; a network refresh only happens when the
        // button is tapped.
        loadStatistics();
    }


    private void loadStatistics() {
        User user = SAppData.getInstance().getUser();
        if (user != null) {
            List<Statistics> statisticsList = user.getAccommodations().get(0).getStatistics(false);
            // With two or more records the first is the base. The second's ranking points, place
            // and destination place replace it only when positive, while its category is always
            // taken, even if null. Records past the second are ignored. E.g. base place 12 with
            // second place 0 keeps 12; second place 7 shows 7.
            if (statisticsList != null && statisticsList.size() >= 2) {
                statistics = statisticsList.get(0);
                Statistics statistics2 = statisticsList.get(1);
                if (statistics2.getRankingPoints() != null && statistics2.getRankingPoints() > 0) {
                    statistics.setRankingPoints(statistics2.getRankingPoints());
                }
                if (statistics2.getPlace() != null && statistics2.getPlace() > 0) {
                    statistics.setPlace(statistics2.getPlace());
                }
                if (statistics2.getDestinationPlace() != null && statistics2.getDestinationPlace() > 0) {
                    statistics.setDestinationPlace(statistics2.getDestinationPlace());
                }

                statistics.setCategory(statistics2.getCategory());
            } else if (statisticsList != null && statisticsList.size() == 1) {
                statistics = statisticsList.get(0);
            } else {
                statistics = null;
            }
            // With no user or no records nothing is written, so the views keep their layout
            // defaults.
            if (statistics != null) {
                // The start date shows only the day, and the end date shows day, Spanish
                // standalone month name and year, giving one "Del … al …" label.
                SimpleDateFormat sdf = new SimpleDateFormat("dd", new Locale("es", "ES"));
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd LLLL yyyy", new Locale("es", "ES"));

                String date = "Del " + sdf.format(statistics.getStartDate()) + " al " + sdf2.format(statistics.getEndDate());
                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.date)).setText(date);

                String rankingPoints;
                // Missing counters are shown as "0" rather than "null".
                if (statistics.getRankingPoints() != null) {
                    rankingPoints = String.valueOf(statistics.getRankingPoints());
                } else {
                    rankingPoints = "0";
                }
                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.ranking_points)).setText(rankingPoints);

                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.category)).setText(statistics.getStringCategory());

                //noinspection ConstantConditions
                ((ImageView) findViewById(R.id.category_image)).setImageResource(statistics.getImageCategory());

                String place;
                if (statistics.getPlace() != null) {
                    place = String.valueOf(statistics.getPlace());
                } else {
                    place = "0";
                }
                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.place)).setText(place);

                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.destination_place_)).setText(statistics.getAccommodation().getDestination() + ":");
                String destinationPlace;
                if (statistics.getDestinationPlace() != null) {
                    destinationPlace = String.valueOf(statistics.getDestinationPlace());
                } else {
                    destinationPlace = "0";
                }
                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.destination_place)).setText(destinationPlace);

                String visits;
                if (statistics.getVisits() != null) {
                    visits = String.valueOf(statistics.getVisits());
                } else {
                    visits = "0";
                }
                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.visits)).setText(visits);

                Integer totalSol = statistics.getTotalRequest();
                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.total_sol)).setText(String.valueOf(totalSol));

                String available;
                if (statistics.getAvailable() != null) {
                    available = String.valueOf(statistics.getAvailable());
                } else {
                    available = "0";
                }

                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.available)).setText(available);

                String unavailable;
                if (statistics.getUnavailable() != null) {
                    unavailable = String.valueOf(statistics.getUnavailable());
                } else {
                    unavailable = "0";
                }
                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.unavailable)).setText(unavailable);

                // Each percentage is 100 × count ÷ total requests, e.g. 10 available of 40
                // requests gives 25.0 and shows "25.00%". A zero total leaves all three at 0.00%.
                Double total = (double) totalSol;
                Double ap = 0.0;
                Double up = 0.0;
                Double rp = 0.0;
                if (!total.equals(0.0)) {
                    ap = 100 * statistics.getAvailable() / total;
                    up = 100 * statistics.getUnavailable() / total;
                    rp = 100 * statistics.getTotalReserved() / total;
                }


                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.available_per)).setText(String.format("%.2f", ap) + "%");
                ((TextView) findViewById(R.id.unavailable_per)).setText(String.format("%.2f", up) + "%");
                ((TextView) findViewById(R.id.total_reserved_per)).setText(String.format("%.2f", rp) + "%");

                //noinspection ConstantConditions
                ((TextView) findViewById(R.id.available_facturation)).setText(statistics.getAvailableFacturation() + " cuc");
                ((TextView) findViewById(R.id.unavailable_facturation)).setText(statistics.getUnavailableFacturation() + " cuc");
                ((TextView) findViewById(R.id.total_reserved)).setText(String.valueOf(statistics.getTotalReserved()));
                ((TextView) findViewById(R.id.total_facturation)).setText(statistics.getTotalFacturation() + " cuc");
                ((TextView) findViewById(R.id.current_month_facturation)).setText(statistics.getCurrentMonthFacturation() + " cuc");
            }
        }
    }

    private void synchronizeToServer() {
        // Statistics only refresh over the network; offline there is no SMS fallback, just an
        // error toast.
        if (!WifiReceiver.isOnline(context)) {
            MessageToast.showError(context, getString(R.string.no_internet_connection));
        } else {
            loadingMask.show(context.getString(R.string.updating_statistics));
            final StatisticsClient statisticsClient = new StatisticsClient(context);
            retrofit.Callback<Accommodation> callback = new retrofit.Callback<Accommodation>() {
                @Override
                public void success(Accommodation accommodation, Response response) {
                    loadingMask.hide();

                    // The server's accommodation is matched to the stored one by idRef; the stored
                    // object is kept and only its statistics are replaced.
                    Accommodation localAccommodation = (Accommodation) BaseRepository.getByIdRef(accommodation.getIdRef(), Accommodation.class);

                    // Old records are deleted first so the new ones do not pile up next to stale
                    // ones when the list is read back.
                    List<Statistics> statisticses = localAccommodation.getStatistics(false);
                    for (Statistics statistics : statisticses) {
                        statistics.delete();
                    }
                    localAccommodation.setStatistics(accommodation.getStatistics(true));
                    StatisticsRepository.saveFromAccommodation(localAccommodation);

                    // Re-renders from storage, so the screen shows exactly what was saved.
                    loadStatistics();
                    MessageToast.showSuccess(context, context.getString(R.string.sync_info_alert_success));

                }

                @Override
                public void failure(RetrofitError error) {
                    loadingMask.hide();
                    ProcessRetrofitError.showError(error, getApplicationContext());
                }
            };
            statisticsClient.getAll(callback);
        }

    }
}
