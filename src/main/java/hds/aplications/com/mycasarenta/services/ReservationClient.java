/*
 * Sends a booking cancellation through ReservationService, using the user held by SAppData rather
 * than the remembered login.
 */
package hds.aplications.com.mycasarenta.services;

import android.content.Context;

import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.models.Result;
import hds.aplications.com.mycasarenta.models.User;

import lanvotra.common.com.services.BaseClient;

import retrofit.Callback;

public class ReservationClient extends BaseClient {

    public ReservationClient(Context context) {
        super(ReservationService.class, context);
    }

    public void addCancelBooking(String reservation, Callback<Result> cb){
        // getUser must return a user here, because its name and password are read without a null
        // check.
        User u = SAppData.getInstance().getUser();
        ((ReservationService) service).addCancelBooking(getConfigApi().getmResponseFormat(), getConfigApi().getmKey(), u.getName(),
                u.getPassword(), reservation, cb);
    }

}
