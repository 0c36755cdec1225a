/*
 * Forwards login and password-reset requests to UserService, adding only format and API key from
 * the inherited config. Unlike the other clients, it takes credentials from its arguments instead
 * of stored user data.
 */
package hds.aplications.com.mycasarenta.services;

import android.content.Context;

import hds.aplications.com.mycasarenta.models.Result;
import hds.aplications.com.mycasarenta.models.User;

import lanvotra.common.com.services.BaseClient;

import retrofit.Callback;

public class UserClient extends BaseClient {

    public UserClient(Context context) {
        super(UserService.class, context);
    }

    public void login(String user, String password, String start, String end, Callback<User> cb){
        ((UserService) service).login(getConfigApi().getmResponseFormat(), getConfigApi().getmKey(), user, password,
                start, end, cb);
    }

    public void requestPass(String user, Callback<Result> cb){
        ((UserService) service).requestPass(getConfigApi().getmResponseFormat(), getConfigApi().getmKey(), user, cb);
    }

    /**
     * No user name is sent; the account is named only by code, alongside the new password.
     */
    public void changePass(String code, String newPass, Callback<User> cb){
        ((UserService) service).changePass(getConfigApi().getmResponseFormat(), getConfigApi().getmKey(), code, newPass, cb);
    }

}
