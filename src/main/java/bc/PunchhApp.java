package bc;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.mellavia.R;

/**
 * The host app's Application: gives the process-wide instance, whether the app is debuggable and
 * the client key and secret that sign requests (settings in res/values/settings.xml).
 */
public class PunchhApp extends Application {
    private static PunchhApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getInstance() returns null until the Application's onCreate has run.
        instance = this;
    }

    public static PunchhApp getInstance() {
        return instance;
    }

    public boolean isDebug() {
        // Reads the installed app's debuggable manifest flag.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public String getClientKey() {
        return getString(R.string.client_key);
    }

    public String getClientSecret() {
        return getString(R.string.client_secret);
    }
}
