/*
 * Declares the Retrofit endpoints for messages; {format} in each path is replaced by the format
 * argument, and the callback makes each call asynchronous.
 */
package hds.aplications.com.mycasarenta.services;

import hds.aplications.com.mycasarenta.models.Message;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface MessageService {

    /**
     * Every argument after format goes in the query string, including the credentials and the
     * start and end dates.
     */
    @GET("/api/v1/messages.{format}")
    public void getAll(@Path("format") String format, @Query("key") String key, @Query("user") String user,
                       @Query("password") String password, @Query("start") String start,
                       @Query("end") String end, @Query("find_all") int findAll,
                       Callback<List<Message>> cb);

    @FormUrlEncoded
    @POST("/api/v1/adds/messages.{format}")
    public void addSmsToServer(@Path("format") String format, @Field("key") String key, @Field("user") String user,
                         @Field("password") String password, @Field("id_ownres") long idOwnres,
                         @Field("message") String message, Callback<Message> cb);

}
