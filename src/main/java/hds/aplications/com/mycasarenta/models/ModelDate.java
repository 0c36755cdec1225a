/*
 * A plain holder of a colour and a date. The no-argument constructor leaves color at 0 and date
 * null until the setters run.
 */
package hds.aplications.com.mycasarenta.models;

import com.activeandroid.Model;

import java.util.Date;

/**
 * Month separator of the reservations list. It is a Model only to share that list; it is never
 * saved, so it has no table.
 */
public class ModelDate extends Model {

    int color;

    Date date;

    public ModelDate(){

    }

    public int getColor(){
        return this.color;
    }

    public void setColor(int color){
        this.color = color;
    }

    public Date getDate(){
        return this.date;
    }

    public void setDate(Date date){
        this.date = date;
    }
}
