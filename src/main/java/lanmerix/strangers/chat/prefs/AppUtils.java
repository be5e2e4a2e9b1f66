/*
 * Static helpers that compare the installed version code with a forced minimum, report whether a
 * wifi or mobile network is active, sign a string with HMAC-SHA512 as lowercase hex, and check
 * email syntax.
 */
package lanmerix.strangers.chat.prefs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {

    /**
     * Example: a minimum of 12 with version code 10 gives true, while a minimum of 0 or less
     * returns false without reading package info.
     */
    public static boolean isUpdateRequired(Context context, long mustUpdateVersion) {
        boolean isUpdateRequired = false;
        if (mustUpdateVersion > 0) {
            int versionCode = getVersionCode(context);
            Log.d("TAG", "version code is" + versionCode);
            if (versionCode < mustUpdateVersion) { // if update required
                isUpdateRequired = true;
            }
        }
        return isUpdateRequired;
    }

    public static int getVersionCode(Context context) {
        // Stays 0 if the package lookup fails, so isUpdateRequired then reports an update for any
        // positive minimum.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {

            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            // A null result means no active network; other types such as ethernet also fall
            // through to false.
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The key is the UTF-8 bytes of apiSecret and the message is the UTF-8 bytes of uuid; the
     * 64-byte digest becomes 128 hex characters.
     */
    public static String hmacSha512(String uuid, String apiSecret) throws Exception {
        Mac sha512 = Mac.getInstance("HmacSHA512");
        SecretKeySpec apiSecretKey = new SecretKeySpec(apiSecret.getBytes("UTF-8"), "HmacSHA512");
        sha512.init(apiSecretKey);
        return new String(toHex(sha512.doFinal(uuid.getBytes("UTF-8"))));
    }

    private static final char[] toHex(final byte[] bytes) {
        return encodeHex(bytes, new char[]
                { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' });
    }

    private static char[] encodeHex(final byte[] data, final char[] hexDigits) {
        final int l = data.length;
        // l << 1 doubles the length, giving two characters per byte.
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // Masking before the shift drops the sign-extended bits of the promoted byte. For
            // example, byte 0xA3 (-93) gives 0xA0, then 0xA, which is 'a'; the next line gives 3,
            // so the output is "a3".
            out[j++] = hexDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = hexDigits[0x0F & data[i]];
        }
        return out;
    }
    
    public static boolean isValidEmail(CharSequence target) {
        // A null target returns false without running the pattern.
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
