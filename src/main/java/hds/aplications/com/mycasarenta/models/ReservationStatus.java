/*
 * A lookup table of status names shared by reservations. ReservationRepository.storedStatus maps
 * each deserialized status onto the stored row with the same name, and saveUser always stores the
 * CANCELLED row.
 */
package hds.aplications.com.mycasarenta.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

/**
 * Status of a Reservation, one row per name. Reservations with the CANCELLED status are left out
 * of the reservation queries.
 */
@Table(name = "reservation_status", id = "_id")
public class ReservationStatus extends Model {

    /**
     * Matched by name against the stored status rows, so it must equal the name the server sends.
     */
    public static final String CANCELLED = "cancelada";

    @Column(name = "name")
    @SerializedName("name")
    String name;

    public ReservationStatus(){

    }

    public ReservationStatus(String name){
        this.name = name;
    }

    public String getName(){
        return this.name;
    }
}
