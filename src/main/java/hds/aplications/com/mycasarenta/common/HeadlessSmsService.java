/*
 * A bare Android Service: onBind returns null, so clients can start it but can never bind to it.
 */
package hds.aplications.com.mycasarenta.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the application and declared in the manifest; it does no work of its own.
 */
public class HeadlessSmsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
