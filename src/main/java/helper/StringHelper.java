/*
 * Checks an address against Android's EMAIL_ADDRESS pattern; null and empty input are rejected
 * first.
 */
package helper;

import android.text.TextUtils;
import android.util.Patterns;

public class StringHelper {
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
