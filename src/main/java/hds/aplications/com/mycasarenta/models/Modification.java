/*
 * ActiveAndroid row for a room's pending availability window. The room is stored in id_room as its
 * row id. The only way to set the room is the three-argument constructor, because there is no room
 * setter.
 */
package hds.aplications.com.mycasarenta.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * The window of days whose availability was changed locally and not yet sent, one row per room.
 * Deleting the room row also deletes it.
 */
@Table(name = "modification", id = "_id")
public class Modification extends Model {

    @Column(name = "date_from")
    Date dateFrom;

    @Column(name = "date_to")
    Date dateTo;

    @Column(name = "id_room", onDelete = Column.ForeignKeyAction.CASCADE)
    Room room;

    public Modification(){

    }

    /**
     * Builds the row in memory only; it reaches the table when save() is called on it.
     */
    public Modification(Date dateFrom, Date dateTo, Room room){
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.room = room;
    }

    public Date getDateFrom(){
        return this.dateFrom;
    }

    public void setDateFrom(Date dateFrom){
        this.dateFrom = dateFrom;
    }

    public Date getDateTo(){
        return this.dateTo;
    }

    public void setDateTo(Date dateTo){
        this.dateTo = dateTo;
    }

    public Room getRoom(){
        return this.room;
    }
}
