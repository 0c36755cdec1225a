/*
 * Maps one period of ranking and billing figures for an accommodation to the local "statistics"
 * table and to server JSON. Numeric fields are boxed, so a missing key or a null column leaves
 * them null, and each numeric getter turns that null into 0. getStringCategory turns the category
 * key into a display label and getImageCategory turns it into an image resource. getTotalRequest
 * adds the available and unavailable counts.
 */
package hds.aplications.com.mycasarenta.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

import hds.aplications.com.mycasarenta.R;

import java.util.Date;

/**
 * Represents an Statistics, with foreign key Accommodation.
 The foreign has the cascade action onDelete of sqlite
 */
@Table(name = "statistics", id = "_id")
public class Statistics extends Model {

    @Column(name = "start_date")
    @SerializedName("start_date")
    public Date startDate;

    @Column(name = "end_date")
    @SerializedName("end_date")
    public Date endDate;

    @Column(name = "category")
    @SerializedName("category")
    public String category;

    @Column(name = "ranking_points")
    @SerializedName("ranking_points")
    public Integer rankingPoints;

    @Column(name = "place")
    @SerializedName("place")
    public Integer place;

    @Column(name = "destination_place")
    @SerializedName("destination_place")
    public Integer destinationPlace;

    @Column(name = "visits")
    @SerializedName("visits")
    public Integer visits;

    @Column(name = "available")
    @SerializedName("available")
    public Integer available;

    @Column(name = "unavailable")
    @SerializedName("unavailable")
    public Integer unavailable;

    @Column(name = "available_facturation")
    @SerializedName("available_facturation")
    public Double availableFacturation;

    @Column(name = "unavailable_facturation")
    @SerializedName("unavailable_facturation")
    public Double unavailableFacturation;

    @Column(name = "total_reserved")
    @SerializedName("total_reserved")
    public Integer totalReserved;

    @Column(name = "total_facturation")
    @SerializedName("total_facturation")
    public Double totalFacturation;

    @Column(name = "current_month_facturation")
    @SerializedName("current_month_facturation")
    public Double currentMonthFacturation;

    /**
     * Has no JSON key, so the owning accommodation is set locally. Deleting that accommodation row
     * also deletes these rows through the cascade.
     */
    @Column(name = "id_accommodation", onDelete = Column.ForeignKeyAction.CASCADE)
    public Accommodation accommodation;

    /**
     * Filled from the JSON key "id" and kept apart from the local _id row id.
     */
    @Column(name = "id_ref")
    @SerializedName("id")
    public long idRef;

    public long getIdRef(){
        return this.idRef;
    }

    public void setIdRef(long idRef){
        this.idRef = idRef;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns 0 instead of null, so callers can unbox without a null check. Every numeric getter
     * below follows the same rule.
     */
    public Integer getRankingPoints() {
        return rankingPoints!=null? rankingPoints:0;
    }

    public void setRankingPoints(Integer rankingPoints) {
        this.rankingPoints = rankingPoints;
    }

    public String getCategory() {
        return category;
    }

    /**
     * category must be non-null, because a switch on a null String throws NullPointerException. A
     * known key maps to a label, for example "silver_ranking" gives "Plata"; any other key returns
     * the empty string.
     */
    public String getStringCategory() {
        String name = "";

        switch (category) {
            case "gold_ranking":
                name = "Oro";
                break;
            case "silver_ranking":
                name = "Plata";
                break;
            case "bronze_ranking":
                name = "Bronce";
                break;
            case "amateur_ranking":
                name = "Amateur";
                break;
        }

        return name;
    }

    /**
     * Starts from the bronce image, so "bronze_ranking", "amateur_ranking" and any unknown key all
     * yield R.mipmap.bronce; only the gold and silver keys change it. A null category throws
     * NullPointerException, as in getStringCategory.
     */
    public Integer getImageCategory() {
        Integer image = R.mipmap.bronce;

        switch (category) {
            case "gold_ranking":
                image = R.mipmap.oro;
                break;
            case "silver_ranking":
                image = R.mipmap.plata;
                break;
            case "bronze_ranking":
                image = R.mipmap.bronce;
                break;
            case "amateur_ranking":
                image = R.mipmap.bronce;
                break;
        }

        return image;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Integer getPlace() {
        return (place!=null? place:0);
    }

    public void setPlace(Integer place) {
        this.place = place;
    }

    public Integer getDestinationPlace() {
        return (destinationPlace!=null?destinationPlace:0);
    }

    public void setDestinationPlace(Integer destinationPlace) {
        this.destinationPlace = destinationPlace;
    }

    public Integer getVisits() {
        return (visits != null ? visits : 0);
    }

    public void setVisits(Integer visits) {
        this.visits = visits;
    }

    public Integer getAvailable() {
        return (available != null ? available : 0);
    }

    public void setAvailable(Integer available) {
        this.available = available;
    }

    public Integer getUnavailable() {
        return (unavailable != null ? unavailable : 0);
    }

    public void setUnavailable(Integer unavailable) {
        this.unavailable = unavailable;
    }

    /**
     * The int literal 0 is promoted to double in the conditional, so a null value comes back as
     * 0.0. Every other Double getter works the same way.
     */
    public Double getAvailableFacturation() {
        return (availableFacturation != null ? availableFacturation : 0);
    }

    public void setAvailableFacturation(Double availableFacturation) {
        this.availableFacturation = availableFacturation;
    }

    public Double getUnavailableFacturation() {
        return (unavailableFacturation != null ? unavailableFacturation : 0);
    }

    public void setUnavailableFacturation(Double unavailableFacturation) {
        this.unavailableFacturation = unavailableFacturation;
    }

    public Integer getTotalReserved() {
        return (totalReserved != null ? totalReserved : 0);
    }

    public void setTotalReserved(Integer totalReserved) {
        this.totalReserved = totalReserved;
    }

    public Double getTotalFacturation() {
        return (totalFacturation != null ? totalFacturation : 0);
    }

    public void setTotalFacturation(Double totalFacturation) {
        this.totalFacturation = totalFacturation;
    }

    public Double getCurrentMonthFacturation() {
        return (currentMonthFacturation != null ? currentMonthFacturation : 0);
    }

    public void setCurrentMonthFacturation(Double currentMonthFacturation) {
        this.currentMonthFacturation = currentMonthFacturation;
    }

    public Accommodation getAccommodation() {
        return accommodation;
    }

    public void setAccommodation(Accommodation accommodation) {
        this.accommodation = accommodation;
    }

    /**
     * Goes through the null-safe getters, so available 3 with unavailable null gives 3 + 0 = 3.
     */
    public Integer getTotalRequest() {
        return getAvailable() + getUnavailable();
    }
}
