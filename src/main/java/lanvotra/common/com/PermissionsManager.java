/*
 * Checks a fixed set of runtime permissions for an activity and either asks for the missing ones
 * or tells the listener that all are granted. checkPermissions is the entry point. hasPermissions
 * reports each missing permission to the listener as it finds it, and the missing ones are then
 * requested together under PERMISSION_ALL. The grant result arrives in the activity's permission
 * callback, not here.
 */
package lanvotra.common.com;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import static lanvotra.common.com.LogUtils.LOGD;

public class PermissionsManager
{
    private static final String TAG = LogUtils.makeLogTag(PermissionsManager.class);

    // Request code used when asking for permissions
    public static final int PERMISSION_ALL = 1;

    // Listener
    public interface Listener
    {
        void hasAllPermissions();
        void notPermission(String permission);
    }

    // Variables
    private Listener listener;
    private Activity activity;
    private String[] permissions;

    public PermissionsManager(final Listener listener,
                              final Activity activity,
                              final String[] permissions)
    {
        this.listener = listener;
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * hasAllPermissions is called only when nothing is missing; otherwise the listener has already
     * had one notPermission call per missing permission.
     */
    public void checkPermissions()
    {
        String[] missingPermissions = hasPermissions(activity.getApplicationContext(), permissions);
        if (missingPermissions.length > 0)
        {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                this.activity,
                missingPermissions,
                PERMISSION_ALL
            );
        }
        else
        {
            this.listener.hasAllPermissions();
        }
    }

    /**
     * Below Android M, or with a null context or array, returns an empty array, so
     * checkPermissions treats everything as granted.
     */
    public String[] hasPermissions(Context context, String... permissions)
    {
        List<String> auxPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null)
        {
            LOGD(TAG, "Checking all permissions");
            for (String permission : permissions)
            {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    LOGD(TAG, "The application does not have permission: " + permission);
                    this.listener.notPermission(permission);
                    auxPermissions.add(permission);
                }
            }
        }
        return auxPermissions.toArray(new String[auxPermissions.size()]);
    }
}
