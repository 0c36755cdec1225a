/*
 * UDetailsClient wraps the Retrofit UDetailsService. Each call reads the current user from
 * SAppData and passes the response format and key from the base client's configuration, then the
 * user's name and password, then the call's own arguments. Results arrive asynchronously through
 * the given Retrofit callback.
 */
package hds.aplications.com.mycasarenta.services;

import android.content.Context;

import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.models.Accommodation;
import hds.aplications.com.mycasarenta.models.Result;
import hds.aplications.com.mycasarenta.models.User;

import lanvotra.common.com.services.BaseClient;

import retrofit.Callback;

public class UDetailsClient extends BaseClient {

    public UDetailsClient(Context context) {
        super(UDetailsService.class, context);
    }

    public void updateCalendarRoom(String availability, Callback<Accommodation> cb){
        // SAppData must already hold the logged-in user, because its name and password are read
        // directly.
        User u = SAppData.getInstance().getUser();
        ((UDetailsService) service).updateCalendarRoom(getConfigApi().getmResponseFormat(), getConfigApi().getmKey(), u.getName(),
                u.getPassword(), availability, cb);
    }

    public void addResponseQuickBooking(String cas, int availability, Callback<Result> cb){
        User u = SAppData.getInstance().getUser();
        ((UDetailsService) service).addResponseQuickBooking(getConfigApi().getmResponseFormat(), getConfigApi().getmKey(), u.getName(),
                u.getPassword(), cas, availability, cb);
    }

}
