/*
 * UDetails serves both as an ActiveAndroid row and as a Gson payload item for one unavailable
 * range of a room. Ranges from the login payload get their room from
 * UDetailsRepository.setUDetails before they are saved. Ranges made locally use the four-argument
 * constructor, which saveUDetailsFromRanges uses to split old ranges and store new ones. Both ends
 * are inclusive, so a one-day range has equal dates.
 */
package hds.aplications.com.mycasarenta.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A range of days, both ends included, in which a Room is not available, with an optional reason.
 * Deleting the room row also deletes its ranges.
 */
@Table(name = "udetails", id = "_id")
public class UDetails extends Model {

    @Column(name = "date_from")
    @SerializedName("from_date")
    Date dateFrom;

    @Column(name = "date_to")
    @SerializedName("to_date")
    Date dateTo;

    /**
     * May be null. When a range is rebuilt, UDetailsRepository copies it from the old range that
     * covered the new range's first day.
     */
    @Column(name = "reason")
    @SerializedName("reason")
    String reason;

    /**
     * Stored as the room's row id.
     */
    @Column(name = "id_room", onDelete = Column.ForeignKeyAction.CASCADE)
    Room room;

    public UDetails(){

    }

    public UDetails(Room room, Date dateFrom, Date dateTo, String reason){
        this.room = room;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.reason = reason;
    }

    public Date getDateFrom(){
        return this.dateFrom;
    }

    public Date getDateTo(){
        return this.dateTo;
    }

    public String getReason(){
        return this.reason;
    }

    public void setReason(String reason){
        this.reason = reason;
    }

    public Room getRoom(){
        return this.room;
    }

    public void setRoom(Room room){
        this.room = room;
    }
}
