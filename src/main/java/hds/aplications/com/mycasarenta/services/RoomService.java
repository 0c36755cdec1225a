/*
 * Declares the room price update endpoint, a form-encoded POST whose fields carry the API key,
 * credentials and prices string, with the response read as a Room.
 */
package hds.aplications.com.mycasarenta.services;

import hds.aplications.com.mycasarenta.models.Room;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

    public interface RoomService {
        @FormUrlEncoded
        @POST("/api/v1/updates/prices/rooms.{format}")
        public void updatePriceRoom(@Path("format") String format, @Field("key") String key, @Field("user") String user,
                                    @Field("password") String password, @Field("prices") String prices,
                                    Callback<Room> cb);
    }
