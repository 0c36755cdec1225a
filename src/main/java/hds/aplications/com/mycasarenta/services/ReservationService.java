/*
 * Declares the booking-cancellation endpoint as a form-encoded POST; the API key, credentials and
 * reservation string go in the body, and format fills the {format} path segment.
 */
package hds.aplications.com.mycasarenta.services;

import hds.aplications.com.mycasarenta.models.Result;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

public interface ReservationService {

    @FormUrlEncoded
    @POST("/api/v1/adds/cancels/bookings.{format}")
    public void addCancelBooking(@Path("format") String format, @Field("key") String key, @Field("user") String user,
                                  @Field("password") String password, @Field("reservation") String reservation,
                                  Callback<Result> cb);
}
