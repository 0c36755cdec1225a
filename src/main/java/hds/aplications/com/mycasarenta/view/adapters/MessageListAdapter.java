/*
 * Feeds a chat-style list of the messages of one reservation. getView compares each message's
 * sender with the current user's idRef and inflates either the own-message layout or the
 * received-message layout, which also shows the reservation's user name. The current user is read
 * once from the SAppData singleton at construction, and setMessages swaps the list and triggers a
 * redraw.
 */
package hds.aplications.com.mycasarenta.view.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.common.receivers.SmsReceiver;
import hds.aplications.com.mycasarenta.models.Message;
import hds.aplications.com.mycasarenta.models.Reservation;
import hds.aplications.com.mycasarenta.models.User;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {
    SmsReceiver smsReceiver = SmsReceiver.getInstance();
    private final Context context;
    private final AppCompatActivity activity;
    private List<Message> messages;
    /**
     * Read once in the constructor, so a later change of user in SAppData is not seen; it must be
     * non-null by the time getView runs.
     */
    private User user;
    /**
     * Supplies the sender name shown on every received message.
     */
    Reservation reservation;

    public MessageListAdapter(Context context, AppCompatActivity activity, List<Message> messages, Reservation reservation) {
        this.context = context;
        this.activity = activity;
        this.messages = messages;
        this.user = SAppData.getInstance().getUser();
        this.reservation = reservation;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    //************** Datos de VIEW *************************************
    //Los mensajes propios y los recibidos usan layouts distintos
    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // Messages are shown in list order; a new row is inflated each time and the rowView
        // argument is not reused.
        Message message = messages.get(position);

        // A sender equal to the user's idRef gets the own layout with only the text; any other
        // sender gets the received layout with a name.
        return message.getFrom() == user.getIdRef() ? createViewYou(message, parent, position) : createViewFrom(message, parent, position);
    }

    public View createViewYou(Message message, ViewGroup parent, final int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowview   = inflater.inflate(R.layout.item_model_menssage_you, parent, false);

        TextView text = (TextView) rowview.findViewById(R.id.text_msg);
        text.setText(message.getMsg());

        return  rowview;
    }
    public View createViewFrom(Message message, ViewGroup parent, final int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowview = inflater.inflate(R.layout.item_model_menssage_from, parent, false);

        TextView text = (TextView) rowview.findViewById(R.id.text_msg);
        text.setText(message.getMsg());
        TextView senderName = (TextView) rowview.findViewById(R.id.name_msg_from);
        // The name comes from the reservation rather than the message, so all received rows show
        // the same name.
        senderName.setText(reservation.getUserName());
        return  rowview;
    }

}
