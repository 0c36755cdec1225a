/*
 * Wraps the message endpoints of MessageService, filling in response format and API key from the
 * inherited config and credentials remembered by the MyCasaRenta application object. getAll asks
 * for a one-year window that starts at the beginning of today and sends only when credentials
 * exist, while addSmsToServer always sends. Both return at once and results arrive through the
 * Retrofit callback.
 */
package hds.aplications.com.mycasarenta.services;

import android.content.Context;

import hds.aplications.com.mycasarenta.MyCasaRenta;
import hds.aplications.com.mycasarenta.models.Message;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lanvotra.common.com.DateUtils;
import lanvotra.common.com.services.BaseClient;

import retrofit.Callback;

public class MessageClient extends BaseClient {

    public MessageClient(Context context) {
        super(MessageService.class, context);
    }

    /**
     * Returns true when the request was handed off, not when it succeeded; false means nothing was
     * sent because the remembered user or password was missing or empty.
     */
    public boolean getAll(int findAll, Callback<List<Message>> cb){
        boolean requestSuccess = false;
        MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(context);
        String user = "", password = "";
        if(myCasaRenta.isRemember()){
            user = myCasaRenta.getUserRemember()[0];
            password = myCasaRenta.getUserRemember()[1];
        }
        if(!user.isEmpty() && !password.isEmpty()){
            Date date = DateUtils.beginningDay(new Date());
            String sDate = DateUtils.DATE_FORMAT.format(date);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // The end of the range is one calendar year after the start of today, formatted with
            // the same pattern as the start.
            c.add(Calendar.YEAR, 1);    //years query
            String sFinalDate = DateUtils.DATE_FORMAT.format(c.getTime());
            ((MessageService) service).getAll(getConfigApi().getmResponseFormat(), getConfigApi().getmKey(), user, password,
                    sDate, sFinalDate, findAll, cb);
            requestSuccess = true;
        }
        return requestSuccess;
    }

    /**
     * Sends even when credentials are not remembered; user and password then go out as empty
     * strings.
     */
    public void addSmsToServer(long idOwnres, String message, Callback<Message> cb){
        MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(context);
        String user = "", password = "";
        if(myCasaRenta.isRemember()){
            user = myCasaRenta.getUserRemember()[0];
            password = myCasaRenta.getUserRemember()[1];
        }

        ((MessageService) service).addSmsToServer(getConfigApi().getmResponseFormat(), getConfigApi().getmKey(), user, password,
                idOwnres, message, cb);
    }

}
