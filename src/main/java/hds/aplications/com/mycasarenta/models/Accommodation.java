/*
 * Maps an accommodation both to the local "accommodation" table through ActiveAndroid and to
 * server JSON through the Gson keys. Scalar fields are stored as columns, but the room and
 * statistics lists are not. Those lists either arrive from JSON or are read back from the Room and
 * Statistics tables through their id_accommodation column. idRef keeps the server id apart from
 * the local _id row id.
 */
package hds.aplications.com.mycasarenta.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents an Accommodation, with foreign key {@link Room} and {@link Statistics} as many
 */
@Table(name = "accommodation", id = "_id")
public class Accommodation extends Model {

    @Column(name = "code")
    @SerializedName("own_mcp_code")
    String code;

    @Column(name = "id_ref")
    @SerializedName("own_id")
    public long idRef;

    @Column(name = "name")
    @SerializedName("own_name")
    String name;

    @SerializedName("room")
    List<Room> rooms;

    @SerializedName("statistics")
    List<Statistics> statistics;

    @Column(name = "destination")
    @SerializedName("des_name")
    String destination;

    @Column(name = "commission_percent")
    @SerializedName("own_commission_percent")
    Integer commissionPercent;

    public Accommodation(){

    }

    public Accommodation(long idRef, String name, String code, List<Room> rooms){

        this.idRef = idRef;
        this.name = name;
        this.rooms = rooms;
        this.code = code;

    }

    public long getIdRef(){
        return this.idRef;
    }

    public void setIdRef(long idRef){
        this.idRef = idRef;
    }

    public String getCode(){
        return this.code;
    }
    public void setCode(String code){
        this.code = code;
    }

    public String getName(){
        return  this.name;
    }

    public void setName(String name){
        this.name = name;
    }

    /**
     * If load is false and the row has been saved, this queries the Room rows whose
     * id_accommodation equals this row's id and replaces the field with them. If load is true or
     * the model is unsaved, it returns the in-memory list, which may be null.
     */
    public List<Room> getRooms(boolean load){
        if(!load)
            if(this.getId()!=null)
                this.rooms = getMany(Room.class,"id_accommodation");

        return this.rooms;
    }

    public void setRooms(List<Room> rooms){
        this.rooms = rooms;
    }


    /**
     * Follows the same flag rule as getRooms, but reads Statistics rows by id_accommodation.
     */
    public List<Statistics> getStatistics(boolean load) {
        if(!load)
            if(this.getId()!=null)
                this.statistics = getMany(Statistics.class, "id_accommodation");

        return statistics;
    }


    public void setStatistics(List<Statistics> statistics){
        this.statistics = statistics;
    }

    public Integer getCommissionPercent() {
        return commissionPercent;
    }

    public void setCommissionPercent(Integer commissionPercent) {
        this.commissionPercent = commissionPercent;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }
}
