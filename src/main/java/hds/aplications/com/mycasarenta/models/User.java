/*
 * The single stored login, deserialized by Gson from the login reply together with its
 * accommodation tree. UserRepository.saveUser writes the user and its whole tree in one
 * transaction, and getByUser reads it back by name with every stored accommodation attached. The
 * password and the syncMessage flag live only in the table. SAppData holds the current instance,
 * and UDetailsClient sends its name and password with every request.
 */
package hds.aplications.com.mycasarenta.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The logged-in host, as returned by the login service with its accommodations.
 */
@Table(name = "user", id = "_id")
public class User extends Model {

    /**
     * Server id; it is also the sender id of the host's messages.
     */
    @Column(name = "id_ref")
    @SerializedName("user_id")
    public long idRef;

    @Column(name = "name")
    @SerializedName("name")
    String name;

    /**
     * Set locally after login; it is not part of the payload.
     */
    @Column(name = "password")
    String password;

    /**
     * Kept as the payload gives it; the getter turns a missing value into "".
     */
    @Column(name = "mobil_response")
    @SerializedName("mobil_response")
    String mobilResponse;

    /**
     * False until the first full download of messages has been received.
     */
    @Column(name = "sync_message")
    boolean syncMessage = false;

    /**
     * Not a column: filled by Gson or by UserRepository.getByUser.
     */
    @SerializedName("accommodations")
    List<Accommodation> accommodations;

    public User(){

    }

    public long getIdRef(){
        return this.idRef;
    }

    public String getName(){
        return this.name;
    }

    public String getPassword(){
        return this.password;
    }

    public void setPassword(String password){
        this.password = password;
    }

    /**
     * Never null: a missing value gives "".
     */
    public String getMobilResponse(){
        return this.mobilResponse != null ? this.mobilResponse : "";
    }

    public boolean isSyncMessage(){
        return this.syncMessage;
    }

    public void setSyncMessage(boolean syncMessage){
        this.syncMessage = syncMessage;
    }

    /**
     * Null until Gson fills the list or getByUser calls setAccommodations.
     */
    public List<Accommodation> getAccommodations(){
        return this.accommodations;
    }

    public void setAccommodations(List<Accommodation> accommodations){
        this.accommodations = accommodations;
    }
}
