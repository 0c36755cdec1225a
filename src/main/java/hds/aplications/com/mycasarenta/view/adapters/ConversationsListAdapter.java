/*
 * Supplies the rows of a ListView from a mixed list of models, drawing month headers, blocked-date
 * entries and guest reservations with a separate layout for each. getView picks the builder by the
 * runtime type of each item. Rows for the first two kinds come from a plugged-in BuilderView when
 * one is set, or otherwise from this adapter's own inflaters. Row buttons open confirmation or
 * edit dialogs that change the stored models and then call the optional Listener so the owner can
 * reload the list. Cancelling a reservation goes by SMS or by a server call, depending on
 * connectivity when the user confirms, and shows the loading mask while it runs.
 */
package hds.aplications.com.mycasarenta.view.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Model;

import hds.aplications.com.mycasarenta.MyCasaRenta;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.dialogs.Question;
import hds.aplications.com.mycasarenta.common.receivers.SmsReceiver;
import hds.aplications.com.mycasarenta.models.ModelDate;
import hds.aplications.com.mycasarenta.models.Reservation;
import hds.aplications.com.mycasarenta.models.ReservationStatus;
import hds.aplications.com.mycasarenta.models.Result;
import hds.aplications.com.mycasarenta.models.Sms;
import hds.aplications.com.mycasarenta.models.UDetails;
import hds.aplications.com.mycasarenta.repositories.ModificationRepository;
import hds.aplications.com.mycasarenta.services.ReservationClient;
import hds.aplications.com.mycasarenta.view.LoadMask;
import hds.aplications.com.mycasarenta.view.activities.ActivitiesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lanvotra.common.com.MessageToast;
import lanvotra.common.com.receivers.WifiReceiver;
import lanvotra.common.com.repositories.BaseRepository;
import lanvotra.common.com.services.Util.ProcessRetrofitError;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConversationsListAdapter extends BaseAdapter {

    private final Context context;
    private final AppCompatActivity activity;
    /**
     * Holds UDetails, Reservation and ModelDate items in display order. The adapter reads this
     * list but never adds to or removes from it, so the owner replaces it through setReservations
     * after each change.
     */
    private List<Model> reservations;
    private ListView listViewReservations;
    private Listener listener;
    private LoadMask loadingMask;
    /**
     * Process-wide SMS receiver shared with the rest of the app. The cancel-by-SMS path adds a
     * listener to it and removes that listener again once the message is reported as sent.
     */
    SmsReceiver smsReceiver = SmsReceiver.getInstance();
    /**
     * When null, rows are built by createViewUdetail and createViewReservation, and
     * updateViewOfReservation does nothing.
     */
    private BuilderView builderView;

    public ConversationsListAdapter(Context context, AppCompatActivity activity, List<Model> reservations, ListView listViewReservations, LoadMask loadingMask) {
        this.context = context;
        this.activity = activity;
        this.reservations = reservations;
        this.listViewReservations = listViewReservations;
        this.loadingMask = loadingMask;
    }

    public List<Model> getReservations() {
        return reservations;
    }

    /**
     * Swapping the list must be followed by notifyDataSetChanged so the ListView asks for its
     * count and rows again.
     */
    public void setReservations(List<Model> reservations) {
        this.reservations = reservations;
        notifyDataSetChanged();
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Refreshes one reservation row in place without rebuilding the list, and only through the
     * BuilderView. The search stops at the first Reservation whose idRef matches, so a duplicate
     * id later in the list is never refreshed.
     */
    public void updateViewOfReservation(long idRefReservation) {
        for(int i = 0;i < reservations.size();i++){
            Model model = reservations.get(i);
            if(model instanceof Reservation){
                Reservation reservation = (Reservation) model;
                if(reservation.getIdRef() == idRefReservation){
                    if(builderView==null) {
                        return;
                    }
                    // ListView only keeps child views for visible rows, so the list position
                    // becomes a child index by subtracting the first visible position. For
                    // example, item 12 with item 10 at the top is child 2. For a row that is off
                    // screen this index falls outside the children.
                    View v = listViewReservations.getChildAt(i - listViewReservations.getFirstVisiblePosition());
                    builderView.updateReservationView(reservation, v);
                    return;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return reservations.size();
    }

    @Override
    public Object getItem(int position) {
        return reservations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not stable across a call to setReservations.
        return position;
    }

    /**
     * A new row view is inflated on every call and the recycled rowView is replaced. If an item is
     * none of the three handled types, the incoming rowView is returned unchanged.
     */
    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        Model model = reservations.get(position);
        if(model instanceof UDetails){
            if(builderView==null) {
                rowView = createViewUdetail((UDetails)model, parent, position);
            }else {
                rowView = builderView.udetail((UDetails) model, parent, position);
            }
        } else if(model instanceof Reservation) {
            if(builderView==null) {
                rowView = createViewReservation((Reservation)model, parent, position);
            }else {
                rowView = builderView.reservation((Reservation)model, parent,position);
            }
        } else if(model instanceof ModelDate){
            rowView = createViewDate((ModelDate)model, parent);
        }
        return rowView;
    }

    /**
     * Builds a row for a blocked date range: both dates formatted as day-month, the room text, and
     * the reason, which is hidden when it is null or empty. The remove button asks for
     * confirmation before deleting, and the edit button opens a dialog to change the reason.
     */
    public View createViewUdetail(final UDetails uDetails, ViewGroup parent, final int position){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_model_udetail, parent, false);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM", Locale.getDefault());
        TextView tvText = (TextView) rowView.findViewById(R.id.item_udetail_text);
        String room = uDetails.getRoom().toString();
        tvText.setText("Desde "+sdf.format(uDetails.getDateFrom())+" al "+sdf.format(uDetails.getDateTo())+".\n"+room);
        final TextView tvReason = (TextView) rowView.findViewById(R.id.item_udetail_reason);
        if(uDetails.getReason()!=null && !uDetails.getReason().isEmpty()) {
            tvReason.setText(uDetails.getReason());
        }else {
            tvReason.setVisibility(View.GONE);
        }
        rowView.findViewById(R.id.udetail_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                final Question question = new Question();
                question.setTitle(context.getString(R.string.question_delete))
                        .setQuestion(context.getString(R.string.question_delete_reservation))
                        .setTitleYesBnt(context.getString(R.string.btn_yes))
                        .setTitleNoBnt(context.getString(R.string.btn_no))
                        .setOnClickYes(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // On confirmation the record is deleted first. The dates and room
                                // are then read from the same in-memory object and passed to
                                // ModificationRepository as a two-element list, from then to to,
                                // before the owner is told to reload.
                                question.dismiss();

                                MessageToast.showInfo(context, context.getString(R.string.info_delete));
                                uDetails.delete();
                                List<Date> paramsDate = new ArrayList<>();
                                paramsDate.add(uDetails.getDateFrom());
                                paramsDate.add(uDetails.getDateTo());
                                ModificationRepository.updateModification(paramsDate, uDetails.getRoom());

                                if(listener!=null) {
                                    listener.afterUpdate();
                                }
                            }
                        })
                        .setOnClickNo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                question.dismiss();
                            }
                        });

                question.show(fragmentManager, "tagConfirmacion");
            }
        });
        rowView.findViewById(R.id.udetail_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                View view = View.inflate(context, R.layout.edit_udetail, null);
                alert.setView(view);

                // The dialog is shown before its buttons are wired. The dismiss handlers reach it
                // through this final reference, which is why show() has to come first.
                final AlertDialog dlg = alert.show();

                final EditText editText = (EditText)view.findViewById(R.id.udetail_edit_text);
                editText.setText(uDetails.getReason());

                view.findViewById(R.id.udetail_edit_save).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        // Saves whatever text was entered, including an empty string. After the
                        // owner reloads, the list scrolls back to this row's position.
                        uDetails.setReason(editText.getText().toString());
                        uDetails.save();
                        if (listener != null) {
                            listener.afterUpdate();
                        }
                        listViewReservations.setSelection(position);
                    }
                });

                view.findViewById(R.id.udetail_edit_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });
            }
        });
        return rowView;
    }

    /**
     * Builds a reservation row with the date range, room, guest name and email, plus buttons to
     * cancel and to show details. The position parameter is not read here.
     */
    public View createViewReservation(final Reservation reservation, ViewGroup parent, int position){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_model_reservation, parent, false);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM", Locale.getDefault());
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(reservation.getDateTo());
        // The end date shown is one day after the stored dateTo. For example, a dateTo of 14-03 is
        // shown as 15-03. showDetail applies the same shift.
        toCal.add(Calendar.DATE, 1);

        TextView tvText = (TextView) rowView.findViewById(R.id.item_reservation_text);
        String room = reservation.getRoom().toString();
        tvText.setText("Desde "+sdf.format(reservation.getDateFrom())+" al "+sdf.format(toCal.getTime())+".\n" + room);
        TextView tvName = (TextView) rowView.findViewById(R.id.item_reservation_client);
        tvName.setText(reservation.getUserName());
        TextView tvEmail = (TextView) rowView.findViewById(R.id.item_reservation_client_email);
        tvEmail.setText(reservation.getUserEmail());

        rowView.findViewById(R.id.reservation_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConversationsListAdapter.this.cancelBooking(reservation);
            }
        });

        rowView.findViewById(R.id.reservation_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetail(reservation, activity);
            }
        });

        return rowView;
    }
    /**
     * Static so other screens can show the same detail popup. The context must be able to host an
     * AlertDialog, which is why callers here pass the activity. Each field of the reservation is
     * copied into the inflated layout, and the close button only dismisses the dialog.
     */
    public static void showDetail(Reservation reservation, Context context){
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.detail_reservation, null);
        alert.setView(view);

        final AlertDialog dlg = alert.show();

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(reservation.getDateTo());
        toCal.add(Calendar.DATE, 1);

        TextView tvAdult = (TextView) view.findViewById(R.id.adults);
        tvAdult.setText(String.valueOf(reservation.getAdults()));
        TextView tvChilds = (TextView) view.findViewById(R.id.childrens);
        tvChilds.setText(String.valueOf(reservation.getChildrens()));
        TextView tvMont = (TextView) view.findViewById(R.id.mont);
        // The amount is shown as the stored price with a fixed currency suffix. No formatting is
        // applied.
        tvMont.setText(reservation.getPriceInHome()+" CUC");
        TextView tvName = (TextView) view.findViewById(R.id.name);
        tvName.setText(reservation.getUserName());
        TextView tvCountry = (TextView) view.findViewById(R.id.country);
        tvCountry.setText(reservation.getCountry());
        TextView tvIni = (TextView) view.findViewById(R.id.from);
        tvIni.setText(sdf.format(reservation.getDateFrom()));
        TextView tvEnd = (TextView) view.findViewById(R.id.to);
        tvEnd.setText(sdf.format(toCal.getTime()));
        TextView tvNights = (TextView) view.findViewById(R.id.nights);
        tvNights.setText(String.valueOf(reservation.getNights()));
        TextView tvRoom = (TextView) view.findViewById(R.id.room_type);
        // This reads through room, then room type, then name, so a reservation without a room or
        // room type cannot be shown.
        tvRoom.setText(reservation.getRoom().getRoomType().getName());
        view.findViewById(R.id.alert_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }
    /**
     * Header row showing the month name and year in Spanish, upper-cased, whatever the device
     * locale is.
     */
    public View createViewDate(ModelDate modelDate, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_model_date, parent, false);
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", new Locale("es", "ES"));
        TextView tvText = (TextView) rowView.findViewById(R.id.item_date_text);
        String date = sdf.format(modelDate.getDate());
        tvText.setText(date.toUpperCase());
        return rowView;
    }
    /**
     * Chooses the wording of the prompt from connectivity at the moment it opens. The SMS variant
     * is used when WifiReceiver reports offline.
     */
    private void cancelBooking(final Reservation reservation){
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String msg;
        if(!WifiReceiver.isOnline(context)) {
            msg = context.getString(R.string.question_cancel_reservation_sms);
        }else {
            msg = context.getString(R.string.question_cancel_reservation);
        }
        final Question question = new Question();
        question.setTitle(context.getString(R.string.question_cancel))
                .setQuestion(msg)
                .setTitleYesBnt(context.getString(R.string.btn_yes))
                .setTitleNoBnt(context.getString(R.string.btn_no))
                .setOnClickYes(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connectivity is checked again when Yes is tapped, so the channel
                        // actually used follows the state at confirmation time, not the wording
                        // the user saw.
                        ConversationsListAdapter.this.sendCancelBooking(reservation, !WifiReceiver.isOnline(context));
                        question.dismiss();
                    }
                })
                .setOnClickNo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        question.dismiss();
                    }
                });
        question.show(fragmentManager, "tagConfirmacion");
    }

    /**
     * viaSms chooses SMS over the server call. Both paths show the loading mask first and end in
     * updateCancelReservation only on success.
     */
    private void sendCancelBooking(final Reservation reservation, boolean viaSms){
        MyCasaRenta application = MyCasaRenta.getApplication(context);
        String mobile;
        // The sender number comes from the application settings when remembering is on. Otherwise
        // a fixed fallback number is used. It only feeds the SMS path.
        if(application.isRememberMovile()){
            mobile = application.getMobileRemember();
        }else {
            mobile = "5350000000";
        }
        showLoadingMask(context.getString(R.string.cancelation_send));

        final String idReservationRef = String.valueOf(reservation.getIdRef());
        if(viaSms){
            Sms sms = new Sms();
            sms.setAddress(mobile);
            // The SMS body is the cancel header, a colon and the reservation's idRef. For an idRef
            // of 42 it is HEAD_CANCEL_BOOKING followed by ":42".
            sms.setMsg(ActivitiesUtil.HEAD_CANCEL_BOOKING+":"+idReservationRef);
            SmsReceiver.Listener listener = new SmsReceiver.Listener() {
                @Override
                public void received(Context context, Sms sms) {

                }

                @Override
                public void sent(Context context, Sms sms) {
                    // The listener unregisters itself on the first sent event so that later SMS
                    // traffic cannot cancel this reservation again. The other three events are
                    // ignored.
                    smsReceiver.removeListener(this);
                    ConversationsListAdapter.this.updateCancelReservation(reservation);
                    hideLoadingMask();
                }

                @Override
                public void processing(Context context, Sms sms) {

                }

                @Override
                public void delivered(Context context, Sms sms) {

                }
            };
            // The listener is registered before sendSMS so the sent event for this message cannot
            // be missed.
            smsReceiver.addListener(listener);
            smsReceiver.sendSMS(sms, context);
        }else {
            ReservationClient reservationClient = new ReservationClient(context);
            Callback<Result> callBack = new Callback<Result>() {
                @Override
                public void success(Result result, Response response) {
                    updateCancelReservation(reservation);
                    hideLoadingMask();
                }

                @Override
                public void failure(RetrofitError error) {
                    hideLoadingMask();
                    ProcessRetrofitError.showError(error, context);
                }
            };
            reservationClient.addCancelBooking(idReservationRef, callBack);
        }
    }

    private void updateCancelReservation(Reservation reservation){
        // The cancelled status is looked up by its stored name, so a row named
        // ReservationStatus.CANCELLED must exist for the status to be set.
        ReservationStatus status = (ReservationStatus) BaseRepository.getByName(ReservationStatus.CANCELLED, ReservationStatus.class);
        reservation.setStatus(status);
        // The status change is saved locally before the owner reloads, so the reload already sees
        // the cancelled reservation. The toast comes last.
        reservation.save();
        if(listener!=null) {
            listener.afterUpdate();
        }
        MessageToast.showInfo(context, context.getString(R.string.sending_cancel));
    }

    /**
     * Both mask helpers do nothing when the adapter was built without a LoadMask.
     */
    public void showLoadingMask(String message){
        if(loadingMask!=null) {
            loadingMask.show(message);
        }
    }
    public void hideLoadingMask(){
        if(loadingMask!=null) {
            loadingMask.hide();
        }
    }

    public void setBuilderView(BuilderView builderView) {
        this.builderView = builderView;
    }

    /**
     * Callback for the owning screen, called after any local change made from a row: a delete, an
     * edit of the reason, or a cancellation.
     */
    public interface Listener{
        void afterUpdate();
    }

    /**
     * Lets the owner supply its own rows for blocked dates and reservations, and in-place updates
     * of a reservation row through updateReservationView. Month headers are not covered by this
     * interface.
     */
    public interface BuilderView {

        public View udetail(final UDetails uDetails, ViewGroup parent, final int position);

        public View reservation(final Reservation reservation, ViewGroup parent, int position);

        public void updateReservationView(final Reservation reservation, View view);
    }
}
