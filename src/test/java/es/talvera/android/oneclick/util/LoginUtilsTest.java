/*
 * Checks how LoginUtils keeps the logged user in the default shared preferences. A session left
 * under the old plain keys is moved to encrypted single-letter keys when the main screen starts. A
 * login writes only ciphered values, a logout keeps just the user name, and the expiration date is
 * stored encrypted with day precision. Each test reads back both through LoginUtils and straight
 * from the preferences, so the stored form is checked as well as the API result.
 */
package es.talvera.android.oneclick.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.pojo.loginapp.UserLogged;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilsTest {

    private static final String ADDRESS = "Calle Mayor 10, 2º B, 28013 Madrid";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void anOldPlainSessionIsEncryptedAtStartAndStaysLoggedIn() throws Exception {
        prefs.edit().putString("sesion_user", "ana").putString("sesion_passwd", "ana12345")
                .putString("sesion_address", ADDRESS).commit();

        // Starting the main screen is the only step between writing the old keys and checking
        // them, so the migration to encrypted keys happens during that start.
        AppRun.startMain();

        assertFalse(prefs.contains("sesion_user") || prefs.contains("sesion_passwd") || prefs.contains("sesion_address"));
        assertEquals("ana", PasswordCipher.decrypt(prefs.getString("a", null)));
        UserLogged user = LoginUtils.getUserLogged(context);
        assertEquals("ana", user.getUser());
        assertEquals("ana12345", user.getPasswd());
        assertEquals(ADDRESS, user.getAddress());
        // The old session had no MAC, and the migrated user reports it as an empty string rather
        // than null.
        assertEquals("", user.getMac());
    }

    @Test
    public void loggedUserIsStoredEncryptedAndReadBack() {
        LoginUtils.loginUser(context, "ana", "ana12345", ADDRESS, "00A0C5112233");

        UserLogged user = LoginUtils.getUserLogged(context);
        assertEquals("ana", user.getUser());
        assertEquals("ana12345", user.getPasswd());
        assertEquals(ADDRESS, user.getAddress());
        assertEquals("00A0C5112233", user.getMac());
        // Every stored value is scanned whatever its key, so any field written in plain text fails
        // here, including one stored under a new key.
        for (Map.Entry<String, ?> stored : prefs.getAll().entrySet()) {
            String value = String.valueOf(stored.getValue());
            assertFalse(stored.getKey() + " holds plain text", value.contains("ana") || value.contains("Madrid")
                    || value.contains("00A0C5112233"));
        }
    }

    @Test
    public void logoutKeepsOnlyTheUserName() {
        LoginUtils.loginUser(context, "ana", "ana12345", ADDRESS, "00A0C5112233");

        LoginUtils.removeUserLogged(context);

        assertFalse(LoginUtils.isUserLogged(context));
        assertNull(LoginUtils.getUserLogged(context));
        assertEquals("ana", LoginUtils.getUserNameCache(context));
        // After logout b, c and d are gone, yet getUserNameCache still returns the name while
        // isUserLogged and getUserLogged report no user.
        assertFalse(prefs.contains("b") || prefs.contains("c") || prefs.contains("d"));
    }

    @Test
    public void expirationDateRoundTripAndUnreadableValue() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        LoginUtils.setExpirationDate(context, format.parse("05/03/2031 18:30"));

        // Only the day is kept: 18:30 on that day reads back as midnight, and the stored string
        // does not show the year.
        assertEquals(format.parse("05/03/2031 00:00"), LoginUtils.getExpirationDate(context));
        assertFalse(prefs.getString("e", "").contains("2031"));

        // A ciphered value that is not a date, and a date stored unencrypted, both make
        // getExpirationDate return null instead of throwing.
        prefs.edit().putString("e", PasswordCipher.encrypt("no es una fecha")).commit();
        assertNull(LoginUtils.getExpirationDate(context));
        prefs.edit().putString("e", "05/03/2031").commit();
        assertNull("a plain, not encrypted, date is not read", LoginUtils.getExpirationDate(context));
    }
}
