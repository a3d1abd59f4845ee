package cc;

import bc.PunchhApp;

import com.mellavia.R;

/**
 * Where the orders API is: the base_url setting, with no trailing slash.
 */
public class ApiConfig {
    public static String getBaseUrl() {
        // Needs PunchhApp's onCreate to have run first.
        return PunchhApp.getInstance().getString(R.string.base_url);
    }
}
