/*
 * Fetches notifications for the remembered user through NotificationService, supplying format and
 * API key from the inherited config.
 */
package hds.aplications.com.mycasarenta.services;

import android.content.Context;

import hds.aplications.com.mycasarenta.MyCasaRenta;
import hds.aplications.com.mycasarenta.common.SUpdater;

import java.util.List;

import lanvotra.common.com.services.BaseClient;

import retrofit.Callback;

public class NotificationClient extends BaseClient {

    public NotificationClient(Context context) {
        super(NotificationService.class, context);
    }

    /**
     * Returns false without sending anything unless both the remembered user and password are
     * non-empty; true only means the asynchronous request was started.
     */
    public boolean getAll(Callback<List<SUpdater.NotificationTemp>> cb){
        boolean requestSuccess = false;
        MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(context);
        String user = "", password = "";
        if(myCasaRenta.isRemember()){
            user = myCasaRenta.getUserRemember()[0];
            password = myCasaRenta.getUserRemember()[1];
        }

        if(!user.isEmpty() && !password.isEmpty()){
            ((NotificationService) service).getAll(getConfigApi().getmResponseFormat(), getConfigApi().getmKey(), user, password,
                    true, cb);
            requestSuccess = true;
        }

        return requestSuccess;
    }

}
