/*
 * ActiveAndroid model stored in the notification table with _id as its key column; each field maps
 * to the column of the same name, and Model supplies the id and the save and load calls. Only
 * getTitle turns a missing value into "".
 */
package lanvotra.common.com.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * A local notification. Its id is also the id of the status-bar notification.
 */
@Table(name = "notification", id = "_id")
public class Notification extends Model {

    @Column(name = "title")
    String title;

    @Column(name = "text")
    String text;

    @Column(name = "ticker")
    String ticker;

    @Column(name = "reason")
    String reason;

    @Column(name = "type")
    int type;

    /**
     * New objects start unread; loaded rows take the stored value.
     */
    @Column(name = "read")
    boolean read = false;

    @Column(name = "created")
    Date created;

    /**
     * ActiveAndroid creates instances reflectively when loading rows, which needs this no-argument
     * constructor.
     */
    public Notification() {

    }

    /**
     * Some types have no title; they give "" so the title can be filtered and shown.
     */
    public String getTitle() {
        // Only the getter substitutes "": the field itself stays null, so a save keeps a null
        // title in the column.
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        // Unlike getTitle, this getter and the others below return null for unset fields.
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
