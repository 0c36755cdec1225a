/*
 * Room serves both as an ActiveAndroid row and as a Gson payload item. Its nested udetails and
 * reservations lists come only from the login JSON. UserRepository.saveUser writes those lists
 * through the repositories, and the getters with load false later read them back from the tables.
 * The price getters turn null into 0, getPrices builds this room's entry of the prices payload,
 * and the sync flag marks owner prices that were changed locally and not yet sent.
 */
package hds.aplications.com.mycasarenta.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

import hds.aplications.com.mycasarenta.repositories.ModificationRepository;
import hds.aplications.com.mycasarenta.repositories.ReservationRepository;
import hds.aplications.com.mycasarenta.repositories.UDetailsRepository;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Represents a Room of an Accommodation, with its unavailabilities ({@link UDetails}) and
 * {@link Reservation}s as many. Deleting the accommodation row also deletes its rooms.
 */
@Table(name = "room", id = "_id")
public class Room extends Model {

    @Column(name = "id_ref")
    @SerializedName("room_id")
    public long idRef;

    @Column(name = "name")
    @SerializedName("name")
    String name;

    @Column(name = "room_type")
    @SerializedName("room_type")
    String roomType;

    /**
     * Official prices of the site.
     */
    @Column(name = "price_high_season")
    @SerializedName("price_high_season")
    Double priceHighSeason;

    @Column(name = "price_low_season")
    @SerializedName("price_low_season")
    Double priceLowSeason;

    /**
     * Prices set by the owner; these are the ones the app edits and sends.
     */
    @Column(name = "price_high_season_to_own")
    @SerializedName("price_high_season_to_own")
    Double priceHighSeasonToOwn;

    @Column(name = "price_low_season_to_own")
    @SerializedName("price_low_season_to_own")
    Double priceLowSeasonToOwn;

    /**
     * False while the owner prices have local changes not yet sent.
     */
    @Column(name = "sync")
    boolean sync = true;

    /**
     * Stored as the accommodation's row id. saveUser sets it with setAccommodation before save,
     * because the payload nests rooms without a back reference.
     */
    @Column(name = "id_accommodation", onDelete = Column.ForeignKeyAction.CASCADE)
    Accommodation accommodation;

    /**
     * Not columns: filled by Gson or by the getters with load false.
     */
    @SerializedName("udetails")
    List<UDetails> uDetailses;

    @SerializedName("reservations")
    List<Reservation> reservations;

    public Room(){

    }

    public long getIdRef(){
        return this.idRef;
    }

    /**
     * Never null; "" when the payload had no type.
     */
    public String getRoomTypeApiField(){
        // RoomType maps a null type to "", so callers such as toString get text without a null
        // check.
        return getRoomType().getName();
    }

    public RoomType getRoomType(){
        // A new wrapper is built on every call; the only stored value is the raw text.
        return new RoomType(this.roomType);
    }

    public Double getPriceHighSeason(){
        // A missing price reads as 0.0, like every other price getter here.
        return priceHighSeason != null ? priceHighSeason : 0;
    }

    public Double getPriceLowSeason(){
        return priceLowSeason != null ? priceLowSeason : 0;
    }

    public Double getPriceHighSeasonToOwn(){
        return priceHighSeasonToOwn != null ? priceHighSeasonToOwn : 0;
    }

    public void setPriceHighSeasonToOwn(Double priceHighSeasonToOwn){
        this.priceHighSeasonToOwn = priceHighSeasonToOwn;
    }

    public Double getPriceLowSeasonToOwn(){
        return priceLowSeasonToOwn != null ? priceLowSeasonToOwn : 0;
    }

    public void setPriceLowSeasonToOwn(Double priceLowSeasonToOwn){
        this.priceLowSeasonToOwn = priceLowSeasonToOwn;
    }

    /**
     * This room's entry of the prices payload: idRef, owner high season price and owner low season
     * price joined by ':', with '.' decimals and no trailing zeros, e.g. "12:25:17.5". It holds no
     * comma because the rooms' entries are comma-joined.
     */
    public String getPrices(){
        // The null-safe getters are used, so a room with idRef 3 and no owner prices gives
        // "3:0:0".
        return this.idRef + ":" + plain(getPriceHighSeasonToOwn()) + ":" + plain(getPriceLowSeasonToOwn());
    }

    private static String plain(Double price){
        // Locale.US symbols force '.' as the decimal separator whatever the device locale, so no
        // comma can enter the entry. The pattern has no grouping and keeps at most two decimals,
        // so 1234.5 gives "1234.5" and 17.456 gives "17.46".
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(price);
    }

    public boolean getSync(){
        return this.sync;
    }

    public void setSync(boolean sync){
        this.sync = sync;
    }

    public void setAccommodation(Accommodation accommodation){
        this.accommodation = accommodation;
    }

    /**
     * The pending availability change of this room, or null when there is none or the room is not
     * saved.
     */
    public Modification getModification(){
        // A new repository is created and queried on every call, so the result always reflects the
        // current table.
        return getId() != null ? new ModificationRepository().getByIdRoom(getId()) : null;
    }

    /**
     * When load is false and this row has been saved, the list is replaced by the stored rows (see
     * UDetailsRepository.getByRoom); otherwise the field is returned as is and may be null.
     */
    public List<UDetails> getuDetailses(boolean load){
        // With load true the list Gson filled is returned. saveUser depends on that, because a
        // room it has just saved has no stored ranges yet.
        if(!load && getId() != null)
            this.uDetailses = UDetailsRepository.getByRoom(this);

        return this.uDetailses;
    }

    /**
     * Same rule as getuDetailses, reading ReservationRepository.getByRoom.
     */
    public List<Reservation> getReservations(boolean load){
        if(!load && getId() != null)
            this.reservations = ReservationRepository.getByRoom(this);

        return this.reservations;
    }

    /**
     * The display name; the room type when the room has no name.
     */
    @Override
    public String toString(){
        // A name of "" counts as missing, the same as null.
        return name != null && !name.isEmpty() ? name : getRoomTypeApiField();
    }
}
