/*
 * Requests statistics, delivered as an Accommodation, through StatisticsService with the SAppData
 * user's name and password and the configured format and API key; the call returns at once and the
 * callback receives the outcome.
 */
package hds.aplications.com.mycasarenta.services;

import android.content.Context;

import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.models.Accommodation;
import hds.aplications.com.mycasarenta.models.User;

import lanvotra.common.com.services.BaseClient;

import retrofit.Callback;

public class StatisticsClient extends BaseClient {

    public StatisticsClient(Context context) {
        super(StatisticsService.class, context);
    }

    public void getAll(Callback<Accommodation> cb){
        User u = SAppData.getInstance().getUser();
        ((StatisticsService) service).getAll(getConfigApi().getmResponseFormat(), getConfigApi().getmKey(), u.getName(), u.getPassword(), cb);
    }
}
