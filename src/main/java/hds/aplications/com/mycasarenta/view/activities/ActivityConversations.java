/*
 * Lists the reservations of the signed-in user's first accommodation as conversation rows and
 * opens the message screen for a reservation when its row is tapped. Each row shows the stay
 * dates, CAS code, guest name and two message counts. loadReservations reads the reservations,
 * fills conversationDetailMap with the counts from readDetal and hands a reordered list to
 * ConversationsListAdapter, which calls back into builderView to build and refresh rows. The map
 * is shared state: createViewReservation reads it when a row is built and updateReservationView
 * overwrites an entry when a row is refreshed. The list reloads on every resume and whenever the
 * SUpdater singleton reports new messages.
 */
package hds.aplications.com.mycasarenta.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Model;

import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.common.SUpdater;
import hds.aplications.com.mycasarenta.models.Accommodation;
import hds.aplications.com.mycasarenta.models.Message;
import hds.aplications.com.mycasarenta.models.Reservation;
import hds.aplications.com.mycasarenta.models.UDetails;
import hds.aplications.com.mycasarenta.models.User;
import hds.aplications.com.mycasarenta.repositories.ReservationRepository;
import hds.aplications.com.mycasarenta.view.adapters.ConversationsListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityConversations extends ActivityBase {


    /**
     * Maps a reservation id to its read and unread counts. Each loadReservations call replaces it
     * with a new map, so rows only see counts from the latest load or a later refresh.
     */
    Map<Long, ConversationDetail> conversationDetailMap;
    private ListView listViewReservations;
    ConversationsListAdapter conversationsListAdapter;
    private SUpdater.Listener sUpdaterListener;

    /**
     * Row callbacks for the adapter. Reservation rows are built by createViewReservation, and a
     * refresh recomputes the counts, stores them so later rebuilds use them, and writes them into
     * the given view when it is not null.
     */
    private final ConversationsListAdapter.BuilderView builderView = new ConversationsListAdapter.BuilderView() {
        @Override
        public View reservation(Reservation reservation, ViewGroup parent, int position) {

            return createViewReservation(reservation, parent, position);
        }

        @Override
        public View udetail(UDetails uDetails, ViewGroup parent, int position) {
            return null;
        }

        @Override
        public void updateReservationView(Reservation reservation, View v) {
            // The first element of readDetal is taken as the read count and the second as the
            // unread count, the same order loadReservations uses.
            int[] counts = reservation.readDetal();
            ConversationDetail conversationDetail = new ConversationDetail(counts[0], counts[1]);
            conversationDetailMap.put(reservation.getId(), conversationDetail);
            if (conversationDetail != null && v != null) {
                ((TextView) v.findViewById(R.id.xread)).setText(String.valueOf(conversationDetail.read));
                ((TextView) v.findViewById(R.id.xno_read)).setText(String.valueOf(conversationDetail.noRead));
            }
        }
    };

    @Override
    protected void initialize() {
        super.initialize();
        // Only a non-empty list of new messages triggers a reload, which rebuilds the map and
        // replaces the adapter. An empty or null list leaves the current rows as they are.
        sUpdaterListener = new SUpdater.Listener() {
            @Override
            public boolean startPostDelayed(int id) {
                return false;
            }

            @Override
            public boolean postFindNotifications(List<SUpdater.NotificationTemp> notifications) {
                return false;
            }

            @Override
            public boolean postFindMessage(List<Message> messages) {
                if(messages!=null && messages.size()>0) {
                    loadReservations();
                }
                return true;
            }

        };
        activityTitle = getResources().getString(R.string.conversation_title);

        View viewItem = View.inflate(context, R.layout.content_conversations, null);
        content.addView(viewItem);
        listViewReservations = (ListView) findViewById(R.id.reservations_list);
        listViewReservations.setEmptyView(findViewById(R.id.empty_list_view_reservations));
    }

    @Override
    protected void onConversations() {
        // Choosing this screen's own drawer entry only closes the drawer.
        drawer.closeDrawer(Gravity.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadReservations();
    }


    private void loadReservations() {
        ReservationRepository reservationRepository = new ReservationRepository();
        User sAppUser = SAppData.getInstance().getUser();
        // Only the first accommodation is shown, so the user must have at least one; an empty list
        // makes get(0) throw.
        Accommodation accommodation = sAppUser.getAccommodations().get(0);
        List<Model> all = reservationRepository.getAllByAcc(accommodation);

        List<Model> withOutNotification = new ArrayList<>();
        List<Model> withNotification = new ArrayList<>();
        conversationDetailMap = new HashMap<>();
        for (Model model : all) {
            Reservation reservation = (Reservation) model;

            int[] counts = reservation.readDetal();
            ConversationDetail conversationDetail = new ConversationDetail(counts[0], counts[1]);
            conversationDetailMap.put(reservation.getId(), conversationDetail);
            // Any unread count above zero moves the reservation to the front group. Order inside
            // each group stays as the repository returned it.
            if (counts[1] > 0) {
                withNotification.add(model);
            } else
                withOutNotification.add(model);
        }
        // Reservations with unread messages are listed first
        withNotification.addAll(withOutNotification);
        // A fresh adapter replaces the previous one on every load instead of updating it in place.
        conversationsListAdapter = new ConversationsListAdapter(ActivityConversations.this, this, withNotification, listViewReservations, loadingMask);
        conversationsListAdapter.setBuilderView(builderView);
        listViewReservations.setAdapter(conversationsListAdapter);
    }

    public View createViewReservation(final Reservation reservation, ViewGroup parent, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_model_reservation_c, parent, false);
        // The departure shown is one day after dateTo. When dateTo is the last day of a month,
        // Calendar.add rolls over to the 1st of the next month.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(reservation.getDateTo());
        toCal.add(Calendar.DATE, 1);
        {
            TextView textView = (TextView) rowView.findViewById(R.id.item_reservation_text);
            textView.setText("Llegada: " + sdf.format(reservation.getDateFrom()) +
                    " Salida: " + sdf.format(toCal.getTime()));
        }
        {
            TextView textView = (TextView) rowView.findViewById(R.id.item_reservation_cas);
            textView.setText("CAS" + reservation.getCas());
        }
        {
            TextView textView = (TextView) rowView.findViewById(R.id.item_reservation_client);
            textView.setText(reservation.getUserName());
        }
        // Counts come from the map filled in loadReservations or updated by a refresh. A
        // reservation missing from it keeps whatever the layout shows by default.
        ConversationDetail conversationDetail = conversationDetailMap.get(reservation.getId());
        if (conversationDetail != null) {
            ((TextView) rowView.findViewById(R.id.xread)).setText(String.valueOf(conversationDetail.read));
            ((TextView) rowView.findViewById(R.id.xno_read)).setText(String.valueOf(conversationDetail.noRead));
        }

        // The listener sits on the reservation_id view inside the row, not on the list item. It
        // passes the reservation id under the key held in R.string.RESERVATION_ID, so
        // ActivityMessages must read the id with that same key.
        rowView.findViewById(R.id.reservation_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityConversations.this, ActivityMessages.class);
                String keyReservationId = context.getResources().getString(R.string.RESERVATION_ID);
                Bundle bundle = new Bundle();
                bundle.putLong(keyReservationId, reservation.getId());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        return rowView;
    }


    private class ConversationDetail {
        public int read;
        public int noRead;

        public ConversationDetail(int read, int noRead) {
            this.read = read;
            this.noRead = noRead;
        }
    }

    @Override
    protected void addListeners() {
        // Registers the listener built in initialize, so this hook relies on initialize having run
        // first. removeListeners undoes it with the same instance.
        super.addListeners();
        SUpdater sUpdater = SUpdater.getInstance();
        sUpdater.addListener(sUpdaterListener);
    }

    @Override
    protected void removeListeners() {
        super.removeListeners();
        SUpdater sUpdater = SUpdater.getInstance();
        sUpdater.removeListener(sUpdaterListener);
    }
}
