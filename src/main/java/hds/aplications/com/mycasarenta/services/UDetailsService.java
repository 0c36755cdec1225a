/*
 * Declares Retrofit endpoints for room availability and quick-booking responses. The first three
 * are addressed by a numeric code in the path and send only the API key, while the last two
 * identify the caller with user and password fields. Every call is asynchronous through its
 * callback.
 */
package hds.aplications.com.mycasarenta.services;

import hds.aplications.com.mycasarenta.models.Accommodation;
import hds.aplications.com.mycasarenta.models.Result;
import hds.aplications.com.mycasarenta.models.UDetails;

import java.util.List;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface UDetailsService {

    /**
     * Both code and format are substituted into the path; only the API key is a query parameter.
     */
    @GET("/api/v1/availables/{code}.{format}")
    public void getAll(@Path("code") long code, @Path("format") String format, @Query("key") String key, Callback<List<UDetails>> cb);

    @FormUrlEncoded
    @POST("/api/v1/addavailablerooms/{code}.{format}")
    public void add(@Path("code") long code, @Field("from_date") String fromDate, @Field("to_date") String toDate,
            @Field("reason") String reason, @Path("format") String format, @Field("key") String key, Callback<UDetails> cb);

    /**
     * This DELETE carries no form body, so the date range and ud_id travel as query parameters.
     */
    @DELETE("/api/v1/delavailablerooms/{code}.{format}")
    public void delete(@Path("code") long code, @Query("from_date") String fromDate, @Query("to_date") String toDate,
            @Query("ud_id") String udId, @Path("format") String format, @Query("key") String key, Callback<UDetails> cb);

    /**
     * The availability string is posted as given, and the callback receives the resulting
     * Accommodation.
     */
    @FormUrlEncoded
    @POST("/api/v1/updates/calendars/rooms.{format}")
    public void updateCalendarRoom(@Path("format") String format, @Field("key") String key, @Field("user") String user,
                                   @Field("password") String password, @Field("availability") String availability,
                                   Callback<Accommodation> cb);

    // RESPONSE QUICK BOOKING
    @FormUrlEncoded
    @POST("/api/v1/adds/responses/quicks/bookings.{format}")
    public void addResponseQuickBooking(@Path("format") String format, @Field("key") String key, @Field("user") String user,
                                        @Field("password") String password, @Field("cas") String cas,
                                        @Field("availability") Integer availability, Callback<Result> cb);

}
