/*
 * Declares the statistics GET endpoint; the API key and credentials go in the query string and the
 * format argument fills {format}.
 */
package hds.aplications.com.mycasarenta.services;

import hds.aplications.com.mycasarenta.models.Accommodation;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface StatisticsService {

    @GET("/api/v1/statistics.{format}")
    public void getAll(@Path("format") String format, @Query("key") String key, @Query("user") String user,
                       @Query("password") String password, Callback<Accommodation> cb);
}
