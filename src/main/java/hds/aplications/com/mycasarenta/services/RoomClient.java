/*
 * Posts room price updates through RoomService, taking credentials from the SAppData user and
 * format and API key from the inherited config.
 */
package hds.aplications.com.mycasarenta.services;

import android.content.Context;

import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.models.Room;
import hds.aplications.com.mycasarenta.models.User;

import lanvotra.common.com.services.BaseClient;

import retrofit.Callback;

public class RoomClient extends BaseClient {

    public RoomClient(Context context) {
        super(RoomService.class, context);
    }

    public void updatePriceRoom(String prices, Callback<Room> cb){
        // The prices string is passed through unchanged; if getUser returns null, the following
        // call throws a NullPointerException.
        User u = SAppData.getInstance().getUser();
        ((RoomService) service).updatePriceRoom(getConfigApi().getmResponseFormat(), getConfigApi().getmKey(), u.getName(),
                u.getPassword(), prices, cb);
    }

}
