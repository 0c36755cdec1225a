/*
 * Declares the login and password endpoints, all form-encoded POSTs whose fields go in the body
 * and whose {format} segment takes the format argument.
 */
package hds.aplications.com.mycasarenta.services;

import hds.aplications.com.mycasarenta.models.Result;
import hds.aplications.com.mycasarenta.models.User;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

public interface UserService {
    /**
     * Login also posts a start and end value, and the User is delivered through the callback.
     */
    @FormUrlEncoded
    @POST("/api/v1/logins/mycasarentas.{format}")
    public void login(@Path("format") String format, @Field("key") String key, @Field("user") String user,
                      @Field("password") String password, @Field("start") String start,
                      @Field("end") String end, Callback<User> cb);

    /**
     * Only the user name is posted here; the Result callback receives the outcome of the reset
     * request.
     */
    @FormUrlEncoded
    @POST("/api/v1/requests/changes/passes.{format}")
    public void requestPass(@Path("format") String format, @Field("key") String key, @Field("user") String user,
                            Callback<Result> cb);

    @FormUrlEncoded
    @POST("/api/v1/changes/passes.{format}")
    public void changePass(@Path("format") String format, @Field("key") String key, @Field("code") String code,
                            @Field("password") String password, Callback<User> cb);

}
