/*
 * A plain mutable record of one SMS, built with the no-argument constructor and filled field by
 * field through its setters. The address is kept without its leading plus, msg holds the text, and
 * status takes one of three fixed strings.
 */
package hds.aplications.com.mycasarenta.models;

/**
 * An SMS sent or received by the app; not stored.
 */
public class Sms {

    /**
     * Phone number without the leading "+", which sendSMS adds.
     */
    String address;

    String msg;

    /**
     * Telephony.TextBasedSmsColumns message type.
     */
    int type;

    /**
     * "processing", "sent" or "delivery".
     */
    String status;

    /**
     * _id of the row in the SMS provider it was read from.
     */
    long idTray;

    public Sms(){

    }

    public String getAddress(){
        return this.address;
    }

    public void setAddress(String address){
        this.address = address;
    }

    public String getMsg(){
        return this.msg;
    }

    public void setMsg(String msg){
        this.msg = msg;
    }

    public void setType(int type){
        this.type = type;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public void setIdTray(long idTray){
        this.idTray = idTray;
    }
}
