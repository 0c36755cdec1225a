/*
 * Maps a reservation message to the local "message" table and to server JSON. A message is tied to
 * a reservation in two ways. reservationId comes from JSON but is not a column, while the
 * reservation column stores the foreign key with cascade delete, so removing a reservation row
 * removes its messages. Only the reservation link survives a save and reload.
 */
package hds.aplications.com.mycasarenta.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import lanvotra.common.com.models.Notification;

/**
 * Represents a Message of a reservation
 */
@Table(name = "message", id = "_id")
public class Message extends Model {

    @Column(name = "id_ref")
    @SerializedName("message_id")
    public long idRef;

    @Column(name = "xfrom")
    @SerializedName("message_sender")
    public long from;

    @Column(name = "xto")
    @SerializedName("message_send_to")
    public long to;

    /**
     * Gson matches the JSON key exactly as it is spelled here, so changing it stops the body from
     * being filled.
     */
    @Column(name = "msg")
    @SerializedName("mesage_body")
    String msg;

    /**
     * Kept as an int, not a boolean. Gson builds the object through the no-arg constructor, so a
     * missing "reading" key leaves this at 0.
     */
    @Column(name = "read")
    @SerializedName("reading")
    public int read = 0;

    @Column(name = "date")
    @SerializedName("message_date")
    public Date date;

    @Column(name = "id_reservation", onDelete = Column.ForeignKeyAction.CASCADE)
    public Reservation reservation;

    /**
     * Not a column, so it holds a value only on objects parsed from JSON and reads 0 after loading
     * from the table.
     */
    @SerializedName("own_res_id")
    public long reservationId;

    @Column(name = "draft")
    @SerializedName("draft")
    public boolean draft = false;

    /**
     * Has no JSON key, so it is only ever set locally through setNotification.
     */
    @Column(name = "id_notification")
    public Notification notification;

    public Message(){

    }

    /**
     * This constructor leaves idRef, to and reservationId at 0 and notification null.
     */
    public Message(long from, String msg, Date date, int read, boolean draft, Reservation reservation){
        this.from = from;
        this.msg = msg;
        this.date = date;
        this.read = read;
        this.draft = draft;
        this.reservation = reservation;
    }

    public long getIdRef(){
        return this.idRef;
    }

    public void setIdRef(long idRef){
        this.idRef = idRef;
    }

    public long getFrom(){
        return this.from;
    }

    public void setFrom(long from){
        this.from = from;
    }

    public long getTo(){
        return this.to;
    }

    public void setTo(long to){
        this.to = to;
    }

    public String getMsg(){
        return this.msg;
    }

    public void setMsg(String msg){
        this.msg = msg;
    }

    public int getRead(){
        return this.read;
    }

    public void setRead(int read){
        this.read = read;
    }

    public Date getDate(){
        return this.date;
    }

    public void setDate(Date date){
        this.date = date;
    }


    public Reservation getReservation(){
        return this.reservation;
    }

    public void setReservation(Reservation reservation){
        this.reservation = reservation;
    }

    public long getReservationId() {
        return reservationId;
    }

    public void setReservationId(long reservationId) {
        this.reservationId = reservationId;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public Notification getNotification(){
        return this.notification;
    }

    public void setNotification(Notification notification){
        this.notification = notification;
    }
}
