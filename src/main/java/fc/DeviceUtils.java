package fc;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id sent with each request.
 */
public class DeviceUtils {
    public static String getDeviceId(Context context) {
        // Differs per app signing key and user. A factory reset changes it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
