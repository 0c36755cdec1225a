/*
 * Backs a list of notification history rows, newest first. getView reads the list from its end,
 * picks a row builder by notification type, and each builder inflates a layout, fills the icon,
 * title and text, and wires the delete area. A tap on a delete area goes to closeNotification,
 * which asks for confirmation in a Question dialog before calling
 * NotificationAdapter.deleteNotification; closeAllNotification does the same for the whole base
 * list. Two lists are kept: notificationsBase is the full set given to the constructor or
 * setNotifications, and notifications is what is displayed, which filter replaces with the title
 * matches. The optional LoadMask is only touched by the show and hide methods.
 */
package hds.aplications.com.mycasarenta.view.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.NotificationAdapter;
import hds.aplications.com.mycasarenta.common.dialogs.Question;
import hds.aplications.com.mycasarenta.view.LoadMask;

import java.util.ArrayList;
import java.util.List;

import lanvotra.common.com.MessageToast;
import lanvotra.common.com.models.Notification;

public class HistoryListAdapter extends BaseAdapter {
    private final Context context;
    private final AppCompatActivity activity;
    /**
     * Rows actually displayed; it starts as the same list object as notificationsBase and becomes
     * a separate filtered copy once filter runs.
     */
    private List<Notification> notifications;
    /**
     * Full unfiltered set: filter always searches it and closeAllNotification deletes from it, so
     * narrowing the view never drops items from later searches.
     */
    private List<Notification> notificationsBase;
    /**
     * May be null; both mask methods check for that before use.
     */
    private LoadMask loadingMask;

    public HistoryListAdapter(Context context, AppCompatActivity activity, List<Notification> notifications, LoadMask loadingMask) {
        this.context = context;
        this.activity = activity;
        this.notifications = notifications;
        // Both fields point to the same list, so until filter is called any change the caller
        // makes to that list shows up in both.
        this.notificationsBase = notifications;
        this.loadingMask = loadingMask;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    /**
     * Resets any active filter: both fields take the new list, so a previous search result is
     * discarded and every entry is shown again.
     */
    public void setNotifications(List<Notification> notifications) {
        this.notificationsBase = notifications;
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
            // Counts the displayed list, which is the one getView indexes, so the reversed index
            // there stays in range.
            return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever filter or setNotifications alters the
        // list.
        return position;
    }
    //************** Datos de VIEW *************************************
    //Muestra las notificaciones en orden inverso (la última primero), según su tipo
    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // Maps the list position to the opposite end: with 5 items, position 0 reads index 4 and
        // position 4 reads index 0.
        int pos =  notifications.size()-1-position;
        // A new row is inflated on every call; the rowView passed in for reuse is not used.
        View rowview;
        final Notification notification = notifications.get(pos);
        // TYPE_CONFIG and TYPE_CONFIRMATION_CODE have no case here and fall to the default unknown
        // row.
        switch (notification.getType()) {
            case NotificationAdapter.TYPE_INMEDIATE_BOOKING:
                rowview = createViewInmediateBooking(notification, parent);
                break;

            case NotificationAdapter.TYPE_CHECKIN:
                rowview = createViewCheckin(notification, parent);
                break;

            case NotificationAdapter.TYPE_CANCELED_BOOKING:
                rowview = createViewBookinCancel(notification, parent);
                break;

            case NotificationAdapter.TYPE_RESERVATION_PAID:
                rowview = createViewReservationPaid(notification, parent);
                break;

            case NotificationAdapter.TYPE_COMMENT_OWN:
                rowview = createViewCommentOwn(notification, parent);
                break;

            case NotificationAdapter.TYPE_COMPLETE_PAYMENT:
                rowview = createViewCompletePayment(notification, parent);
                break;

            case NotificationAdapter.TYPE_COMPLETE_PAYMENT_DEPOSIT:
                rowview = createViewCompletePaymentExec(notification, parent);
                break;

            case NotificationAdapter.TYPE_NEW_MESSAGE:
                rowview = createViewNewMessage(notification, parent);
                break;

            case NotificationAdapter.TYPE_NEW_VERSION:
                rowview = createViewNewVersion(notification, parent);
                break;

            // Any type without a case above, including values this switch does not know, gets the
            // plain row that has no delete area wired.
            default:
                rowview = createViewUnknown(notification, parent);
                break;
        }

        return rowview;
    }

    /**
     * Pattern shared by the titled builders: inflate item_history without attaching it to parent
     * (the list does that), set the type icon and title, hook the delete area to
     * closeNotification, then set the body text.
     */
    private View createViewBookinCancel(final Notification notification, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_history, parent, false);

        ImageView imageNotification = (ImageView) rowView.findViewById(R.id.notification_title_icon);
        imageNotification.setImageResource(R.drawable.vector_booking_cancel);

        TextView notificationTitle = (TextView) rowView.findViewById((R.id.notification_title));
        notificationTitle.setText(notification.getTitle());

        //Borrar la notificacion (remover)
        RelativeLayout btnDelete = (RelativeLayout) rowView.findViewById(R.id.history_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notification was captured when the row was built, so the confirmation always
                // refers to the row that was tapped, whatever the list holds later.
                closeNotification(notification);
            }
        });

        //Mostrar el texto de la notificación
        TextView notificationText = (TextView) rowView.findViewById(R.id.notification_text);
        notificationText.setText(notification.getText());
        return rowView;
    }

    /**
     * Same row as the cancel builder but with the paid-reservation icon, which both payment
     * builders also use.
     */
    private View createViewReservationPaid(final Notification notification, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_history, parent, false);

        ImageView imageNotification = (ImageView) rowView.findViewById(R.id.notification_title_icon);
        imageNotification.setImageResource(R.drawable.vector_reservation_paid);

        TextView notificationTitle = (TextView) rowView.findViewById((R.id.notification_title));
        notificationTitle.setText(notification.getTitle());

        //Borrar la notificacion (remover)
        RelativeLayout btnDelete = (RelativeLayout) rowView.findViewById(R.id.history_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNotification(notification);
            }
        });

        //Mostrar el texto de la notificación
        TextView notificationText = (TextView) rowView.findViewById(R.id.notification_text);
        notificationText.setText(notification.getText());
        return rowView;
    }

    //notification de checkin
    private View createViewCheckin(final Notification notification, ViewGroup parent) {
        // Check-in rows set neither icon nor title, so those views keep whatever item_history
        // defines; only the text and the delete area are filled.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_history, parent, false);

        //Borrar la notificacion (remover)
        RelativeLayout btnDelete = (RelativeLayout) rowView.findViewById(R.id.history_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNotification(notification);
            }
        });

        //Mostrar el texto de la notificación
        TextView notificationText = (TextView) rowView.findViewById(R.id.notification_text);
        notificationText.setText(notification.getText());
        return rowView;
    }

    //notification de una reserva
    private View createViewInmediateBooking(final Notification notification, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses its own layout, which must contain notification_reason besides the text view; no
        // icon or title is set here.
        View rowView   = inflater.inflate(R.layout.item_history_inmediate_booking, parent, false);

        //Borrar la notificacion (remover)
        RelativeLayout btnDelete = (RelativeLayout) rowView.findViewById(R.id.history_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNotification(notification);
            }
        });

        //Mostrar el texto y el motivo de la notificación
        TextView notificationText = (TextView) rowView.findViewById(R.id.notification_text);
        notificationText.setText(notification.getText());
        TextView notificationReason = (TextView) rowView.findViewById(R.id.notification_reason);
        // The reason is shown as returned by the notification, under the main text.
        notificationReason.setText(notification.getReason());
        return rowView;
    }

    //Notificación de comentario propio
    private View createViewCommentOwn(final Notification notification, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Comment rows follow the titled pattern with their own icon.
        View rowView   = inflater.inflate(R.layout.item_history, parent, false);

        //Imagen de la notificacion
        ImageView imageNotification = (ImageView) rowView.findViewById(R.id.notification_title_icon);
        imageNotification.setImageResource(R.drawable.vector_comment_own);

        TextView notificationTitle = (TextView) rowView.findViewById((R.id.notification_title));
        notificationTitle.setText(notification.getTitle());

        //Borrar la notificacion (remover)
        RelativeLayout btnDelete = (RelativeLayout) rowView.findViewById(R.id.history_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNotification(notification);
            }
        });

        //Mostrar el texto de la notificación
        TextView notificationText = (TextView) rowView.findViewById(R.id.notification_text);
        notificationText.setText(notification.getText());
        return rowView;
    }

    //Notification completar pagos
    private View createViewCompletePayment(final Notification notification, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Built exactly like the paid-reservation row: same layout, icon, title and text.
        View rowView = inflater.inflate(R.layout.item_history, parent, false);

        ImageView imageNotification = (ImageView) rowView.findViewById(R.id.notification_title_icon);
        imageNotification.setImageResource(R.drawable.vector_reservation_paid);

        TextView notificationTitle = (TextView) rowView.findViewById((R.id.notification_title));
        notificationTitle.setText(notification.getTitle());

        //Borrar la notificacion (remover)
        RelativeLayout btnDelete = (RelativeLayout) rowView.findViewById(R.id.history_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNotification(notification);
            }
        });

        //Mostrar el texto de la notificación
        TextView notificationText = (TextView) rowView.findViewById(R.id.notification_text);
        notificationText.setText(notification.getText());
        return rowView;
    }

    //Notification completar pagos Completar pago
    private View createViewCompletePaymentExec(final Notification notification, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Identical to createViewCompletePayment; the two types differ only in the case that
        // selects them.
        View rowView = inflater.inflate(R.layout.item_history, parent, false);

        ImageView imageNotification = (ImageView) rowView.findViewById(R.id.notification_title_icon);
        imageNotification.setImageResource(R.drawable.vector_reservation_paid);

        TextView notificationTitle = (TextView) rowView.findViewById((R.id.notification_title));
        notificationTitle.setText(notification.getTitle());

        //Borrar la notificacion (remover)
        RelativeLayout btnDelete = (RelativeLayout) rowView.findViewById(R.id.history_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNotification(notification);
            }
        });

        //Mostrar el texto de la notificación
        TextView notificationText = (TextView) rowView.findViewById(R.id.notification_text);
        notificationText.setText(notification.getText());
        return rowView;
    }

    //Nueva version de la aplicación
    private View createViewNewVersion(final Notification notification, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // New-version rows reuse the new-message icon, so the two types look the same apart from
        // their text.
        View rowView = inflater.inflate(R.layout.item_history, parent, false);

        //Imagen de la notificacion
        ImageView imageNotification = (ImageView) rowView.findViewById(R.id.notification_title_icon);
        imageNotification.setImageResource(R.drawable.vector_menssage_new);

        TextView notificationTitle = (TextView) rowView.findViewById((R.id.notification_title));
        notificationTitle.setText(notification.getTitle());

        //Borrar la notificacion (remover)
        RelativeLayout btnDelete = (RelativeLayout) rowView.findViewById(R.id.history_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNotification(notification);
            }
        });

        //Mostrar el texto de la notificación
        TextView notificationText = (TextView) rowView.findViewById(R.id.notification_text);
        notificationText.setText(notification.getText());
        return rowView;
    }

    //Notificaciones de New Message
    private View createViewNewMessage(final Notification notification, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_history, parent, false);

        ImageView imageNotification = (ImageView) rowView.findViewById(R.id.notification_title_icon);
        imageNotification.setImageResource(R.drawable.vector_menssage_new);

        TextView notificationTitle = (TextView) rowView.findViewById((R.id.notification_title));
        notificationTitle.setText(notification.getTitle());

        //Borrar la notificacion (remover)
        RelativeLayout btnDelete = (RelativeLayout) rowView.findViewById(R.id.history_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNotification(notification);
            }
        });
        //Mostrar el texto de la notificación
        TextView notificationText = (TextView) rowView.findViewById(R.id.notification_text);
        notificationText.setText(notification.getText());
        return rowView;
    }

    //Notificaciones de tipo desconocido: solo el texto
    private View createViewUnknown(final Notification notification, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses a separate layout and sets no delete listener, so unknown rows cannot be removed
        // from this screen by tapping.
        View rowView   = inflater.inflate(R.layout.item_history_unknown, parent, false);

        //Mostrar el texto de la notificación
        TextView notificationText = (TextView) rowView.findViewById(R.id.notification_text);
        notificationText.setText(notification.getText());
        return rowView;
    }

    //Eliminar Notificacion Borrar notificaicon, mostrar pregunta
    private void closeNotification(final Notification notification) {
        // Nothing is deleted until the user presses yes; the no button only dismisses the dialog.
        FragmentManager manager = activity.getSupportFragmentManager();
        final Question question = new Question();
        question.setQuestion(context.getString(R.string.question_delete_notification))
                .setTitleYesBnt(context.getString(R.string.btn_yes))
                .setTitleNoBnt(context.getString(R.string.btn_no))
                //Borrar la notificacion
                .setOnClickYes(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast is shown before deleteNotification runs, so it appears even if that
                // call throws.
                MessageToast.showInfo(context, context.getString(R.string.info_delete));
                // Deletion goes through NotificationAdapter only; this adapter's lists are not
                // edited and notifyDataSetChanged is not called, so the row stays on screen until
                // the lists are replaced through setNotifications.
                NotificationAdapter.deleteNotification(context, notification);
                question.dismiss();
            }
        })
                .setOnClickNo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        question.dismiss();
                    }
                });
        // The single-delete and delete-all dialogs use the same fragment tag.
        question.show(manager, "tagConfirmacion");
    }

    /**
     * Asks once, then on yes deletes every notification in notificationsBase, not just the
     * filtered rows: with 10 loaded and a search showing 3, all 10 are deleted.
     */
    public void closeAllNotification() {
        FragmentManager manager = activity.getSupportFragmentManager();

        final Question question = new Question();
        //Esta seguro que desae elimnar todas las notificaciones
        question.setQuestion(context.getString(R.string.question_delete_all_notification))
                .setTitleYesBnt(context.getString(R.string.btn_yes))
                .setTitleNoBnt(context.getString(R.string.btn_no))
                .setOnClickYes(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Loops over the base list itself, so deleteNotification must not
                        // structurally change that list during the loop.
                        for (final Notification notification : notificationsBase) {
                            NotificationAdapter.deleteNotification(context, notification);
                        }
                        // One toast for the whole batch, shown after the loop rather than once per
                        // item.
                        MessageToast.showInfo(context, context.getString(R.string.info_delete_all));
                        question.dismiss();
                    }
                })
                .setOnClickNo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        question.dismiss();
                    }
                });
        question.show(manager, "tagConfirmacion");
    }

    /**
     * Does nothing when the adapter was built without a mask.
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
     * Rebuilds notifications as a new list of the base entries whose title contains search,
     * ignoring case: searching "pay" keeps a title "Payment received". Base order is kept, and
     * getView still shows the result reversed.
     */
    public void filter(String search) {
        notifications = new ArrayList<>();
        for(Notification notification : notificationsBase){
          // Both sides go through toLowerCase with the default locale; every title and the search
          // string must be non-null or this throws NullPointerException.
          if (notification.getTitle().toLowerCase().contains(search.toLowerCase())) {
              notifications.add(notification);
            }
        }
        // Needed so the list re-reads getCount and redraws from the new list.
        notifyDataSetChanged();
    }
}
