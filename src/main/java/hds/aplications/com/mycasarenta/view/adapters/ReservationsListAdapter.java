/*
 * Backs a ListView whose rows come from one list of ActiveAndroid models of three kinds: ModelDate
 * month headers, UDetails entries (a room, a date range and an optional reason) and client
 * Reservations. getView picks the row builder by instanceof and hands UDetails and Reservation
 * rows to an optional BuilderView when one is set. Row buttons open dialogs that edit or delete a
 * UDetails record, show reservation details, or cancel a reservation by SMS when WifiReceiver
 * reports no connection and by a Retrofit call otherwise. Each local change ends by calling the
 * optional Listener's afterUpdate, and a LoadMask, when given, covers the wait for a cancel.
 */
package hds.aplications.com.mycasarenta.view.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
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

/**
 * The adapter holds the activity because the dialogs need its support FragmentManager and an
 * activity-themed AlertDialog.Builder, while the plain context is used for inflating views and
 * reading strings.
 */
public class ReservationsListAdapter extends BaseAdapter {

    private final Context context;
    private ListView listViewReservations;
    private List<Model> reservations;
    private final List<Integer> colors;
    private LoadMask loadingMask;
    private final AppCompatActivity activity;
    private Listener listener;
    private BuilderView builderView;
    /**
     * Shared SmsReceiver singleton; SMS cancels register a listener on it and rely on it to report
     * when their own message is sent.
     */
    SmsReceiver smsReceiver = SmsReceiver.getInstance();

    public ReservationsListAdapter(Context context, AppCompatActivity activity, List<Model> reservations, ListView listViewReservations, LoadMask loadingMask) {
        this.context = context;
        this.activity = activity;
        this.reservations = reservations;
        this.listViewReservations = listViewReservations;
        this.loadingMask = loadingMask;

        this.colors = new ArrayList<>();
        int lastColor = 0;
        for (Model model : reservations) {
            if (model instanceof ModelDate) {
                lastColor = ((ModelDate) model).getColor();
            }
            if (lastColor % 2 == 0) {
                colors.add(ContextCompat.getColor(context, android.R.color.white));
            } else {
                colors.add(ContextCompat.getColor(context, R.color.reservation_x));
            }
        }
    }

    public List<Model> getReservations() {
        return reservations;
    }

    /**
     * Replaces the backing list and asks the ListView to redraw, so callers use this after
     * reloading data instead of changing the old list in place.
     */
    public void setReservations(List<Model> reservations) {
        this.reservations = reservations;
        this.notifyDataSetChanged();
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Refreshes one reservation row in place, without rebuilding the list, by finding the first
     * Reservation whose idRef matches and passing its on-screen row to the BuilderView. It does
     * nothing visible when no BuilderView is set.
     */
    public void updateViewOfReservation(long idRefReservation) {
        for (int i = 0; i < reservations.size(); i++) {
            final Model model = reservations.get(i);
            if (model instanceof Reservation) {
                Reservation reservation = (Reservation) model;
                if (reservation.getIdRef() == idRefReservation) {
                    if (builderView != null) {
                        // ListView children cover only the rows on screen, so the child index is
                        // the list position minus the first visible position; for example, list
                        // position 12 with first visible position 10 is child 2.
                        View v = listViewReservations.getChildAt(i -
                                listViewReservations.getFirstVisiblePosition());
                        builderView.updateReservationView(reservation, v);
                        break;
                    }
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

    /**
     * The id is the position itself, so ids shift whenever rows are added or removed before a
     * given row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row is inflated on every call and the passed rowView is not reused. If the model is
     * none of the three handled types, the incoming rowView is returned unchanged.
     */
    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        final Model model = reservations.get(position);

        if (model instanceof UDetails) {
            if (builderView != null) {
                rowView = builderView.udetail((UDetails) model, parent, position);
            } else {
                rowView = createViewUdetail((UDetails) model, parent, position);
            }
        } else if (model instanceof Reservation) {
            if (builderView != null) {
                rowView = builderView.reservation((Reservation) model, parent, position);
            } else {
                rowView = createViewReservation((Reservation) model, parent, position);
            }
        } else if (model instanceof ModelDate) {
            // Date headers are always built here, even when a BuilderView is set, since
            // BuilderView has no method for them.
            rowView = createViewDate((ModelDate) model, parent);
        }

        return rowView;
    }

    /**
     * Builds a UDetails row showing its date range in day-month form, the room and the reason, and
     * wires the remove and edit buttons. The position is kept so the list can scroll back to this
     * row after an edit.
     */
    public View createViewUdetail(final UDetails uDetails, ViewGroup parent, final int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_model_udetail, parent, false);
        SimpleDateFormat format = new SimpleDateFormat("dd-MM", Locale.getDefault());

        TextView text = (TextView) rowView.findViewById(R.id.item_udetail_text);
        String room = uDetails.getRoom().toString();
        text.setText("Desde " + format.format(uDetails.getDateFrom()) + " al " +
                format.format(uDetails.getDateTo()) + ".\n" + room);

        TextView reason = (TextView) rowView.findViewById(R.id.item_udetail_reason);
        // An empty or null reason hides the reason view entirely, so the row takes no space for
        // it.
        if (uDetails.getReason() != null && !uDetails.getReason().isEmpty()) {
            reason.setText(uDetails.getReason());
        } else {
            reason.setVisibility(View.GONE);
        }

        // Removal asks for confirmation in a Question dialog; only the yes button changes data,
        // the no button just closes the dialog.
        rowView.findViewById(R.id.udetail_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = activity.getSupportFragmentManager();
                final Question question = new Question();
                question.setTitle(context.getString(R.string.question_delete))
                        .setQuestion(context.getString(R.string.question_delete_reservation))
                        .setTitleYesBnt(context.getString(R.string.btn_yes))
                        .setTitleNoBnt(context.getString(R.string.btn_no))
                        .setOnClickYes(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                question.dismiss();
                                MessageToast.showInfo(context, context.getString(R.string.info_delete));
                                // The record is deleted first, then ModificationRepository is
                                // given the removed range's start and end dates and the room, so
                                // the modification data covering that span is updated for the
                                // room.
                                uDetails.delete();
                                List<Date> list = new ArrayList<Date>();
                                list.add(uDetails.getDateFrom());
                                list.add(uDetails.getDateTo());
                                ModificationRepository.updateModification(list, uDetails.getRoom());
                                if (listener != null) {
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
                question.show(fm, "tagConfirmacion");

            }
        });

        // Editing opens a dialog preloaded with the current reason; save writes whatever text is
        // in the box, including an empty string, and cancel leaves the record as it was.
        rowView.findViewById(R.id.udetail_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                final View view = View.inflate(context, R.layout.edit_udetail, null);
                alert.setView(view);

                final AlertDialog dlg = alert.show();

                final EditText editText = (EditText) view.findViewById(R.id.udetail_edit_text);
                editText.setText(uDetails.getReason());
                view.findViewById(R.id.udetail_edit_save).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        uDetails.setReason(editText.getText().toString());
                        uDetails.save();
                        if (listener != null) {
                            listener.afterUpdate();
                        }
                        // afterUpdate may reload the list, so the selection is set again
                        // afterwards to bring the edited row back into view.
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
     * Builds a client reservation row with dates, room, client name and email, and wires the
     * cancel and detail buttons.
     */
    public View createViewReservation(final Reservation reservation, ViewGroup parent, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_model_reservation, parent, false);
        SimpleDateFormat format = new SimpleDateFormat("dd-MM", Locale.getDefault());
        // The end date shown is one day after the stored dateTo; for example, a stored dateTo of
        // 14-03 is displayed as "al 15-03". UDetails rows show their dateTo without this shift.
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(reservation.getDateTo());
        toCal.add(Calendar.DATE, 1);
        TextView text = (TextView) rowView.findViewById(R.id.item_reservation_text);
        String room = reservation.getRoom().toString();
        text.setText("Desde " + format.format(reservation.getDateFrom()) + " al " +
                format.format(toCal.getTime()) + ".\n" + room);

        TextView clientName = (TextView) rowView.findViewById(R.id.item_reservation_client);
        clientName.setText(reservation.getUserName());

        TextView clientEMail = (TextView) rowView.findViewById(R.id.item_reservation_client_email);
        clientEMail.setText(reservation.getUserEmail());

        rowView.findViewById(R.id.reservation_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBooking(reservation);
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
     * Static so it can be called with any context able to host an AlertDialog; here the adapter
     * passes its activity. The close button only dismisses the dialog.
     */
    public static void showDetail(Reservation reservation, Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final View view = View.inflate(context, R.layout.detail_reservation, null);
        alert.setView(view);
        final AlertDialog dlg = alert.show();

        // Detail dates include the year, and the end date gets the same one-day shift as the list
        // row.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(reservation.getDateTo());
        toCal.add(Calendar.DATE, 1);

        TextView adults = (TextView) view.findViewById(R.id.adults);
        adults.setText(String.valueOf(reservation.getAdults()));

        TextView childrens = (TextView) view.findViewById(R.id.childrens);
        childrens.setText(String.valueOf(reservation.getChildrens()));

        TextView mont = (TextView) view.findViewById(R.id.mont);
        // The home price is shown as its string value followed by the literal " CUC" suffix.
        mont.setText(reservation.getPriceInHome() + " CUC");

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(reservation.getUserName());

        TextView country = (TextView) view.findViewById(R.id.country);
        country.setText(reservation.getCountry());

        TextView from = (TextView) view.findViewById(R.id.from);
        from.setText(format.format(reservation.getDateFrom()));

        TextView to = (TextView) view.findViewById(R.id.to);
        to.setText(format.format(toCal.getTime()));

        TextView nights = (TextView) view.findViewById(R.id.nights);
        nights.setText(String.valueOf(reservation.getNights()));

        TextView roomType = (TextView) view.findViewById(R.id.room_type);
        roomType.setText(reservation.getRoom().getRoomType().getName());

        view.findViewById(R.id.alert_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }

    /**
     * Month header row: the date is formatted as full month name and year in Spanish, then
     * upper-cased regardless of the device locale.
     */
    public View createViewDate(ModelDate modelDate, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_model_date, parent, false);
        SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy", new Locale("es", "ES"));
        TextView text = (TextView) rowView.findViewById(R.id.item_date_text);
        String date = format.format(modelDate.getDate());
        text.setText(date.toUpperCase());
        return rowView;
    }

    /**
     * Asks for a cancellation reason before sending anything. The connection check here only
     * chooses which question text to show; the send path is chosen by a second check when yes is
     * pressed, so the two can differ if connectivity changes while the dialog is open.
     */
    private void cancelBooking(final Reservation reservation) {

        FragmentManager fm = activity.getSupportFragmentManager();
        final String question = !WifiReceiver.isOnline(context) ? context.getString(R.string.question_cancel_reservation_sms) :
                context.getString(R.string.question_cancel_reservation);
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        final View view = View.inflate(context, R.layout.cancel_booking_reason, null);
        alert.setView(view);

        final AlertDialog dlg = alert.show();

        TextView text = (TextView) view.findViewById(R.id.question_text);
        text.setText(question);

        final EditText cancellationReason = (EditText) view.findViewById(R.id.cancellation_reason);
        view.findViewById(R.id.question_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reason = cancellationReason.getText().toString();
                // An empty reason keeps the dialog open and shows a toast, so no cancel is sent
                // without a reason.
                if (reason != null && !reason.isEmpty()) {
                    sendCancelBooking(reservation, reason, !WifiReceiver.isOnline(context));
                    dlg.dismiss();
                } else {
                    MessageToast.showInfo(context, context.getString(R.string.cancellation_reason_required));
                }
            }
        });

        view.findViewById(R.id.question_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }

    /**
     * Sends the cancel either by SMS or through ReservationClient. In both paths the local
     * reservation is marked cancelled only after the send succeeds, so a failed call leaves it
     * unchanged.
     */
    private void sendCancelBooking(final Reservation reservation, String reason, boolean sms) {
        MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(context);
        String mobile;
        // The SMS destination is the remembered mobile number when the application has one,
        // otherwise a fixed fallback number; it is only used by the SMS path.
        if (myCasaRenta.isRememberMovile()) {
            mobile = myCasaRenta.getMobileRemember();
        } else {
            mobile = "5355500000";
        }

        // The mask is shown before either path starts and is hidden by the sent callback or by the
        // Retrofit success or failure callback.
        showLoadingMask(context.getString(R.string.cancelation_send));

        // Both paths carry the same payload, the reservation idRef and the reason joined by a
        // dash; for example idRef 42 with reason "late" gives "42-late".
        final String cancelationdata = reservation.getIdRef() + "-" + reason;
        if (sms) {

            Sms smsToSend = new Sms();
            smsToSend.setAddress(mobile);
            // The SMS body puts the ActivitiesUtil cancel header and a colon in front of the
            // payload, so the text reads like "HEADER:42-late".
            String msg = ActivitiesUtil.HEAD_CANCEL_BOOKING
                    + ":" + cancelationdata;
            smsToSend.setMsg(msg);

            // Only the sent callback acts; received, processing and delivered are left empty, so
            // none of them affects the cancel.
            SmsReceiver.Listener listener = new SmsReceiver.Listener() {

                @Override
                public void received(Context context, Sms sms) {
                }

                @Override
                public void sent(Context context, Sms sms) {
                    // Reports of other messages are not this cancel's.
                    if (sms != smsToSend)
                        return;
                    // The listener removes itself from the shared SmsReceiver on its own "sent"
                    // report, so the local cancel runs once per send. It does not wait for
                    // "delivered".
                    smsReceiver.removeListener(this);
                    updateCancelReservation(reservation);
                    hideLoadingMask();
                }

                @Override
                public void processing(Context context, Sms sms) {
                }

                @Override
                public void delivered(Context context, Sms sms) {
                }
            };
            // The listener is registered before sending so a sent report that arrives quickly is
            // not missed.
            smsReceiver.addListener(listener);
            smsReceiver.sendSMS(smsToSend, context);

        } else {
            ReservationClient reservationClient = new ReservationClient(context);
            // On failure the mask is hidden and ProcessRetrofitError reports the error, while the
            // reservation keeps its current status.
            Callback<Result> callback = new Callback<Result>() {

                @Override
                public void success(Result s, Response response) {
                    updateCancelReservation(reservation);
                    hideLoadingMask();
                }

                @Override
                public void failure(RetrofitError error) {
                    hideLoadingMask();
                    ProcessRetrofitError.showError(error, context);
                }
            };
            reservationClient.addCancelBooking(cancelationdata, callback);
        }
    }

    /**
     * Applies a confirmed cancel locally: sets the CANCELLED status, saves the reservation, lets
     * the listener refresh, then shows a toast.
     */
    private void updateCancelReservation(Reservation reservation) {

        // The status is looked up by the name ReservationStatus.CANCELLED, so that row must exist
        // among the ReservationStatus records.
        ReservationStatus status = (ReservationStatus) BaseRepository.getByName(ReservationStatus.CANCELLED, ReservationStatus.class);
        reservation.setStatus(status);

        // Saving before afterUpdate means a listener that reloads from the database already sees
        // the cancelled status.
        reservation.save();

        if (listener != null) {
            listener.afterUpdate();
        }

        MessageToast.showInfo(context, context.getString(R.string.sending_cancel));
    }

    /**
     * The loading mask is optional; both show and hide are skipped when none was passed to the
     * constructor.
     */
    public void showLoadingMask(String text) {
        if (loadingMask != null) {
            loadingMask.show(text);
        }
    }

    public void hideLoadingMask() {
        if (loadingMask != null) {
            loadingMask.hide();
        }
    }

    /**
     * Setting a BuilderView takes over UDetails and Reservation rows from the built-in builders
     * and enables updateViewOfReservation.
     */
    public void setBuilderView(BuilderView builderView) {
        this.builderView = builderView;
    }

    /**
     * Called after a UDetails delete, a UDetails reason save and a confirmed reservation cancel,
     * so the owner can reload the list.
     */
    public interface Listener {
        public void afterUpdate();
    }

    /**
     * Lets the owner supply its own UDetails and Reservation rows; updateReservationView receives
     * the reservation and its current on-screen row to refresh it in place.
     */
    public interface BuilderView {
        public View udetail(UDetails uDetails, ViewGroup parent, int position);

        public View reservation(Reservation reservation, ViewGroup parent, int position);

        public void updateReservationView(Reservation reservation, View v);
    }
}
