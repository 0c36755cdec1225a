/*
 * Shows the signed-in user's UDetails and Reservation records for their first accommodation as one
 * list, and sends pending room changes to the server. loadReservationsAndUDetails reads both
 * record lists and merges them by start date. It uses addAll to insert a coloured ModelDate
 * separator whenever the month or year changes, then hands the list to a ReservationsListAdapter
 * whose afterUpdate callback reloads it. The rooms field filled during loading feeds both the sync
 * dialog in actionSave and the HTTP callback. The dialog sends over HTTP when the device is online
 * and by SMS otherwise.
 */
package hds.aplications.com.mycasarenta.view.activities;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.Model;

import hds.aplications.com.mycasarenta.MyCasaRenta;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.common.dialogs.Alert;
import hds.aplications.com.mycasarenta.common.receivers.SmsReceiver;
import hds.aplications.com.mycasarenta.models.Accommodation;
import hds.aplications.com.mycasarenta.models.ModelDate;
import hds.aplications.com.mycasarenta.models.Modification;
import hds.aplications.com.mycasarenta.models.ModificationRoom;
import hds.aplications.com.mycasarenta.models.Reservation;
import hds.aplications.com.mycasarenta.models.Room;
import hds.aplications.com.mycasarenta.models.Sms;
import hds.aplications.com.mycasarenta.models.UDetails;
import hds.aplications.com.mycasarenta.models.User;
import hds.aplications.com.mycasarenta.repositories.ReservationRepository;
import hds.aplications.com.mycasarenta.repositories.UDetailsRepository;
import hds.aplications.com.mycasarenta.services.UDetailsClient;
import hds.aplications.com.mycasarenta.view.HidingScrollListener;
import hds.aplications.com.mycasarenta.view.adapters.ReservationsListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lanvotra.common.com.DateUtils;
import lanvotra.common.com.MessageToast;
import lanvotra.common.com.receivers.WifiReceiver;
import lanvotra.common.com.services.Util.ProcessRetrofitError;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fechas de reservaciones
 */

public class ActivityReservations extends ActivityBase {
    /**
     * Backed by the merged adapter built in loadReservationsAndUDetails, which replaces the
     * adapter on every reload.
     */
    private ListView listViewReservations;

    /**
     * Container of the floating sync button; the scroll listener hides it while scrolling one way
     * and shows it again the other way.
     */
    private RelativeLayout fabRelativeLayout;
    private ImageButton fabBtnSync;
    /**
     * Separator added most recently; each new separator gets this one's color plus one, and every
     * load resets it to color 1, so the first separator of a list has color 2.
     */
    private ModelDate lastModelDate;
    /**
     * Rooms of the first accommodation as of the last load, or an empty list with no user;
     * actionSave builds its pending-modification map from them and synchronizeToServer matches
     * server rooms against them.
     */
    private List<Room> rooms;


    /**
     * Rebuilds the whole list from storage after the adapter changes a record, so ordering and
     * month separators stay consistent.
     */
    private final ReservationsListAdapter.Listener reservationsListener = new ReservationsListAdapter.Listener() {
        @Override
        public void afterUpdate() {
            loadReservationsAndUDetails();
        }
    };


    @Override
    protected void initialize() {
        super.initialize();
        activityTitle = getResources().getString(R.string.reservations_title);

        View viewItem = View.inflate(context, R.layout.content_reservations, null);
        content.addView(viewItem);

        // Must be assigned before the load at the end of this method, which sets the adapter on
        // it.
        listViewReservations = (ListView) findViewById(R.id.reservations_list);

        // With no user, or no records, the adapter is empty and this placeholder view is shown
        // instead.
        listViewReservations.setEmptyView(findViewById(R.id.empty_list_view_reservations));

        listViewReservations.setOnScrollListener(new HidingScrollListener() {
            @Override
            public void onHide() {
                ActivityReservations.this.hideViews();
            }

            @Override
            public void onShow() {
                ActivityReservations.this.showViews();
            }

        });


        fabRelativeLayout = (RelativeLayout) findViewById(R.id.fab_relative_layout);


        fabBtnSync = (ImageButton) findViewById(R.id.fab_btn_sync);
        fabBtnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionSave();
            }
        });

        // Runs last because it needs listViewReservations and loadingMask ready.
        loadReservationsAndUDetails();
    }


    private void hideViews() {
        fabRelativeLayout.setVisibility(View.GONE);
    }

    private void showViews() {
        fabRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Choosing this screen's own drawer entry only closes the drawer.
     */
    @Override
    protected void onReservations() {
        drawer.closeDrawer(GravityCompat.START);

    }

    /**
     * Agrega el modelo a la lista, precedido de un separador de fecha cuando cambia el mes o el año
     */
    private void addAll(List<Model> all, Model model) {
        // Only UDetails and Reservation are expected; any other Model would fail the Reservation
        // cast.
        Date actualDate;
        if (model instanceof UDetails) {
            actualDate = ((UDetails) model).getDateFrom();
        } else {
            actualDate = ((Reservation) model).getDateFrom();
        }
        // The last element is always a record, never a separator, because a separator is always
        // followed by its record in the same call.
        Date lastDate = null;
        if (all.size() > 0) {
            Model lastModel = all.get(all.size() - 1);
            if (lastModel instanceof UDetails) {
                lastDate = ((UDetails) lastModel).getDateFrom();
            } else {
                lastDate = ((Reservation) lastModel).getDateFrom();
            }

        }
        // An empty list, or a last record without a start date, always opens with a separator.
        if (lastDate == null) {
            ModelDate modelDate = new ModelDate();
            modelDate.setColor(lastModelDate.getColor() + 1);
            modelDate.setDate(actualDate);
            lastModelDate = modelDate;
            all.add(modelDate);
        } else {
            int actualMonth = DateUtils.getCalendar(actualDate).get(Calendar.MONTH);
            int lastMonth = DateUtils.getCalendar(lastDate).get(Calendar.MONTH);
            int actualYear = DateUtils.getCalendar(actualDate).get(Calendar.YEAR);
            int lastYear = DateUtils.getCalendar(lastDate).get(Calendar.YEAR);
            // Year is checked too, so the same month in two different years still gets its own
            // separator; e.g. records in January, February, February give separator, record,
            // separator, record, record, with colors 2 and 3.
            if (actualMonth != lastMonth || actualYear != lastYear) {
                ModelDate modelDate = new ModelDate();
                modelDate.setColor(lastModelDate.getColor() + 1);
                modelDate.setDate(actualDate);
                lastModelDate = modelDate;
                all.add(modelDate);
            }
        }

        all.add(model);
    }

    /**
     * Rebuilds the whole list and a new adapter on each call; it is also the reload path after
     * edits and after a successful HTTP sync.
     */
    private void loadReservationsAndUDetails() {
        User user = SAppData.getInstance().getUser();
        if (user == null) {
            rooms = new ArrayList<>();
        } else {
            // get(0) requires the user to have at least one accommodation; only that first one is
            // shown.
            rooms = user.getAccommodations().get(0).getRooms(false);
        }
        lastModelDate = new ModelDate();
        lastModelDate.setColor(1);
        UDetailsRepository uDetailsRepository = new UDetailsRepository();
        ReservationRepository reservationRepository = new ReservationRepository();

        // Staying null when there is no user makes the merge loop below skip, leaving an empty
        // list.
        List<Model> uDetailses = null;
        List<Model> reservations = null;
        if (user != null) {
            Accommodation accommodation = user.getAccommodations().get(0);
            uDetailses = uDetailsRepository.getAllByAcc(accommodation);
            reservations = reservationRepository.getAllByAcc(accommodation);
        }
        List<Model> all = new ArrayList<>();
        // Mezcla ambas listas ordenadas por fecha de inicio
        while ((uDetailses != null && uDetailses.size() > 0) || (reservations != null && reservations.size() > 0)) {
            UDetails uDetails = null;
            Reservation reservation = null;
            if (uDetailses != null && uDetailses.size() > 0) {
                uDetails = (UDetails) uDetailses.get(0);
            }
            if (reservations != null && reservations.size() > 0) {
                reservation = (Reservation) reservations.get(0);
            }

            // One list exhausted: the rest of the other list is drained in its own order.
            if (uDetails != null && reservation == null) {//add uDetails
                addAll(all, uDetails);
                uDetailses.remove(uDetails);
            } else if (uDetails == null && reservation != null) {//Add reservation
                addAll(all, reservation);
                reservations.remove(reservation);
            } else if (uDetails != null && uDetails.getDateFrom().before(reservation.getDateFrom())) {//Add uDetail
                addAll(all, uDetails);
                uDetailses.remove(uDetails);
            } else {
                if (reservations != null) {
                    addAll(all, reservation);
                    reservations.remove(reservation);
                }
            }
        }

        // The adapter also gets the list view and loading mask so it can show progress during its
        // own updates.
        ReservationsListAdapter reservationsAdapter = new ReservationsListAdapter(
                this, this, all, listViewReservations, loadingMask);

        reservationsAdapter.setListener(reservationsListener);

        listViewReservations.setAdapter(reservationsAdapter);
    }


    /**
     * Connectivity is read once when the dialog opens; going online or offline while it is open
     * does not change the send path.
     */
    private void actionSave() {
        boolean viaSMS = !WifiReceiver.isOnline(context);

        //Cargar los roomCheckeds con los ModificationRoom
        final Map<Long, ModificationRoom> modificationRoomMap = new LinkedHashMap<>();
        ActivitiesUtil.loadModificationRoomMap(rooms, modificationRoomMap);

        // With no pending modifications no dialog opens, only the info toast at the end.
        if (modificationRoomMap.size() > 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            View view = View.inflate(context, R.layout.confirmation_sync, null);
            alert.setView(view);
            final AlertDialog dlg = alert.show();

            final TextView textViewCost = (TextView) view.findViewById(R.id.sync_cost_sms);
            if (viaSMS) {
                ((TextView) view.findViewById(R.id.sync_info_text)).setText(getString(R.string.sync_info_alert_message_to_server_via_sms));
                textViewCost.setVisibility(View.VISIBLE);
                // SMS cost depends on the selected rooms, so it is recomputed on every checkbox
                // change below.
                String cost = ActivitiesUtil.getCostUpdateCalendarRooms(modificationRoomMap);
                textViewCost.setText("Costo de: " + cost + " mensaje(s)");

            }

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.sync_rooms);


            // One checkbox row per room that has a pending modification.
            for (ModificationRoom modificationRoom : modificationRoomMap.values()) {
                View viewItem = View.inflate(context, R.layout.item_room_sync, null);
                CheckBox checkBox = (CheckBox) viewItem.findViewWithTag("checkBox");
                checkBox.setText(modificationRoom.room.toString());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            modificationRoomMap.put(modificationRoom.room.getId(), modificationRoom);
                        } else {
                            modificationRoomMap.remove(modificationRoom.room.getId());
                        }
                        // viaSMS is captured from the enclosing method, so the cost label only
                        // updates for the SMS path.
                        if (viaSMS) {
                            textViewCost.setVisibility(View.VISIBLE);
                            String cost = ActivitiesUtil.getCostUpdateCalendarRooms(modificationRoomMap);
                            textViewCost.setText("Costo de: " + cost + " mensaje(s)");
                        }
                    }
                });
                linearLayout.addView(viewItem);
            }

            View viewCancel = view.findViewById(R.id.sync_cancel);
            viewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dlg.dismiss();
                }
            });

            view.findViewById(R.id.sync_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving with every room unchecked only shows a hint and keeps the dialog
                    // open.
                    if (modificationRoomMap.size() == 0) {
                        MessageToast.showInfo(context, getString(R.string.select_room));

                    } else {
                        // Payload is built from the rooms still checked, in the format for the
                        // chosen path.
                        String stringAllAvailability = ActivitiesUtil.getStringUpdateCalendarRooms(modificationRoomMap, viaSMS);
                        if (viaSMS) {

                            MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(context);
                            // Without coverage nothing is sent and only the alert is shown; the
                            // confirmation dialog is still dismissed below.
                            if (!myCasaRenta.hasCoverage()) {
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                final Alert alert = new Alert();
                                alert
                                        .setTitle(getString(R.string.no_coverage))
                                        .setInfo(getString(R.string.no_coverage_info))
                                        .setTitleAcceptBnt(context.getString(R.string.btn_accept))
                                        .setOnClickAccept(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                            }
                                        });
                                alert.show(fragmentManager, "tagConfirmacion");
                            } else {
                                synchronizeToServerViaSms(modificationRoomMap, stringAllAvailability);
                            }
                        } else {
                            synchronizeToServer(stringAllAvailability);
                        }
                        // Closes the dialog whether a send started or the coverage alert was
                        // shown.
                        dlg.dismiss();
                    }


                }
            });
        } else {
            // Nothing pending: informs the user that availability is already synchronised.
            MessageToast.showInfo(context, getString(R.string.is_sync_availability));
        }
    }

    /**
     * Enviar datos al servidor via mensaje de texto sms
     * @param stringAllAvailability string con todas las modificaciones
     */
    private void synchronizeToServerViaSms(final Map<Long, ModificationRoom> modificationRoomMap, String stringAllAvailability) {
        // The mask stays visible until the sent callback hides it; no other callback hides it.
        loadingMask.show(context.getString(R.string.updating_calendar));
        MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(context);

        // Fixed address used unless a remembered mobile is stored in the application.
        String mobile = "5300000001";
        if (myCasaRenta.isRememberMovile()) {
            mobile = myCasaRenta.getMobileRemember();
        }

        final Sms sms = new Sms();
        sms.setAddress(mobile);
        sms.setMsg(stringAllAvailability);

        // Shared receiver instance; the listener is registered before sending so the sent event
        // reaches it.
        final SmsReceiver smsReceiver = SmsReceiver.getInstance();
        SmsReceiver.Listener listener = new SmsReceiver.Listener() {
            @Override
            public void received(Context context, Sms sms) {

            }

            @Override
            public void sent(Context context, Sms sms) {
                // Removes itself on the first sent event so a later SMS does not trigger this
                // cleanup again.
                smsReceiver.removeListener(this);
                // Only rooms still checked in the dialog lose their pending modification.
                // Unchecked rooms keep theirs for a later sync. The list is not rebuilt on this
                // path. The listener of an earlier, failed send of the same room finds it gone.
                for (ModificationRoom modificationRoom : modificationRoomMap.values()) {
                    Modification modification = modificationRoom.room.getModification();
                    if (modification != null)
                        modification.delete();
                }


                loadingMask.hide();
                MessageToast.showSuccess(getApplicationContext(), getApplicationContext().getString(R.string.sync_info_alert_success));

            }

            @Override
            public void processing(Context context, Sms sms) {
            }

            @Override
            public void delivered(Context context, Sms sms) {
            }
        };
        smsReceiver.addListener(listener);
        smsReceiver.sendSMS(sms, context);
    }


    /**
     * Enviar los datos al servidor
     *
     * @param stringAllAvailability string con todas las modificaciones
     */
    private void synchronizeToServer(String stringAllAvailability) {
        loadingMask.show(context.getString(R.string.updating_calendar));
        // The server answers with the accommodation, whose rooms carry the current records.
        final UDetailsClient udc = new UDetailsClient(getApplicationContext());

        retrofit.Callback<Accommodation> callback = new retrofit.Callback<Accommodation>() {
            @Override
            public void success(Accommodation accommodation, Response response) {
                loadingMask.hide();
                MessageToast.showSuccess(getApplicationContext(), getApplicationContext().getString(R.string.sync_info_alert_success));
                // Each server room is matched to a local room by idRef. The local UDetails and
                // reservations are replaced with the server's, and that room's pending
                // modification is deleted. The list is then reloaded once all rooms are processed.
                List<Room> serverRooms = accommodation.getRooms(true);
                for (Room serverRoom : serverRooms) {
                    for (Room room : rooms) {
                        if (room.getIdRef() == serverRoom.getIdRef()) {//encontrado el la habitacion
                            UDetailsRepository.setUDetails(room, serverRoom.getuDetailses(true));
                            ReservationRepository.setReservations(room, serverRoom.getReservations(true));
                            Modification modification = room.getModification();
                            modification.delete();
                        }
                    }
                }
                loadReservationsAndUDetails();
            }

            @Override
            public void failure(RetrofitError error) {
                loadingMask.hide();
                // On failure the pending modifications stay stored, so the same rooms appear again
                // in the next sync dialog.
                ProcessRetrofitError.showError(error, getApplicationContext());
            }
        };
        // The request body is the availability string built from the selected rooms.
        udc.updateCalendarRoom(stringAllAvailability, callback);
    }


    /**
     * The button icon shows which send path a tap would take: the sync icon when online, the mail
     * icon when sync would go by SMS.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (WifiReceiver.isOnline(getApplicationContext())) {
            fabBtnSync.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vector_sync));
        } else {
            //noinspection deprecation
            fabBtnSync.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_email));
        }
    }

    /**
     * Connectivity-change callback from the base activity; switches the icon to the SMS look
     * without waiting for a resume.
     */
    @Override
    protected void offOnline() {
        super.offOnline();
        //noinspection deprecation
        fabBtnSync.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_email));
    }

    /**
     * Restores the sync icon when connectivity returns.
     */
    @Override
    protected void online() {
        super.online();
        fabBtnSync.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vector_sync));
    }
}
