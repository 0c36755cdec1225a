package hds.aplications.com.mycasarenta.view.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hds.aplications.com.mycasarenta.MyCasaRenta;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.NotificationAdapter;
import hds.aplications.com.mycasarenta.common.ParseSms;
import hds.aplications.com.mycasarenta.common.dialogs.Alert;
import hds.aplications.com.mycasarenta.common.dialogs.Question;
import hds.aplications.com.mycasarenta.common.receivers.SmsReceiver;
import hds.aplications.com.mycasarenta.models.Result;
import hds.aplications.com.mycasarenta.models.Sms;
import hds.aplications.com.mycasarenta.services.UDetailsClient;
import hds.aplications.com.mycasarenta.view.LoadMask;
import hds.aplications.com.mycasarenta.view.activities.ActivitiesUtil;

import java.util.ArrayList;
import java.util.List;

import lanvotra.common.com.MessageToast;
import lanvotra.common.com.models.Notification;
import lanvotra.common.com.receivers.WifiReceiver;
import lanvotra.common.com.services.Util.ProcessRetrofitError;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Adaptador para crear la lista de notificaciones
 */
public class NotificationListAdapter extends BaseAdapter {

    private final Context context;
    private final AppCompatActivity activity;
    /**
     * This is the list that is displayed; it may be a filtered subset of notificationsBase.
     */
    private List<Notification> notifications;
    /**
     * This is the full set that filter() searches. It is replaced only by setNotifications().
     */
    private List<Notification> notificationsBase;
    private LoadMask loadingMask;

    private DrawerLayout drawer;

    /**
     * Receptor de sms usado para enviar las respuestas por sms
     */
    private final SmsReceiver smsReceiver = SmsReceiver.getInstance();

    /**
     * Constructor
     * @param context contexto
     * @param activity activity de la ventana
     * @param notifications notificaciones a mostrar
     * @param loadingMask variable para visualizar el mensaje de espera
     * @param lvLista, ListView donde se van a mostrar las notificaciones
     */
    public NotificationListAdapter(Context context,
                                   AppCompatActivity activity,
                                   List<Notification> notifications,
                                   LoadMask loadingMask,
                                   ListView lvLista) {

        this.context = context;
        this.activity = activity;
        this.notifications = notifications;
        // At first both fields refer to the same list. filter() later replaces only notifications,
        // while notificationsBase keeps the unfiltered set.
        this.notificationsBase = notifications;
        this.loadingMask = loadingMask;

        View emptyView = activity.findViewById(R.id.empty_view);

        // The empty view is attached only if the activity layout contains it. When it is there,
        // the ListView shows it whenever getCount() returns 0.
        if (emptyView != null) {
            lvLista.setEmptyView(emptyView);
        }

    }


    /**
     * Metodod para obtener la lista de notificaciones
     *
     * @return lista de notificaciones
     */
    public List<Notification> getNotifications() {
        return this.notifications;
    }

    /**
     * Metodo para establecer las notificaciones
     * @param newNotifications nuevas notificaciones
     */
    public void setNotifications(List<Notification> newNotifications) {
        // Both fields are reset to the new list, so any filter that was active is dropped.
        this.notificationsBase = newNotifications;
        this.notifications = newNotifications;
        notifyDataSetChanged();
    }

    /**
     * Metodo para obtener la cantidad de notificaciones
     * @return cantidad de notificaciones
     */
    @Override
    public int getCount() {
        return this.notifications.size();
    }

    /**
     * Metodo para obtener una notificacion
     * @param i notificacion a obtener
     * @return objeto notificacion
     */
    @Override
    public Object getItem(int i) {
        // The index here is the raw list index, not the reversed row order used by getView. For a
        // 5-item list, getItem(0) returns the element that getView draws in the last row.
        return this.notifications.get(i);
    }

    /**
     * Metodo para obtener el id de una notificacion
     * @param i posicion
     * @return id de la notificacion (su posicion)
     */
    @Override
    public long getItemId(int i) {
        // The id is the position, so ids change whenever the list or the filter changes.
        return i;
    }

    /**
     * Metodo para obtener la vista del elemento
     * @param position posicion del item en la lista
     * @param view, view recibida del adaptador
     * @param viewGroup view padre
     * @return vista del item
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {


        View rowView = null;

        // Las notificaciones se muestran en orden inverso
        int mPos = notifications.size() - 1 - position;

        // Rows are drawn in reverse list order. With 5 notifications, row 0 shows index 4 and row
        // 4 shows index 0, so the last element in the list appears at the top.
        final Notification notification = notifications.get(mPos);

        int notificationType = notification.getType();

        // TYPE_CONFIG and TYPE_CONFIRMATION_CODE, and any value not listed, fall into the default
        // branch. That branch builds a row with no close button, so those notifications cannot be
        // dismissed from this list.
        switch (notificationType) {

            case NotificationAdapter.TYPE_INMEDIATE_BOOKING:


                rowView = createViewInmediateBooking(notification, viewGroup);

                break;


            case NotificationAdapter.TYPE_CHECKIN:

                rowView = createViewCheckin(notification, viewGroup);

                break;


            case NotificationAdapter.TYPE_CANCELED_BOOKING:

                rowView = createViewBookinCancel(notification, viewGroup);
                break;

            case NotificationAdapter.TYPE_RESERVATION_PAID:

                // The reservation-paid and both complete-payment types inflate the same layout.
                // Reservation paid fills only the text, while the other two also set the title.
                rowView = createViewReservationPaid(notification, viewGroup);
                break;

            case NotificationAdapter.TYPE_COMPLETE_PAYMENT:

                rowView = createViewCompletePayment(notification, viewGroup);
                break;

            case NotificationAdapter.TYPE_COMPLETE_PAYMENT_DEPOSIT:

                rowView = createViewCompletePaymentExec(notification, viewGroup);
                break;

            case NotificationAdapter.TYPE_NEW_MESSAGE:

                rowView = createViewNewMessage(notification, viewGroup);
                break;

            case NotificationAdapter.TYPE_NEW_VERSION:

                rowView = createViewNewVersion(notification, viewGroup);
                break;

            case NotificationAdapter.TYPE_COMMENT_OWN:

                rowView = createViewCommentOwn(notification, viewGroup);
                break;


            default:

                rowView = createViewUnknown(notification, viewGroup);
                break;
        }


        return rowView;

    }

    /**
     * Metodo para crear un vista con notificacion de cancelacion de una reservacion
     * @param notification, notificacion a visualizar
     * @param viewGroup, grupo de vistas
     * @return view a visualizar
     */
    private View createViewBookinCancel(final Notification notification, ViewGroup viewGroup) {

        View rowView;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rowView = inflater.inflate(R.layout.item_notification_cancel_reservation, viewGroup, false);

        TextView textView = (TextView) rowView.findViewById(R.id.notification_text);
        textView.setText(notification.getText());

        ImageButton imageButtonClose = (ImageButton) rowView.findViewById(R.id.btn_close);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                closeNotification(notification);


            }
        });

        return rowView;
    }

    /**
     * Metodo para crear una vista de comentario añadido del propietario
     * @param notification notificación
     * @param viewGroup vista padre
     * @return nueva vista
     */
    private View createViewCommentOwn(final Notification notification, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.item_notification_comment_own, viewGroup, false);

        TextView textView = (TextView) rowView.findViewById(R.id.notification_text);
        textView.setText(notification.getText());

        ImageButton imageButtonClose = (ImageButton) rowView.findViewById(R.id.btn_close);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                closeNotification(notification);
            }
        });

        // Tapping the row body opens the owner comment from getReason(). The close button is a
        // separate target that asks to dismiss the notification instead.
        RelativeLayout btnDetail = (RelativeLayout) rowView.findViewById(R.id.btn_notification_comment_own);
        btnDetail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                viewDetailCommentOwn(notification);

            }
        });

        return rowView;

    }

    /**
     * Metodo para crear un vista de check in de notificacion
     * @param notification, notificacion
     * @param viewGroup, grupo de vistas
     * @return vista creada
     */
    private View createViewCheckin(final Notification notification, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.item_notification_checkin, viewGroup, false);

        TextView textView = (TextView) rowView.findViewById(R.id.notification_text);
        textView.setText(notification.getText());


        ImageButton imageButtonClose = (ImageButton) rowView.findViewById(R.id.btn_close);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                closeNotification(notification);
            }
        });

        return rowView;

    }


    /**
     * Metodo para crear la vista con notificacion de reservacion inmediata
     * @param notification notificacion a visualizar
     * @param viewGroup grupo de vista donde se crea la nueva vista
     * @return nueva vista
     */
    private View createViewInmediateBooking(final Notification notification, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.item_notification_inmediate_booking, viewGroup, false);


        // The availability and unavailability buttons lead to the same flow, differing only in the
        // flag they pass.
        RelativeLayout btnAvailability = (RelativeLayout) rowView.findViewById(R.id.btn_notification_availability);
        btnAvailability.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                answerInmediateBooking(true, notification);


            }
        });


        RelativeLayout btnUnAvailability = (RelativeLayout) rowView.findViewById(R.id.btn_notification_unavailability);
        btnUnAvailability.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                answerInmediateBooking(false, notification);

            }
        });


        TextView textView = (TextView) rowView.findViewById(R.id.notification_text);
        textView.setText(notification.getText());


        ImageButton imageButtonClose = (ImageButton) rowView.findViewById(R.id.btn_close);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                closeNotification(notification);


            }
        });

        return rowView;
    }


    /**
     * Metodo para crear una nueva vista con mensaje de reservacion confirmada y pregada
     * @param notification, notificacion con los datos de la nueva vista
     * @param viewGroup, grupo de vistas
     * @return vista con la notificacion
     */
    private View createViewReservationPaid(final Notification notification, ViewGroup viewGroup) {


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.item_notification_reservation_paid, viewGroup, false);

        TextView textView = (TextView) rowView.findViewById(R.id.notification_text);
        textView.setText(notification.getText());

        ImageButton imageButtonClose = (ImageButton) rowView.findViewById(R.id.btn_close);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                closeNotification(notification);
            }
        });

        return rowView;
    }


    /**
     * Metodo para crear una vista de una notificaion de reserva completa
     * @param notification, notificacion
     * @param viewGroup, grupo de vistas
     * @return vista creada
     */
    private View createViewCompletePayment(final Notification notification, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.item_notification_reservation_paid, viewGroup, false);

        TextView txtComment = (TextView) rowView.findViewById(R.id.notification_title);
        txtComment.setText(notification.getTitle());

        TextView txtText = (TextView) rowView.findViewById(R.id.notification_text);
        txtText.setText(notification.getText());

        ImageButton imageButtonClose = (ImageButton) rowView.findViewById(R.id.btn_close);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                closeNotification(notification);
            }
        });

        return rowView;
    }


    /**
     * Metodo para crear una vista de una notificaion de reserva completa
     * @param notification, notificacion
     * @param viewGroup, grupo de vistas
     * @return vista creada
     */
    private View createViewCompletePaymentExec(final Notification notification, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.item_notification_reservation_paid, viewGroup, false);

        TextView txtComment = (TextView) rowView.findViewById(R.id.notification_title);
        txtComment.setText(notification.getTitle());

        TextView txtText = (TextView) rowView.findViewById(R.id.notification_text);
        txtText.setText(notification.getText());

        ImageButton imageButtonClose = (ImageButton) rowView.findViewById(R.id.btn_close);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                closeNotification(notification);
            }
        });

        return rowView;
    }


    /**
     * Metodo para crear una vista con una notificacion de nuevo mensaje
     * @param notification, notificacion
     * @param viewGroup, grupo de vista
     * @return nueva vista
     */
    private View createViewNewMessage(final Notification notification, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.item_notification_new_message, viewGroup, false);

        TextView txtComment = (TextView) rowView.findViewById(R.id.notification_title);
        txtComment.setText(notification.getTitle());


        TextView txtText = (TextView) rowView.findViewById(R.id.notification_text);
        txtText.setText(notification.getText());


        ImageButton imageButtonClose = (ImageButton) rowView.findViewById(R.id.btn_close);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                closeNotification(notification);
            }
        });

        return rowView;
    }

    /**
     * Metodo para crear una vista con una notificacion de nueva version de la aplicacion movil
     * @param notification, notificacion
     * @param viewGroup, grupo de vistas
     * @return, nueva vista
     */
    private View createViewNewVersion(final Notification notification, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.item_notification_new_version, viewGroup, false);

        TextView txtComment = (TextView) rowView.findViewById(R.id.notification_title);
        txtComment.setText(notification.getTitle());


        TextView txtText = (TextView) rowView.findViewById(R.id.notification_text);
        txtText.setText(notification.getText());


        ImageButton imageButtonClose = (ImageButton) rowView.findViewById(R.id.btn_close);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                closeNotification(notification);
            }
        });


        View btnNewVersion = rowView.findViewById(R.id.btn_notification_new_version);
        btnNewVersion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The package of the running app is used, so the store page opened is always this
                // app's own listing.
                final String appPackageName = context.getPackageName();
                // If no installed app handles the market: scheme, startActivity throws
                // ActivityNotFoundException. In that case the same package id is opened as a web
                // store page instead.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        return rowView;
    }


    /**
     * Metodo para cerrar o eliminar una notificacion
     * @param notification notificacion
     */
    private void closeNotification(final Notification notification) {

        final FragmentManager fm =
                activity.getSupportFragmentManager();

        // A new dialog is built on every tap. Its listeners close over this notification, so a Yes
        // answer affects only the row that was tapped.
        final Question question = new Question();

        question.setQuestion(context.getString(R.string.question_close_notification))
                .setTitleYesBnt(context.getString(R.string.btn_yes))
                .setTitleNoBnt(context.getString(R.string.btn_no))
                .setOnClickYes(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        MessageToast.showInfo(context, notification.getText());

                        // Confirming is the only path that marks the notification as read, with
                        // the close reason. Choosing No leaves it untouched.
                        NotificationAdapter.readNotification(context, notification, R.string.reason_close);

                        question.dismiss();

                    }
                }).setOnClickNo(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                question.dismiss();
            }
        });

        // Every dialog in this adapter uses the same tag.
        question.show(fm, "tagConfirmacion");

    }

    /**
     * Metodo para crear una vista de una notificacion desconocida
     * @param notification, notificacion
     * @param viewGroup, grupo de vistas
     * @return vista creada
     */
    private View createViewUnknown(Notification notification, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // This layout has no close button or other listener, so the row is shown for reading only.
        View rowView = inflater.inflate(R.layout.item_notification_unknown, viewGroup, false);

        TextView textView = (TextView) rowView.findViewById(R.id.notification_text);
        textView.setText(notification.getText());


        return rowView;
    }


    /**
     * Metodo para visualizar el detalle del comentario de la notificacion
     * @param notification notificacion
     */
    private void viewDetailCommentOwn(final Notification notification) {

        final FragmentManager fm =
                activity.getSupportFragmentManager();

        final Alert alert = new Alert();

        // Each sentence break ". " becomes a line break so every sentence starts on its own line.
        // For example, "Limpio. Buena zona" is shown as two lines.
        String info = notification.getReason().replace(". ", ". \n");

        alert.setTitle(context.getString(R.string.comment_info_alert_title))
                .setInfo(info)
                .setTitleAcceptBnt(context.getString(R.string.btn_accept))
                .setOnClickAccept(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        alert.dismiss();
                    }
                });

        alert.show(fm, "tagConfirmacion");

    }

    /**
     * metodo para responder la disponibilidad de una reservacion inmediata
     *
     * @param available, true si la reservacion esta disponible
     * @param notification notificacion de la reservacion
     */
    private void answerInmediateBooking(final boolean available,
                                        final Notification notification) {

        final FragmentManager fm =
                activity.getSupportFragmentManager();


        // When the device is online, the answer goes straight to the service with no confirmation
        // dialog. Only the offline case asks whether to send the answer by SMS instead.
        if (WifiReceiver.isOnline(context)) {

            sendResponse(available, notification, false);

        } else {

            final Question question = new Question();

            question.setQuestion(context.getString(R.string.question_update_by_sms))
                    .setTitleYesBnt(context.getString(R.string.btn_yes))
                    .setTitleNoBnt(context.getString(R.string.btn_no))
                    .setOnClickYes(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            MessageToast.showInfo(context, context.getString(R.string.sending_availability));

                            sendResponse(available, notification, true);

                            question.dismiss();

                        }
                    }).setOnClickNo(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Choosing No only shows a message. Nothing is sent and the notification stays
                    // unread.
                    MessageToast.showInfo(context, context.getString(R.string.cancel_sending_availability));

                    question.dismiss();
                }
            });

            question.show(fm, "tagConfirmacion");
        }


    }


    /**
     * Metodo para enviar la respuesta a la reservacion rapida
     * @param available, true si esta disponible
     * @param notification notificacion de la reservacion
     * @param fromSms, para sms
     */
    private void sendResponse(boolean available,
                              final Notification notification, boolean fromSms) {

        MyCasaRenta app = MyCasaRenta.getApplication(context);

        // This fixed address is used unless the app has a remembered mobile, in which case the
        // remembered one replaces it.
        String mobile = "5355500100";

        if (app.isRememberMovile()) {
            mobile = app.getMobileRemember();
        }


        final String cas = ParseSms.getCas(notification.getText());

        // The reply body is the value taken from the notification text, a colon, and 1 or 0. If
        // getCas returns "123", an available answer gives "123:1" and an unavailable one gives
        // "123:0".
        String msg = cas + ":" + (available ? "1" : "0");

        // This must be assigned exactly once. Both the SMS branch and the anonymous callback read
        // it to record why the notification was closed.
        final int reason;

        if (available) {
            reason = R.string.reason_available;
        } else {
            reason = R.string.reason_unavailable;
        }

        if (fromSms) {

            Sms sms = new Sms();
            sms.setAddress(mobile);
            // Only the SMS text gets the quick-booking header in front. The service call on the
            // network path receives the value and the 0/1 flag as separate arguments.
            msg = ActivitiesUtil.HEAD_RESPONSE_QUICK_BOOKING + msg;
            sms.setMsg(msg);

            smsReceiver.sendSMS(sms, context);


            //Se marca la notificacion como leida
            NotificationAdapter.readNotification(context, notification, reason);

            MessageToast.showSuccess(context, context.getString(R.string.confirmation_sent));

            hideDrawer();

        } else {

            //Se muestra el mensaje de espera
            showLoadingMask(context.getString(R.string.confirmation_send));

            UDetailsClient udc = new UDetailsClient(context);

            Callback<Result> callback = new Callback<Result>() {
                @Override
                public void success(Result result, Response response) {

                    //Se marca la notificacion como leida
                    NotificationAdapter.readNotification(context, notification, reason);

                    //se oculta el mensaje de espera
                    hideLoadingMask();

                    MessageToast.showSuccess(context, context.getString(R.string.confirmation_sent));

                    hideDrawer();

                }

                @Override
                public void failure(RetrofitError error) {

                    //se oculta el mensaje de espera
                    hideLoadingMask();

                    //Se muestra carta de error
                    ProcessRetrofitError.showError(error, context);
                }
            };

            udc.addResponseQuickBooking(cas, (available ? 1 : 0), callback);
        }
    }


    /**
     * The drawer is optional. Until it is set, hideDrawer does nothing.
     */
    public void setDrawer(DrawerLayout dl) {
        this.drawer = dl;

    }

    /**
     * Metodo a mostrar el mensaje de espera
     *
     * @param message mensaje
     */
    public void showLoadingMask(String message) {

        // The mask may be null, in which case showing or hiding it does nothing and the network
        // answer proceeds without a waiting message.
        if (loadingMask != null) {
            loadingMask.show(message);
        }
    }

    /**
     * Metodo para ocutlar el mensaje de espera
     */
    public void hideLoadingMask() {

        if (loadingMask != null) {
            loadingMask.hide();
        }
    }

    /**
     * Metodo para ocultar el drawer donde estan las notificaciones
     */
    public void hideDrawer() {
        // The drawer is closed only if it is open on the END side. A drawer opened on the other
        // side is left as it is.
        if (drawer != null && drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        }
    }

    public void filter(String nombre) {


        // Filtering always builds a new list from notificationsBase, so the full set survives
        // repeated filters. An empty search string matches every title and gives back all
        // notifications.
        this.notifications = new ArrayList<>();


        for (Notification notification : notificationsBase) {

            String title = notification.getTitle().toLowerCase();

            // Matching ignores case and looks for the text anywhere in the title. For example,
            // "casa" matches a title of "Nueva Casa".
            if (title.contains(nombre.toLowerCase())) {
                this.notifications.add(notification);
            }
        }

        this.notifyDataSetChanged();

    }
}
