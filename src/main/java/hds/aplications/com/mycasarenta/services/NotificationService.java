/*
 * Retrofit declaration of the notification list endpoint, a GET whose parameters all travel in the
 * query string and whose {format} segment takes the format argument.
 */
package hds.aplications.com.mycasarenta.services;

import hds.aplications.com.mycasarenta.common.SUpdater;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface NotificationService {

    @GET("/api/v1/notifications.{format}")
    public void getAll(@Path("format") String format, @Query("key") String key, @Query("user") String user,
                       @Query("password") String password, @Query("new_version") boolean newVersion,
                       Callback<List<SUpdater.NotificationTemp>> cb);

}
