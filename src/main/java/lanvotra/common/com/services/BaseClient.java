/*
 * Builds a Retrofit service of a given interface type from settings read out of the bundled asset
 * service/config.xml. The constructor picks the first api entry. activeApi switches to another
 * entry by index and rebuilds both adapter and service, so references held to the old service keep
 * the previous endpoint. Order inside activeApi matters: getAdapter reads configApi, so configApi
 * must be loaded first.
 */
package lanvotra.common.com.services;

import android.content.Context;
import android.content.res.AssetManager;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lanvotra.common.com.services.Util.ConfigApi;
import lanvotra.common.com.services.Util.Util;
import lanvotra.common.com.services.Util.XmlParseConfig;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class BaseClient {

    private static final String pathConfiguration = "service/";
    private static final String file = "config.xml";

    public RestAdapter adapter;
    public Object service;
    public Context context;
    private Class<?> cls;
    private ConfigApi configApi;

    public BaseClient(Class<?> cls, Context context) {
        this.context = context;
        this.cls = cls;
        activeApi(0);
    }

    public void activeApi(Integer api) {
        configApi = loadConfigApi(api);
        adapter = getAdapter();
        service = adapter.create(cls);
    }

    protected final RestAdapter getAdapter() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // Connect and read timeouts are two minutes each. A call that exceeds either fails with a
        // SocketTimeoutException, which ProcessRetrofitError.showError reports as a timeout.
        mOkHttpClient.setConnectTimeout(2, TimeUnit.MINUTES);
        mOkHttpClient.setReadTimeout(2, TimeUnit.MINUTES);
        return new RestAdapter.Builder()
                .setConverter(new GsonConverter(Util.gsonCustom()))
                .setEndpoint(getConfigApi().getmBaseUrl())
                .setClient(new OkClient(mOkHttpClient))
                .build();
    }

    private ConfigApi loadConfigApi(Integer index) {
        AssetManager assetManager = this.context.getAssets();
        InputStream istr = null;

        try {
            istr = assetManager.open(pathConfiguration + file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        XmlParseConfig xmlParseConfig = new XmlParseConfig(istr);
        List<ConfigApi> configApis = xmlParseConfig.parse();
        try {
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null index falls back to the first entry. An index past the end of the list yields
        // null, and getAdapter cannot take an endpoint from a null config.
        if (index == null) index = 0;
        return configApis.size() > index ? configApis.get(index) : null;
    }

    public ConfigApi getConfigApi() {
        return configApi;
    }
}
