/*
 * Lets a host mark days of each room's calendar as available or unavailable and then sync those
 * changes over the network or by SMS. Rooms come from the stored user, and each room gets a
 * DecoratorManager built from its stored unavailable ranges and reservations; the calendar draws
 * the current room through that decorator. A tap classifies the selection with getTypeAction and
 * shows matching action buttons. Applying an action records a Modification, updates the decorator
 * and stores local details. The sync button collects the rooms holding modifications into a
 * dialog, and the send succeeds either by server callback or by the SMS sent event, which deletes
 * their modifications.
 */
package hds.aplications.com.mycasarenta.view.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.timessquare.CalendarPickerView;

import hds.aplications.com.mycasarenta.MyCasaRenta;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.common.dialogs.Alert;
import hds.aplications.com.mycasarenta.common.receivers.SmsReceiver;
import hds.aplications.com.mycasarenta.models.Accommodation;
import hds.aplications.com.mycasarenta.models.Modification;
import hds.aplications.com.mycasarenta.models.ModificationRoom;
import hds.aplications.com.mycasarenta.models.Reservation;
import hds.aplications.com.mycasarenta.models.Room;
import hds.aplications.com.mycasarenta.models.Sms;
import hds.aplications.com.mycasarenta.models.UDetails;
import hds.aplications.com.mycasarenta.models.User;
import hds.aplications.com.mycasarenta.repositories.ModificationRepository;
import hds.aplications.com.mycasarenta.repositories.ReservationRepository;
import hds.aplications.com.mycasarenta.repositories.UDetailsRepository;
import hds.aplications.com.mycasarenta.services.UDetailsClient;
import hds.aplications.com.mycasarenta.view.adapters.ReservationsListAdapter;
import hds.aplications.com.mycasarenta.view.calendar.DecoratorManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lanvotra.common.com.DateUtils;
import lanvotra.common.com.LogUtils;
import lanvotra.common.com.MessageToast;
import lanvotra.common.com.receivers.WifiReceiver;
import lanvotra.common.com.services.Util.ProcessRetrofitError;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static lanvotra.common.com.LogUtils.LOGE;

public class ActivityAvailability extends ActivityBase {

    private static final String TAG = LogUtils.makeLogTag(ActivityAvailability.class);
    /**
     * Selection classes from getTypeAction. ACTION_AVAILABLE means every selected day is
     * unavailable, so only the button that frees days is enabled. ACTION_NO_AVAILABLE means none
     * is unavailable, so only the blocking button works. ACTION_BOTH enables both buttons.
     * ACTION_ANY, returned when a reserved day is selected, leaves the action bar untouched.
     */
    private static final int ACTION_NO_AVAILABLE = 1;
    private static final int ACTION_AVAILABLE = 0;
    private static final int ACTION_BOTH = 2;
    private static final int ACTION_ANY = 3;

    private CalendarPickerView calendar;
    /**
     * Bounds of the displayed range, set by restartCalendar to the start of today and one year
     * later. The invalid-date listener reads them to build its message, so restartCalendar must
     * have run before any tap.
     */
    private Date startCalendarDate;
    private Date endCalendarDate;
    private Room actualRoom;
    private List<Room> rooms;
    private ImageButton fabBtnSync;
    private LinearLayout layoutActions;
    /**
     * One DecoratorManager per room id, replaced as a whole by initDecorators. The decorator field
     * below holds the entry for actualRoom and must be fetched again after every rebuild, or it
     * keeps pointing at the old object.
     */
    private Map<Long, DecoratorManager> decorators = new HashMap<>();
    private DecoratorManager decorator;
    /**
     * Day string of the last tap; showActionsBar compares against it to detect a repeat tap on the
     * same day.
     */
    private String dateSelected = "";

    /**
     * checkChanges iterates rooms, so loadRooms must already have filled that list when this runs.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View menuRoom = findViewById(R.id.menu_rooms);
        menuRoom.setVisibility(View.VISIBLE);
        findViewById(R.id.badge_room).setVisibility(View.VISIBLE);

        Bundle extras = getIntent().getExtras();
        String pushKey = context.getResources().getString(R.string.NOTIFICATION_ID);
        // A launch carrying this extra opens the drawer at the END edge. The extra is then removed
        // so that a later recreation with the same intent does not open the drawer again.
        if (extras != null && extras.containsKey(pushKey)) {
            drawer.openDrawer(GravityCompat.END);
            getIntent().removeExtra(pushKey);
        }

        checkChanges();
    }

    @Override protected void initialize() {
        super.initialize();
        activityTitle = getResources().getString(R.string.availability_title);

        View view = View.inflate(context, R.layout.content_availability, null);
        content.addView(view);

        // The sync button opens the save dialog; onResume, online and offOnline switch its icon to
        // show whether a sync will go over the network or by SMS.
        fabBtnSync = (ImageButton) findViewById(R.id.fab_btn_sync);
        fabBtnSync.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                actionSave();
            }
        });

        // Action bar that showActionsBar reveals after a tap; each of its two layouts applies its
        // change to the whole current selection.
        layoutActions = (LinearLayout) findViewById(R.id.layout_over_button);
        findViewById(R.id.l_button_available).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                available();
            }
        });
        findViewById(R.id.l_button_not_available).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                noAvailable();
            }
        });

        // loadRooms must run first because createMenuRoom reads actualRoom and builds nothing when
        // it is null.
        loadRooms();
        createMenuRoom();
    }

    /**
     * Takes rooms only from the user's first accommodation and selects its first room. With no
     * user both fields stay unset, and with an empty list actualRoom is null.
     */
    private void loadRooms() {
        User user = SAppData.getInstance().getUser();
        if (user != null) {
            rooms = user.getAccommodations().get(0).getRooms(false);
            actualRoom = (rooms != null && rooms.size() > 0) ? rooms.get(0) : null;
        }
    }

    /**
     * The icon follows the room type text: the individual type maps to the single icon, either
     * double type to the double icon, and any other text to the triple icon. The same mapping is
     * repeated for each menu item and again when a room is picked.
     */
    private void createMenuRoom() {

        if (actualRoom != null) {
            final ImageButton btnMenuRooms = (ImageButton) findViewById(R.id.menu_rooms);
            switch (actualRoom.getRoomTypeApiField()) {
                case "Habitaci\u00f3n individual":
                    btnMenuRooms.setImageResource(R.mipmap.sencilla);
                    break;
                case "Habitaci\u00f3n doble":
                case "Habitaci\u00f3n doble (Dos camas)":
                    btnMenuRooms.setImageResource(R.mipmap.doble);
                    break;
                default:
                    btnMenuRooms.setImageResource(R.mipmap.triple);
                    break;
            }

            // The popup is built once, but its list is emptied and refilled on every open, so the
            // highlighted entry always follows the room chosen last.
            final PopupWindow popupWindow = new PopupWindow(this);
            View popUpView = View.inflate(context, R.layout.layout_menu_rooms, null);
            popupWindow.setFocusable(true);
            popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(
                    ContextCompat.getDrawable(context, R.drawable.shape_btn_transparent));
            popupWindow.setContentView(popUpView);

            final LinearLayout linearLayout =
                    (LinearLayout) popUpView.findViewById(R.id.layout_menu_rooms);

            btnMenuRooms.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // limpio el linear layout
                    linearLayout.removeAllViews();
                    if (rooms != null && rooms.size() > 0) {
                        for (int i = 0; i < rooms.size(); i++) {
                            // cargando por cada habitacion el boton con el nombre
                            final Room mRoom = rooms.get(i);
                            View viewItem =
                                    View.inflate(context, R.layout.item_menu_room, null);
                            linearLayout.addView(viewItem);
                            Button button = (Button) viewItem.findViewById(R.id.btn_room);
                            button.setText(mRoom.toString());

                            switch (mRoom.getRoomTypeApiField()) {
                                case "Habitaci\u00f3n individual":
                                    button.setCompoundDrawablesWithIntrinsicBounds(
                                            R.mipmap.sencilla, 0, 0, 0);
                                    break;
                                case "Habitaci\u00f3n doble":
                                case "Habitaci\u00f3n doble (Dos camas)":
                                    button.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.doble, 0, 0, 0);
                                    break;
                                default:
                                    button.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.triple, 0, 0, 0);
                                    break;
                            }
                            // Comparing by identity works because actualRoom is always one of the
                            // objects held in rooms.
                            if (mRoom == actualRoom) {
                                button.setTextColor(
                                        ContextCompat.getColor(context, R.color.colorPrimary));
                            }
                            // setear el evento para cada boton de esta habitacion
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    MessageToast.showInfo(context, "Calendario de " + mRoom.toString());
                                    // toRoom swaps the decorator and redraws the calendar before
                                    // the header icon changes and the popup closes.
                                    toRoom(mRoom);

                                    switch (mRoom.getRoomTypeApiField()) {
                                        case "Habitaci\u00f3n individual":
                                            btnMenuRooms.setImageResource(R.mipmap.sencilla);
                                            break;
                                        case "Habitaci\u00f3n doble":
                                        case "Habitaci\u00f3n doble (Dos camas)":
                                            btnMenuRooms.setImageResource(R.mipmap.doble);
                                            break;
                                        default:
                                            btnMenuRooms.setImageResource(R.mipmap.triple);
                                            break;
                                    }
                                    // ocultar la lista de habitaciones
                                    popupWindow.dismiss();
                                }
                            });
                        }
                    }

                    // mostrar la lista de habitaciones
                    popupWindow.showAsDropDown(btnMenuRooms, 0, 0);
                }
            });
        }
    }

    /**
     * Gathers every room that holds a pending Modification into one alert; with none, nothing is
     * shown. For example, two modified rooms give the header line, two room lines and the closing
     * request to sync.
     */
    private void checkChanges() {
        boolean isChanges = false;
        String message = "Usted tiene modificaciones en la disponibilidad de:\n";
        for (Room room : rooms) {
            Modification modification = room.getModification();
            if (modification != null) {
                isChanges = true;
                message += modification.getRoom().toString() + "\n";
            }
        }
        message += "¡Por favor sincronice!";
        if (isChanges) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final Alert alert = new Alert();
            alert.setTitle(getString(R.string.modifications_info_alert_title))
                    .setInfo(message)
                    .setTitleAcceptBnt(
                            context.getString(R.string.btn_accept))
                    .setOnClickAccept(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
            // show throws IllegalStateException once the activity state has been saved; in that
            // case the alert is skipped and only logged.
            try {
                alert.show(fragmentManager, "tagConfirmacion");
            } catch (IllegalStateException ex) {
                LOGE(TAG, "Error...");
            }
        }
    }

    /**
     * Rebuilds the map from stored data: unavailable ranges come from each room's UDetails and
     * reserved ranges from its reservations. A range is kept when from is on or before to, so
     * equal dates mark a single day; a reversed range is logged and dropped.
     */
    private void initDecorators() {
        decorators = new HashMap<>();
        if (rooms != null && rooms.size() > 0) {
            for (Room room : rooms) {
                DecoratorManager decorator = new DecoratorManager(getApplicationContext());
                List<UDetails> uDetails = room.getuDetailses(false);
                for (UDetails udetail : uDetails) {
                    if (udetail.getDateFrom().equals(udetail.getDateTo())
                            || udetail.getDateFrom().before(udetail.getDateTo())) {
                        decorator.addUnavailableDays(udetail.getDateFrom(), udetail.getDateTo());
                    } else {
                        LOGE(TAG, "No disponibilidad incorrecta");
                    }
                }

                List<Reservation> reservations = room.getReservations(false);
                for (Reservation reservation : reservations) {
                    if (reservation.getDateFrom().equals(reservation.getDateTo())
                            || reservation.getDateFrom().before(reservation.getDateTo())) {
                        decorator.addReservedDays(reservation.getDateFrom(), reservation.getDateTo());
                    } else {
                        LOGE(TAG, "Rango de fechas incorrectas en la reserva");
                    }
                }
                // Keyed by room id, which is what initCalendarOfRoom uses to look the decorator up
                // again.
                decorators.put(room.getId(), decorator);
            }
        }
    }

    /**
     * Registers the three calendar listeners. Each reads the decorator field at call time, so they
     * follow room changes without being registered again.
     */
    private void initCalendar() {
        calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override public void onDateSelected(Date date) {
                showActionsBar(getTypeAction(), date);
            }

            @Override public void onDateUnselected(Date date) {
            }
        });

        calendar.setDateSelectableFilter(new CalendarPickerView.DateSelectableFilter() {
            @Override public boolean isDateSelectable(Date date) {
                // Reserved days cannot be picked; with no decorator, every day in range is
                // selectable.
                return !(decorator != null && decorator.isReservedDays(date));
            }
        });

        calendar.setOnInvalidDateSelectedListener(new CalendarPickerView.OnInvalidDateSelectedListener() {
            // A tap on a day that cannot be picked lands here: a reserved day opens the matching
            // reservation, and any other day lies outside the displayed range.
            @Override public void onInvalidDateSelected(Date date) {
                Calendar minCal = Calendar.getInstance();
                minCal.setTime(startCalendarDate);
                Calendar maxCal = Calendar.getInstance();
                maxCal.setTime(endCalendarDate);

                boolean reserved = decorator.isReservedDays(date);
                String errMessage;
                if (reserved) {
                    errMessage = getResources().getString(R.string.invalid_date_reserved);
                    ReservationRepository reservationRepository = new ReservationRepository();
                    Reservation reservation =
                            reservationRepository.getReservation(actualRoom.getId(), date.getTime());
                    ReservationsListAdapter.showDetail(reservation, ActivityAvailability.this);
                } else {
                    SimpleDateFormat dft = new SimpleDateFormat("dd-M-yyyy");

                    // The picker treats its max date as exclusive, so the last selectable day is
                    // the one before endCalendarDate. The message therefore names today through
                    // the day before the same date next year.
                    Calendar lastDayCal = Calendar.getInstance();
                    lastDayCal.setTime(maxCal.getTime());
                    lastDayCal.add(Calendar.DAY_OF_MONTH, -1);

                    errMessage = getResources()
                            .getString(R.string.invalid_date, dft.format(minCal.getTime()),
                                    dft.format(lastDayCal.getTime()));
                }
                MessageToast.showInfo(context, errMessage);
            }
        });
    }

    /**
     * Points decorator at the current room's entry and reinitialises the calendar so its marks are
     * drawn. With no room, decorator keeps its previous value and the calendar is still reset. A
     * room id absent from the map gives a null decorator, which the selectable filter and
     * getTypeAction treat as a calendar with no marks.
     */
    private void initCalendarOfRoom() {
        loadingMask.show(context.getString(R.string.updating_calendar));
        if (actualRoom != null) {
            decorator = decorators.get(actualRoom.getId());

            calendar.setDecorators(Collections.singletonList(decorator));
        }

        restartCalendar();
        loadingMask.hide();
    }

    /**
     * init also drops any current selection, which is why available and noAvailable call this
     * after changing days.
     */
    private void restartCalendar() {
        Date today = DateUtils.beginningDay(new Date());
        Calendar nextYear = Calendar.getInstance();
        nextYear.setTime(today);
        nextYear.add(Calendar.YEAR, 1);
        startCalendarDate = today;
        endCalendarDate = nextYear.getTime();

        // setShortWeekdays is indexed by the Calendar weekday constants, which start at SUNDAY =
        // 1. Slot 0 is therefore unused, and slot 1 labels Sunday.
        String[] days = new String[]{ "", "D", "L", "M", "M", "J", "V", "S" };

        calendar
                .init(startCalendarDate, endCalendarDate, new Locale("es", "ES"))
                .inMode(CalendarPickerView.SelectionMode.RANGE).setShortWeekdays(days);
    }

    /**
     * The action bar is shown for every class except ACTION_ANY. ACTION_ANY leaves the bar as it
     * was, visible or hidden, and sets no buttons.
     */
    private void showActionsBar(int action, Date date) {
        String dateString = DateUtils.generateStringDate(date);

        // A second tap on the same day, when it is unavailable, shows the stored reason for that
        // day. dateSelected starts as "", so the first tap never matches.
        if (dateSelected.equals(dateString) && action == ACTION_AVAILABLE) {
            Date day = DateUtils.beginningDay(date);
            UDetailsRepository uDetailsRepository = new UDetailsRepository();
            UDetails uDetails = uDetailsRepository.getUdetail(actualRoom.getId(), day.getTime());
            if (uDetails != null && uDetails.getReason() != null
                    && !uDetails.getReason().isEmpty()) {
                MessageToast.showInfo(context, uDetails.getReason());
            }
        }

        // This is stored after the repeat check, so the comparison always sees the previous tap.
        dateSelected = dateString;

        if (action != ACTION_ANY) {
            layoutActions.setVisibility(View.VISIBLE);
            activeBtn(action);
        }
    }

    /**
     * Classifies the current selection against the active decorator. A single reserved day returns
     * ACTION_ANY right away. Otherwise, 2 unavailable days and 1 other give ACTION_BOTH. An empty
     * selection, or a null decorator, counts no unavailable days and gives ACTION_NO_AVAILABLE.
     */
    private int getTypeAction() {

        List<Date> list = calendar.getSelectedDates();
        int unavailables = 0;
        int availables = 0;
        int action;
        for (Date date : list) {
            // The selectable filter only judges the days that are tapped, so a range can still
            // cover reserved days between its ends. The first one met ends the loop with
            // ACTION_ANY.
            if (decorator != null && decorator.isReservedDays(date)) {
                return ACTION_ANY;
            } else if (decorator != null && decorator.isUnavailableDay(date)) {
                unavailables++;
            } else {
                availables++;
            }
        }

        // Only a mix of both kinds yields ACTION_BOTH. All-unavailable yields ACTION_AVAILABLE, and
        // everything else falls to ACTION_NO_AVAILABLE.
        if (unavailables > 0 && availables > 0) {
            action = ACTION_BOTH;
        } else if (unavailables > 0) {
            action = ACTION_AVAILABLE;
        } else {
            action = ACTION_NO_AVAILABLE;
        }
        return action;
    }

    /**
     * actualRoom must change before initCalendarOfRoom, which reads it to choose the decorator.
     * The badge shows the 1-based position, so the third room in rooms shows 3.
     */
    private void toRoom(Room mRoom) {
        actualRoom = mRoom;
        initCalendarOfRoom();

        // actualizar el badge room con el indice de room seleccionado
        String badgeText = String.valueOf(rooms.indexOf(actualRoom) + 1);
        ((TextView) findViewById(R.id.badge_room)).setText(badgeText);
    }

    /**
     * Each branch sets the enabled state, clickability, icon and text colour of both buttons; the
     * icon names ending in an underscore and text_btn_disable mark the disabled button. Any value
     * other than the two named actions, which in practice is ACTION_BOTH, enables both buttons.
     */
    private void activeBtn(int action) {

        TextView available = (TextView) findViewById(R.id.button_available);
        TextView notAvailable = (TextView) findViewById(R.id.button_not_available);
        RelativeLayout lavailable = (RelativeLayout) findViewById(R.id.l_button_available);
        RelativeLayout lnotAvailable =
                (RelativeLayout) findViewById(R.id.l_button_not_available);

        if (action == ACTION_AVAILABLE) {
            available.setEnabled(true);
            lavailable.setClickable(true);
            available
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vector_availability, 0,
                            0);
            available.setTextColor(
                    ContextCompat.getColor(getApplicationContext(), android.R.color.white));
            notAvailable.setEnabled(false);
            lnotAvailable.setClickable(false);
            notAvailable.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.vector_unavailability_, 0, 0);
            notAvailable.setTextColor(
                    ContextCompat.getColor(getApplicationContext(), R.color.text_btn_disable));
        } else if (action == ACTION_NO_AVAILABLE) {
            available.setEnabled(false);
            lavailable.setClickable(false);
            available.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vector_availability_,
                    0, 0);
            available.setTextColor(
                    ContextCompat.getColor(getApplicationContext(), R.color.text_btn_disable));
            notAvailable.setEnabled(true);
            lnotAvailable.setClickable(true);
            notAvailable
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vector_unavailability, 0,
                            0);
            notAvailable.setTextColor(
                    ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        } else {
            available.setEnabled(true);
            lavailable.setClickable(true);
            available
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vector_availability, 0,
                            0);
            available.setTextColor(
                    ContextCompat.getColor(getApplicationContext(), android.R.color.white));
            notAvailable.setEnabled(true);
            lnotAvailable.setClickable(true);
            notAvailable
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vector_unavailability, 0,
                            0);
            notAvailable.setTextColor(
                    ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        }
    }

    private void actionSave() {
        // The route is fixed when the dialog opens, so a change in connectivity while it is shown
        // changes neither the route nor the cost line.
        boolean viaSMS = !WifiReceiver.isOnline(context);
        // LinkedHashMap keeps rooms in insertion order for the checkbox list. The same map later
        // holds only the checked rooms, and it is what gets sent and cleared.
        final Map<Long, ModificationRoom> modificationRoomMap = new LinkedHashMap<>();
        ActivitiesUtil.loadModificationRoomMap(rooms, modificationRoomMap);
        if (modificationRoomMap.size() > 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            View alertView = View.inflate(context, R.layout.confirmation_sync, null);
            alert.setView(alertView);
            final AlertDialog dlg = alert.show();
            final TextView textViewCost = (TextView) alertView.findViewById(R.id.sync_cost_sms);
            // On the SMS route, the info text and a message-count cost for the whole map are shown
            // before any box changes.
            if (viaSMS) {
                ((TextView) alertView.findViewById(R.id.sync_info_text))
                        .setText(getString(R.string.sync_info_alert_message_to_server_via_sms));

                textViewCost.setVisibility(View.VISIBLE);

                String cost = ActivitiesUtil.getCostUpdateCalendarRooms(modificationRoomMap);
                textViewCost.setText("Costo de: " + cost + " mensaje(s)");
            }

            LinearLayout linearLayout = (LinearLayout) alertView.findViewById(R.id.sync_rooms);
            for (final ModificationRoom modificationRoom : modificationRoomMap.values()) {

                View view = View.inflate(context, R.layout.item_room_sync, null);
                CheckBox checkBox = (CheckBox) view.findViewWithTag("checkBox");
                checkBox.setText(modificationRoom.room.toString());
                // Checking a box puts the room back under its id and unchecking removes it, so the
                // map mirrors the checked boxes. The SMS cost is recomputed after each change.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            modificationRoomMap.put(modificationRoom.room.getId(), modificationRoom);
                        } else {
                            modificationRoomMap.remove(modificationRoom.room.getId());
                        }

                        if (viaSMS) {
                            textViewCost.setVisibility(View.VISIBLE);

                            String cost = ActivitiesUtil.getCostUpdateCalendarRooms(modificationRoomMap);
                            textViewCost.setText("Costo de: " + cost + " mensaje(s)");
                        }
                    }
                });
                linearLayout.addView(view);
            }

            alertView.findViewById(R.id.sync_cancel).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dlg.dismiss();
                }
            });

            alertView.findViewById(R.id.sync_save).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // With nothing checked the dialog stays open, so a room can still be picked.
                    if (modificationRoomMap.size() == 0) {
                        MessageToast
                                .showInfo(context, getString(R.string.select_room));
                    } else {
                        // The payload is built from the checked rooms only, with its format
                        // depending on the route.
                        String stringAllAvailability = ActivitiesUtil.getStringUpdateCalendarRooms(modificationRoomMap, viaSMS);

                        if (viaSMS) {
                            MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(context);
                            // Without coverage, only the alert appears and nothing is sent. The
                            // dialog below still closes, and the modifications stay pending.
                            if (!myCasaRenta.hasCoverage()) {
                                final FragmentManager fragmentManager = getSupportFragmentManager();
                                final Alert alert = new Alert();
                                alert.setTitle(getString(R.string.no_coverage))
                                        .setInfo(getString(R.string.no_coverage_info))
                                        .setTitleAcceptBnt(
                                                context.getString(R.string.btn_accept))
                                        .setOnClickAccept(new View.OnClickListener() {
                                            @Override public void onClick(View v) {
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
                        dlg.dismiss();
                    }
                }
            });
        } else {
            MessageToast.showInfo(context, getString(R.string.is_sync_availability));
        }
    }

    /**
     * Stores the current room's local availability over the span of its Modification, which
     * updateModification set just before. The ranges are read from the decorator, so it must
     * already hold the new marks. A JSONException from building them propagates to the caller,
     * which shows an error toast.
     */
    private void save() throws JSONException {
        Modification modification = actualRoom.getModification();
        Date startDate = modification.getDateFrom();
        Date endDate = modification.getDateTo();

        JSONArray ranges = ActivitiesUtil.generateRanges(decorator, startDate, endDate);
        UDetailsRepository uDetailsRepository = new UDetailsRepository();
        uDetailsRepository.saveUDetailsFromRanges(actualRoom, startDate, endDate, ranges);
        MessageToast.showSuccess(context, getString(R.string.info_save));
    }

    /**
     * Sends the payload as one Sms through the shared SmsReceiver and waits for its sent callback;
     * the loading mask stays up until that callback runs.
     */
    private void synchronizeToServerViaSms(final Map<Long, ModificationRoom> modificationRoomMap, String ranges) {
        loadingMask.show(context.getString(R.string.updating_calendar));
        MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(context);

        // numero recordado o, si no hay, el numero por defecto
        String smsAddress = myCasaRenta.isRememberMovile() ? myCasaRenta.getMobileRemember() : "5300000000";

        Sms sms = new Sms();
        sms.setAddress(smsAddress);
        sms.setMsg(ranges);
        final SmsReceiver smsReceiver = SmsReceiver.getInstance();
        SmsReceiver.Listener listener = new SmsReceiver.Listener() {
            @Override public void received(Context context, Sms sms) {}

            @Override public void sent(Context context, Sms sms) {
                // The listener removes itself first, so its work runs once even if the receiver
                // reports later sends.
                smsReceiver.removeListener(this);
                // recorrer las habitaciones y eliminar la modificacion
                for(ModificationRoom modificationRoom : modificationRoomMap.values()){
                    // Only rooms still checked in the dialog lose their pending modification. The
                    // listener of an earlier, failed send of the same room finds it gone already.
                    Modification modification = modificationRoom.room.getModification();
                    // Deleting each room's modification clears it from what the next actionSave
                    // collects.
                    if (modification != null)
                        modification.delete();
                }

                loadingMask.hide();
                MessageToast.showSuccess(getApplicationContext(), getApplicationContext().getString(R.string.sync_info_alert_success));
            }

            @Override public void processing(Context context, Sms sms) {}

            @Override public void delivered(Context context, Sms sms) {}
        };
        // The listener is added before sending so the sent event cannot arrive before anyone
        // listens.
        smsReceiver.addListener(listener);
        smsReceiver.sendSMS(sms, context);
    }

    /**
     * Posts the ranges through UDetailsClient. On success, the returned accommodation replaces
     * local details and reservations; on failure, the error is shown and local data is left
     * unchanged.
     */
    private void synchronizeToServer(String ranges) {
        loadingMask.show(context.getString(R.string.updating_calendar));

        UDetailsClient udetailsClient = new UDetailsClient(getApplicationContext());
        Callback<Accommodation> callback = new Callback<Accommodation>() {
            @Override public void success(Accommodation accommodation, Response response) {
                loadingMask.hide();

                MessageToast.showSuccess(getApplicationContext(), getApplicationContext().getString(R.string.sync_info_alert_success));

                // Every local room whose idRef matches a returned room gets the server's details
                // and reservations, and its modification, if any, is deleted, whether or not it was
                // checked in the dialog.
                List<Room> serverRooms = accommodation.getRooms(true);
                for (Room serverRoom : serverRooms) {
                    for (Room room : rooms) {
                        // Rooms are matched by idRef, not by local id; a local room with no match
                        // in the reply keeps its old data and its modification.
                        if (room.getIdRef() == serverRoom.getIdRef()) {
                            UDetailsRepository.setUDetails(room, serverRoom.getuDetailses(true));
                            ReservationRepository.setReservations(room, serverRoom.getReservations(true));
                            Modification modification = room.getModification();
                            if (modification != null)
                                modification.delete();
                        }
                    }
                }

                // regenerar los decoradores
                initDecorators();
                // This must follow initDecorators, which created new DecoratorManager objects;
                // without it, decorator would still reference the stale one.
                initCalendarOfRoom();
            }

            @Override public void failure(RetrofitError error) {
                loadingMask.hide();
                ProcessRetrofitError.showError(error, getApplicationContext());
            }
        };

        udetailsClient.updateCalendarRoom(ranges, callback);
    }

    /**
     * The steps run in order: the modification records the selected days, the decorator marks
     * them, the calendar resets to redraw and clear the selection, and save finally reads both the
     * modification span and the decorator.
     */
    private void noAvailable() {
        List<Date> list = calendar.getSelectedDates();
        ModificationRepository.updateModification(list, actualRoom);
        decorator.addUnavailableDays(list);
        restartCalendar();
        layoutActions.setVisibility(View.GONE);

        try {
            save();
        } catch (JSONException e) {
            MessageToast.showError(getApplicationContext(), getString(R.string.error_save));
        }
    }

    /**
     * Follows the same sequence as noAvailable, except the selected days are freed in the
     * decorator instead of marked.
     */
    private void available() {
        List<Date> list = calendar.getSelectedDates();
        ModificationRepository.updateModification(list, actualRoom);
        decorator.removeUnavailableDays(list);
        restartCalendar();
        layoutActions.setVisibility(View.GONE);

        try {
            save();
        } catch (JSONException e) {
            MessageToast.showError(getApplicationContext(), getString(R.string.error_save));
        }
    }

    /**
     * Decorators and calendar are rebuilt on every resume, so data changed elsewhere appears here.
     * initCalendar finds the view that initCalendarOfRoom decorates, and the decorators must exist
     * before one is picked.
     */
    @Override protected void onResume() {
        super.onResume();
        boolean isOnline = WifiReceiver.isOnline(getApplicationContext());
        if (isOnline) {
            // The network icon is shown while online and the mail icon while offline, matching the
            // route actionSave will choose.
            fabBtnSync
                    .setImageDrawable(
                            ContextCompat.getDrawable(context, R.drawable.vector_sync));
        } else {
            fabBtnSync
                    .setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_email));
        }

        initDecorators();
        initCalendar();
        initCalendarOfRoom();
    }

    /**
     * Connectivity callbacks keep the sync icon in step after resume: offline shows the mail icon
     * for the SMS route.
     */
    @Override protected void offOnline() {
        super.offOnline();
        fabBtnSync.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_email));
    }

    @Override protected void online() {
        super.online();
        fabBtnSync.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vector_sync));
    }

    /**
     * The user is already on availability, so the menu only closes.
     */
    @Override protected void onAvailability() {
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override protected void onReservations() {
        drawer.closeDrawer(GravityCompat.START);
        // The other sections open through MyCasaRenta.dispatchListener after the drawer closes.
        MyCasaRenta.dispatchListener(this, MyCasaRenta.Listener.RESERVATIONS);
    }

    @Override protected void onPrices() {
        drawer.closeDrawer(GravityCompat.START);
        MyCasaRenta.dispatchListener(this, MyCasaRenta.Listener.PRICES);
    }

    @Override protected void onHistory() {
        drawer.closeDrawer(GravityCompat.START);
        MyCasaRenta.dispatchListener(this, MyCasaRenta.Listener.HISTORY);
    }

    @Override protected void onStatistics() {
        drawer.closeDrawer(GravityCompat.START);
        MyCasaRenta.dispatchListener(this, MyCasaRenta.Listener.STATISTICS);
    }

    @Override protected void onConversations() {
        drawer.closeDrawer(GravityCompat.START);
        MyCasaRenta.dispatchListener(this, MyCasaRenta.Listener.CONVERSATION);
    }
}
