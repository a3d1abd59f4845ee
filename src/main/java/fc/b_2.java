package fc;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id sent with each request.
 */
public class b_2 {
    public static String d(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
