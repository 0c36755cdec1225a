/*
 * Reservation serves both as an ActiveAndroid row and as a Gson payload item, matched by the
 * SerializedName keys. ReservationRepository.setReservations fills in the room and the stored
 * status before saving. The messages are never a column: getMessages(false) reloads them from the
 * Message table by this row's id, and readDetal counts them.
 */
package hds.aplications.com.mycasarenta.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * Represents a Reservation of a Room, with its {@link Message}s as many. Deleting the room row also
 * deletes its reservations, and deleting a reservation deletes its messages.
 */
@Table(name = "reservation", id = "_id")
public class Reservation extends Model {

    /**
     * Server id; messages name it as own_res_id.
     */
    @Column(name = "id_ref")
    @SerializedName("res_id")
    public long idRef;

    /**
     * Booking code without the "CAS" prefix.
     */
    @Column(name = "cas")
    @SerializedName("cas")
    String cas;

    @Column(name = "date_from")
    @SerializedName("from_date")
    Date dateFrom;

    /**
     * The last night of the stay, so departure is the day after.
     */
    @Column(name = "date_to")
    @SerializedName("to_date")
    Date dateTo;

    @Column(name = "user_name")
    @SerializedName("user_name")
    String userName;

    @Column(name = "user_email")
    @SerializedName("user_email")
    String userEmail;

    @Column(name = "country")
    @SerializedName("country")
    String country;

    @Column(name = "adults")
    @SerializedName("adults")
    int adults;

    @Column(name = "childrens")
    @SerializedName("childrens")
    int childrens;

    @Column(name = "nights")
    @SerializedName("nights")
    int nights;

    @Column(name = "price_in_home")
    @SerializedName("price_in_home")
    Double priceInHome;

    /**
     * Stored as the id of the ReservationStatus row with the same name (no cascade).
     */
    @Column(name = "id_status")
    @SerializedName("status")
    ReservationStatus status;

    /**
     * Stored as the room's row id. It is set by setRoom before save, because a deserialized
     * reservation arrives without it.
     */
    @Column(name = "id_room", onDelete = Column.ForeignKeyAction.CASCADE)
    Room room;

    /**
     * Not a column and not in the payload: filled by getMessages(false).
     */
    transient List<Message> messages;

    /**
     * The no-argument constructor is what ActiveAndroid uses to build rows read from the table.
     */
    public Reservation(){

    }

    public long getIdRef(){
        return this.idRef;
    }

    public String getCas(){
        return this.cas;
    }

    public Date getDateFrom(){
        return this.dateFrom;
    }

    public Date getDateTo(){
        return this.dateTo;
    }

    public String getUserName(){
        return this.userName;
    }

    public String getUserEmail(){
        return this.userEmail;
    }

    public String getCountry(){
        return this.country;
    }

    public int getAdults(){
        return this.adults;
    }

    public int getChildrens(){
        return this.childrens;
    }

    public int getNights(){
        return this.nights;
    }

    /**
     * A missing price reads as 0.0. The Double is unboxed and the int 0 widened before the result
     * is boxed again.
     */
    public Double getPriceInHome(){
        return priceInHome != null ? priceInHome : 0;
    }

    public ReservationStatus getStatus(){
        return this.status;
    }

    public void setStatus(ReservationStatus status){
        this.status = status;
    }

    public Room getRoom(){
        return this.room;
    }

    public void setRoom(Room room){
        this.room = room;
    }

    /**
     * Same rule as Accommodation.getRooms, querying Message rows by id_reservation.
     */
    public List<Message> getMessages(boolean load){
        // An unsaved row has a null id and nothing to query, so the field is returned as is. With
        // load true the list is left untouched, so it may be null.
        if(!load && getId() != null)
            this.messages = getMany(Message.class, "id_reservation");

        return this.messages;
    }

    /**
     * Counts of the stored messages: [0] read, [1] unread (read == 0).
     */
    public int[] readDetal(){
        // The counts are rebuilt from the database on every call. For example, three messages with
        // read values 0, 1 and 0 give [1, 2].
        int[] counts = new int[2];
        for(Message message : getMessages(false)){
            if(message.getRead() == 0)
                counts[1]++;
            else
                counts[0]++;
        }
        return counts;
    }
}
