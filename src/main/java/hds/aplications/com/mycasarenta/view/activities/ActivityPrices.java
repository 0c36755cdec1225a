/*
 * Shows and edits the owner's high- and low-season prices for the rooms of the signed-in user's
 * first accommodation, then uploads unsynced changes through the API when online or by SMS
 * otherwise. initialize builds the screen, wires the buttons, loads the rooms, builds the room
 * picker popup, fills the price labels and warns about rooms still waiting to sync. Two fields are
 * shared throughout: the room list and the selected room whose prices are shown. An edit marks a
 * room unsynced and saves it. actionSave gathers unsynced rooms into a map that the dialog's
 * checkboxes change, and a successful send marks those rooms synced again.
 */
package hds.aplications.com.mycasarenta.view.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import hds.aplications.com.mycasarenta.MyCasaRenta;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.common.dialogs.Alert;
import hds.aplications.com.mycasarenta.common.receivers.SmsReceiver;
import hds.aplications.com.mycasarenta.models.ModificationRoom;
import hds.aplications.com.mycasarenta.models.Room;
import hds.aplications.com.mycasarenta.models.Sms;
import hds.aplications.com.mycasarenta.models.User;
import hds.aplications.com.mycasarenta.services.RoomClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lanvotra.common.com.MessageToast;
import lanvotra.common.com.receivers.WifiReceiver;
import lanvotra.common.com.services.Util.ProcessRetrofitError;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivityPrices extends ActivityBase {

    /**
     * Only HIGH and LOW are bound to edit buttons in initialize; both switches in editSeason give
     * SPECIAL a branch that does nothing.
     */
    public interface Season {
        int HIGH = 0;
        int LOW = 1;
        int SPECIAL = 2;
    }

    //btn fabBtnSync
    private ImageButton fabBtnSync;

    /**
     * Filled by loadRooms and read by the popup menu, checkChanges and actionSave; room is the
     * current selection and stays null when the user has no rooms, which makes the menu, price
     * labels and editor return early.
     */
    private List<Room> rooms;
    private Room room;


    /**
     * Already on the prices screen, so the drawer entry for it only closes the drawer instead of
     * opening anything.
     */
    @Override
    protected void onPrices() {
        drawer.closeDrawer(Gravity.START);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The room menu button and its position badge are made visible here for this screen.
        findViewById(R.id.menu_rooms).setVisibility(View.VISIBLE);
        findViewById(R.id.badge_room).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initialize () {
        super.initialize();

        // The price content is inflated into the container from ActivityBase, so later
        // findViewById calls for price and button ids resolve inside it.
        activityTitle = getResources().getString(R.string.prices_title);
        //Colocar el título en la activity
        View viewItem = View.inflate(context, R.layout.content_prices, null);
        content.addView(viewItem);
        //fabBtnSync
        fabBtnSync = (ImageButton) findViewById(R.id.fab_btn_sync);

        // The floating button always calls actionSave; whether the upload goes by API or SMS is
        // decided inside it, not here.
        fabBtnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionSave();
            }
        });

        //usando Controlador OnClickListener
        findViewById(R.id.season_edit_high)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        editSeason(Season.HIGH);
                    }
                });
        findViewById(R.id.season_edit_low)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        editSeason(Season.LOW);
                    }
                });

        // loadRooms must run first, because the next three calls read rooms and room; with no
        // rooms, the menu and labels stay empty.
        loadRooms();
        createMenuRoom();
        initPricesOfRoom();
        checkChanges();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The button icon signals the upload channel: the sync icon when online, and the email
        // icon when offline, meaning changes will be sent by SMS.
        if (WifiReceiver.isOnline(getApplicationContext())) {
            fabBtnSync.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vector_sync));
        } else {
            fabBtnSync.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_email));
        }
    }

    @Override
    protected void offOnline() {
        super.offOnline();

        // Connectivity callbacks from ActivityBase keep the icon consistent with the same
        // online/offline rule used in onResume and actionSave.
        fabBtnSync.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_email));
    }

    @Override
    protected void online() {
        super.online();

        fabBtnSync.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vector_sync));
    }


    /**
     * Only the first accommodation's rooms are used; if no user is stored, rooms and room are left
     * as they were, so they stay null on first creation.
     */
    private void loadRooms () {
        User user = SAppData.getInstance().getUser();
        if (user != null) {
            rooms = user.getAccommodations().get(0).getRooms(false);
            // The first room is the default selection; a null or empty list leaves room null.
            room = rooms != null && rooms.size() > 0 ? rooms.get(0) : null;
        }
    }
    private void createMenuRoom () {
        // With no room there is nothing to choose or show.
        if (room == null)
            return;
        // The menu icon follows the room type text: the single-room string gives sencilla, the two
        // double-room strings give doble, and any other value, including unknown types, falls to
        // triple.
        final ImageButton btnMenuRooms = (ImageButton) findViewById(R.id.menu_rooms);
        switch (room.getRoomTypeApiField()) {
            case "Habitación individual":
                btnMenuRooms.setImageResource(R.mipmap.sencilla);
                break;
            case "Habitación doble":
            case "Habitación doble (Dos camas)":
                btnMenuRooms.setImageResource(R.mipmap.doble);
                break;
            default:
                btnMenuRooms.setImageResource(R.mipmap.triple);
                break;
        }

        //crear efecto pop up
        final PopupWindow popupWindow= new PopupWindow(this);
        View view = View.inflate(context, R.layout.layout_menu_rooms, null);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);

        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.layout_menu_rooms);

        btnMenuRooms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //asociar botons con el layout
                linearLayout.removeAllViews();
                if (rooms != null && rooms.size() > 0) {
                    for(int i = 0; i < rooms.size(); i++) {
                        final Room mRoom = rooms.get(i);
                        View viewItem = View.inflate(context, R.layout.item_menu_room, null);
                        linearLayout.addView(viewItem);
                        Button button = (Button) viewItem.findViewById(R.id.btn_room);
                        button.setText(mRoom.toString());
                        //agregar icono
                        switch (mRoom.getRoomTypeApiField()) {
                            case "Habitación individual":
                                button.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.sencilla, 0, 0, 0);
                                break;
                            case "Habitación doble":
                            case "Habitación doble (Dos camas)":
                                button.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.doble, 0, 0, 0);
                                break;
                            default:
                                button.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.triple, 0, 0, 0);
                                break;
                        }
                        // Reference comparison with the selected room colours only the current
                        // choice with the primary colour.
                        if (mRoom == room) {
                            button.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                        }

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MessageToast.showInfo(context, "Precios de " + mRoom.toString());
                                // Selecting a room updates the shared selection and labels, then
                                // the menu icon is matched to the new room type with the same
                                // mapping as above before the popup closes.
                                toRoom(mRoom);
                                switch (mRoom.getRoomTypeApiField()) {
                                    case "Habitación individual":
                                        btnMenuRooms.setImageResource(R.mipmap.sencilla);
                                        break;
                                    case "Habitación doble":
                                    case "Habitación doble (Dos camas)":
                                        btnMenuRooms.setImageResource(R.mipmap.doble);
                                        break;
                                    default:
                                        btnMenuRooms.setImageResource(R.mipmap.triple);
                                        break;
                                }
                                popupWindow.dismiss();
                            }
                        });
                    }
                }
                popupWindow.showAsDropDown(btnMenuRooms, 0, 0);
            }
        });
    }

    /**
     * Each price is formatted with two decimals plus the currency text, e.g. 25.5 becomes "25.50
     * CUC"; the in-site fields show the official price and the plain fields show the owner's
     * price.
     */
    private void initPricesOfRoom () {
        if (room == null)
            return;

        // The mask is shown and hidden within the same synchronous call, around label updates
        // only.
        loadingMask.show();
        ///precio oficial
        String inSitePriceHigh = String.format("%.2f", room.getPriceHighSeason()) + " CUC";
        ///precio del propietario
        String priceHigh = String.format("%.2f", room.getPriceHighSeasonToOwn()) + " CUC";
        ((TextView)findViewById(R.id.price_high)).setText(priceHigh);
        ((TextView)findViewById(R.id.in_site_price_high)).setText(inSitePriceHigh);

        ///precio oficial
        String inSitePriceLow = String.format("%.2f", room.getPriceLowSeason()) + " CUC";
        ///precio del propietario
        String priceLow = String.format("%.2f", room.getPriceLowSeasonToOwn()) + " CUC";
        ((TextView)findViewById(R.id.price_low)).setText(priceLow);
        ((TextView)findViewById(R.id.in_site_price_low)).setText(inSitePriceLow);
        loadingMask.hide();
    }

    /**
     * Lists every unsynced room between a header and a closing request; e.g. with rooms A (synced)
     * and B (unsynced) the text holds the header, B, and the closing line, and the alert is shown
     * only because B set changes to true.
     */
    private void checkChanges () {
        boolean changes = false;
        String text = "Usted tiene modificaciones en los precios de:\n";
        // Reads rooms directly, so it relies on loadRooms having set the list.
        for (Room roomx : rooms) {
            if (roomx.getSync() == false) {
                text += roomx.toString() + "\n";
                changes = true;
            }
        }
        text += "¡Por favor sincronice!";

        FragmentManager fragmentManager = getSupportFragmentManager();
        final Alert alert = new Alert();
        alert.setTitle(getString(R.string.modifications_info_alert_title))
                .setInfo(text)
                .setTitleAcceptBnt(context.getString(R.string.btn_accept))
                .setOnClickAccept(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
        if (changes) {
            alert.show(fragmentManager, "tagConfirmacion");
        }
    }

    /**
     * Switches the selection and refreshes labels; the badge shows a 1-based position, so the
     * third room in the list shows "3".
     */
    private void toRoom (Room mRoom) {
        room = mRoom;
        initPricesOfRoom();
        String roomPosition =  String.valueOf(rooms.indexOf(room) + 1);
        ((TextView) findViewById(R.id.badge_room)).setText(roomPosition);
        initPricesOfRoom();
    }

    /**
     * Opens a price editor for one season of the selected room; the dialog is shown first and its
     * views are filled afterwards.
     */
    private void editSeason (final int season) {
        if (room == null)
            return;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View view = View.inflate(context, R.layout.edit_price, null);
        alert.setView(view);
        final AlertDialog dlg = alert.show();

        final EditText editText = (EditText) view.findViewById(R.id.season_price_text);
        TextView titleTextView = (TextView) view.findViewById(R.id.title_price);

        // The editor is prefilled with the owner's price, not the official in-site price.
        Double priceValue = null;
        switch (season) {
            case Season.HIGH:
                priceValue = room.getPriceHighSeasonToOwn();
                titleTextView.setText(context.getString(R.string.season_high_));
                break;
            case Season.LOW:
                priceValue = room.getPriceLowSeasonToOwn();
                titleTextView.setText(context.getString(R.string.season_low_));
                break;
            case Season.SPECIAL:

                break;
        }
        // Formatting may use a comma as decimal mark depending on locale; replacing it with a dot
        // gives text Double.valueOf can read back, e.g. "25,50" becomes "25.50".
        String text = String.format("%.2f", priceValue).replace(",", ".");
        editText.setText(text);

        view.findViewById(R.id.season_edit_save)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        // Empty or non-numeric text makes Double.valueOf throw
                        // NumberFormatException. The dialog has already been dismissed by then, so
                        // nothing is stored and an error is shown.
                        Double val;
                        try {
                            val = Double.valueOf(editText.getText().toString());
                        } catch (NumberFormatException e) {
                            MessageToast.showError(context, getString(R.string.error_save));
                            return;
                        }
                        switch (season) {
                            case Season.HIGH:
                                room.setPriceHighSeasonToOwn(val);
                                break;
                            case Season.LOW:
                                room.setPriceLowSeasonToOwn(val);
                                break;
                            case Season.SPECIAL:

                                break;
                        }
                        // Marking the room unsynced before saving is what makes checkChanges and
                        // actionSave pick it up later; the labels are then redrawn from the
                        // updated room.
                        room.setSync(false);
                        room.save();
                        initPricesOfRoom();
                    }
                });

        view.findViewById(R.id.season_edit_cancel)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });
    }

    /**
     * Decides the upload channel once per tap: API when online, SMS otherwise, and both dialogs
     * and send paths use that same choice.
     */
    private void actionSave () {
        boolean viaSMS = true;
        if(WifiReceiver.isOnline(context)) {
            viaSMS = false;
        }

        // Keyed by room id so that checking or unchecking a room replaces or removes exactly its
        // own entry; LinkedHashMap keeps the rooms in list order for the dialog and payload.
        final Map<Long, ModificationRoom> modificationRoomMap = new LinkedHashMap<>();
        for (Room room : rooms) {
            if (room.getSync() == false) {
                // Each unsynced room is paired with its price text when the dialog opens, so later
                // edits are not reflected until actionSave runs again.
                String sRanges = ActivitiesUtil.generateStringPrices(room);
                modificationRoomMap.put(room.getId(), new ModificationRoom(room, sRanges));
            }
        }

        // With nothing unsynced no dialog is built and the user is told prices are already synced.
        if (modificationRoomMap.size() > 0) {
            //mostrar modal
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            View view = View.inflate(context, R.layout.confirmation_sync, null);
            alert.setView(view);
            final AlertDialog dlg = alert.show();

            TextView textViewCost = (TextView) view.findViewById(R.id.sync_cost_sms);

            if (viaSMS) {
                ((TextView)view.findViewById(R.id.sync_info_text)).setText(getString(R.string.sync_info_alert_message_to_server_via_sms));

                textViewCost.setVisibility(View.VISIBLE);
                // SMS cost is computed from the rooms currently in the map and shown only for the
                // SMS channel.
                String cost = ActivitiesUtil.getCostUpdatePricesRooms(modificationRoomMap);
                textViewCost.setText("Costo de: " + cost + " mensaje(s)");
            }

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.sync_rooms);
            for (final ModificationRoom modificationRoom : modificationRoomMap.values()) {
                View viewItem = View.inflate(context, R.layout.item_room_sync, null);
                // Every unsynced room is in the map at the start; each checkbox adds or removes
                // its room, so the map always holds the current selection.
                CheckBox checkBox = (CheckBox) viewItem.findViewWithTag("checkBox");
                checkBox.setText(modificationRoom.room.toString());
                // viaSMS is assigned twice, so the listener captures this final copy.
                final boolean finalViaSMS = viaSMS;
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Re-adding reuses the same ModificationRoom object, and the SMS cost is
                        // recalculated after every toggle so it follows the selection.
                        if (isChecked) {
                            modificationRoomMap.put(modificationRoom.room.getId(), modificationRoom);
                        } else {
                            modificationRoomMap.remove(modificationRoom.room.getId());
                        }

                        if (finalViaSMS) {
                            textViewCost.setVisibility(View.VISIBLE);
                            String cost = ActivitiesUtil.getCostUpdatePricesRooms(modificationRoomMap);
                            textViewCost.setText("Costo de: " + cost + " mensaje(s)");
                        }
                    }
                });
                linearLayout.addView(viewItem);
            }
            //definir los hanledores de eventos

            view.findViewById(R.id.sync_cancel)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                        }
                    });
            // A final copy of the channel flag is needed for the save listener below.
            final boolean finalViaSMS1 = viaSMS;
            view.findViewById(R.id.sync_save)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // An empty selection only shows a hint and leaves the dialog open;
                            // otherwise the dialog is dismissed after the send is started or
                            // refused.
                            if (modificationRoomMap.size() == 0) {
                                MessageToast.showInfo(context, getString(R.string.select_room));
                            } else {
                                // The payload is built from the map as it stands when Save is
                                // tapped, in the form chosen for the channel.
                                String stringAllprices = ActivitiesUtil.getStringUpdatePricesRooms(modificationRoomMap,
                                        finalViaSMS1);

                                //sincronizar
                                //verificar si es via sms o no
                                if (finalViaSMS1) {
                                    MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(context);
                                    // Without mobile coverage nothing is sent and the rooms stay
                                    // unsynced; an alert explains why, and the selection dialog
                                    // still closes.
                                    if (!myCasaRenta.hasCoverage()) {
                                        FragmentManager fragmentManager = getSupportFragmentManager();
                                        final Alert alert = new Alert();
                                        alert.setTitle(getString(R.string.no_coverage))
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
                                        synchronizeToServerViaSms(stringAllprices, modificationRoomMap);
                                    }
                                } else {
                                    synchronizeToServer(stringAllprices, modificationRoomMap);
                                }
                                dlg.dismiss();
                            }
                        }
                    });

        } else {
            MessageToast.showInfo(context, getString(R.string.is_sync_prices));
        }
    }
    ///////////////////////////////////////////////////////////////////
    /////////////// SYNC       WITH        API       /////////////////
    //////////////////////////////////////////////////////////////////
    private void synchronizeToServer (String prices, final Map<Long, ModificationRoom> modificationRoomMap) {
        //cargar los datos de la sincronización en la api
        loadingMask.show(context.getString(R.string.updating_prices));
        //API
        RoomClient roomClient = new RoomClient(context);
        // On success every room in the map is marked synced and saved; on failure the flags stay
        // false, so the same rooms are offered again next time.
        Callback<Room> callback = new Callback<Room>() {

            @Override
            public void success(Room updatedRoom, Response response) {
                //actualización correcta
                loadingMask.hide();
                for (ModificationRoom modificationRoom : modificationRoomMap.values()) {
                    modificationRoom.room.setSync(true);
                    modificationRoom.room.save();
                }
                MessageToast.showInfo(context, context.getString(R.string.update_prices));
            }

            @Override
            public void failure(RetrofitError error) {
                //error al actualizar
                loadingMask.hide();
                // The mask is hidden in both callbacks, so it never stays on screen after the
                // request ends.
                ProcessRetrofitError.showError(error, getApplicationContext());
            }
        };
        // The request is asynchronous; this method returns before either callback runs.
        roomClient.updatePriceRoom(prices, callback);
    }

    private void synchronizeToServerViaSms(String prices, final Map<Long, ModificationRoom> modificationRoomMap) {
        loadingMask.show(context.getString(R.string.updating_prices));

        MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(context);
        // The destination is the remembered mobile number when that option is on, otherwise the
        // fixed number written here.
        String phone = (myCasaRenta.isRememberMovile()) ? myCasaRenta.getMobileRemember(): "5355500000";

        Sms sms = new Sms();
        sms.setAddress(phone);
        sms.setMsg(prices);
        final SmsReceiver smsReceiver = SmsReceiver.getInstance();
        // Only the sent event matters here: rooms count as synced once the message is sent,
        // without waiting for delivery.
        SmsReceiver.Listener listener = new SmsReceiver.Listener() {
            @Override
            public void received(Context context, Sms sms) {

            }

            @Override
            public void sent(Context context, Sms sms) {
                // The listener removes itself on the first sent event so a later SMS does not mark
                // these rooms again or hide a new mask.
                smsReceiver.removeListener(this);
                for (ModificationRoom modificationRoom : modificationRoomMap.values()) {
                    modificationRoom.room.setSync(true);
                    modificationRoom.room.save();
                }
                loadingMask.hide();
                MessageToast.showInfo(context, context.getString(R.string.update_prices));
            }

            @Override
            public void processing(Context context, Sms sms) {

            }

            @Override
            public void delivered(Context context, Sms sms) {

            }
        };

        // Registering before sendSMS ensures the sent event cannot fire before the listener is
        // attached.
        smsReceiver.addListener(listener);
        smsReceiver.sendSMS(sms, context);
    }
}
