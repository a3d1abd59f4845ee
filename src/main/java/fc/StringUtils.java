package fc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Text helpers and the request-signing protocol: a signed URL carries the client key and the
 * datestamp in its query; x-pch-digest is the hex HMAC-SHA256, keyed by the client secret, of the
 * signed path and query followed by the body; x-pch-hash is the hex SHA-256 of the secret followed
 * by the datestamp.
 */
public class StringUtils {
    public static boolean isValidJson(String text) {
        // Any exception counts as invalid, so null text or a JSON array gives false.
        try {
            new JSONObject(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static long getBuildNumber(Context context) throws PackageManager.NameNotFoundException {
        // This code combines versionCode with versionCodeMajor.
        return packageInfo(context).getLongVersionCode();
    }

    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return packageInfo(context).versionName;
    }

    /** The user agent: package/version (Android release). */
    public static String getUserAgent(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageName() + "/" + getVersionName(context) + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /** Adds the client key and the datestamp to the query of url. */
    public static String getSignedUrl(String url, String datestamp, String clientKey) {
        // The values are URL-encoded and any existing query is kept. The client key comes before
        // the datestamp, and the digest signs this query text as it stands.
        return Uri.parse(url).buildUpon().appendQueryParameter("client", clientKey)
                .appendQueryParameter("datestamp", datestamp).build().toString();
    }

    /** The request digest. */
    public static String getDigest(String path, String data, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The path and body are joined with no separator. Path "/o?client=k&datestamp=d" and body
        // "{}" sign "/o?client=k&datestamp=d{}".
        return hex(mac.doFinal((path + data).getBytes(StandardCharsets.UTF_8)));
    }

    public static String sha256(String text) throws Exception {
        // For x-pch-hash, callers pass the secret followed by the datestamp.
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Each byte gives two lowercase digits, with negative bytes printed unsigned: -1 gives
            // ff. A 32-byte hash gives 64 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
