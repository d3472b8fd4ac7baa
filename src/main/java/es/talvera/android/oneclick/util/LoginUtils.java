/*
 * Keeps the user's session in the default SharedPreferences under the short Constants.SESION_*
 * keys, each value passed through PasswordCipher.encrypt on write and decrypt on read. A session
 * counts as logged in only while the user, password and address keys are all present. loginUser
 * writes them together with the MAC, removeUserLogged drops all but the user name, and
 * encodeAndEncryptOldPreferences moves values kept under the older long keys into the encrypted
 * form. The expiration date is stored the same way, as dd/MM/yyyy text.
 */
package es.talvera.android.oneclick.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.talvera.android.oneclick.pojo.loginapp.UserLogged;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class LoginUtils {

    /**
     * Dates are stored at day precision, so a date written and read back comes out as midnight of
     * that day.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    public static String getUserNameCache(Context context) {
        String user = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.SESION_USER, null);

        // Reads only the user key, so it still returns the name after removeUserLogged, which
        // keeps that key.
        return user != null ? PasswordCipher.decrypt(user) : null;
    }

    public static Boolean isUserLogged(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return  sp.contains(Constants.SESION_USER) &&
                sp.contains(Constants.SESION_PASSWD) &&
                sp.contains(Constants.SESION_ADDRESS);
    }

    public static UserLogged getUserLogged(Context context) {
        UserLogged userLogged;

        // Returns null unless all three required keys exist; the MAC is optional and becomes ""
        // when absent.
        if (!isUserLogged(context)) {
            userLogged = null;
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            userLogged = new UserLogged();
            userLogged.setUser(PasswordCipher.decrypt(sp.getString(Constants.SESION_USER, "")));
            userLogged.setPasswd(PasswordCipher.decrypt(sp.getString(Constants.SESION_PASSWD, "")));
            userLogged.setAddress(PasswordCipher.decrypt(sp.getString(Constants.SESION_ADDRESS, "")));
            if (sp.contains(Constants.SESION_MAC)) {
                userLogged.setMac(PasswordCipher.decrypt(sp.getString(Constants.SESION_MAC, "")));
            } else {
                userLogged.setMac("");
            }
        }

        return userLogged;
    }

    public static void removeUserLogged(Context context) {
        if (isUserLogged(context)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();

            if (sp.contains(Constants.SESION_MAC)) {
                editor.remove(Constants.SESION_MAC);
            }

            // SESION_USER is not removed, so after this isUserLogged is false but getUserNameCache
            // still returns the name.
            editor.remove(Constants.SESION_PASSWD)
                .remove(Constants.SESION_ADDRESS)
                .commit();
        }
    }

    public static void loginUser(Context context, String user, String passwd, String address, String mac) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // All four values go into one editor and are written by a single commit.
        sp.edit().putString(Constants.SESION_USER, PasswordCipher.encrypt(user))
                .putString(Constants.SESION_PASSWD, PasswordCipher.encrypt(passwd))
                .putString(Constants.SESION_ADDRESS, PasswordCipher.encrypt(address))
                .putString(Constants.SESION_MAC, PasswordCipher.encrypt(mac))
                .commit();
    }

    public static void updateUserMac(Context context, String mac) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        sp.edit().putString(Constants.SESION_MAC, PasswordCipher.encrypt(mac))
                .commit();
    }

    /**
     * Each older key is removed and its value re-stored encrypted under the new key in one commit,
     * so a second run finds nothing to move; a missing old key leaves the new one untouched.
     */
    public static void encodeAndEncryptOldPreferences(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Codificamos la sesión de usuario en caso de ser necesario
        if (sp.contains(Constants.SESION_USER_OLD)) {
            String user = sp.getString(Constants.SESION_USER_OLD, "");
            sp.edit().remove(Constants.SESION_USER_OLD)
                    .putString(Constants.SESION_USER, PasswordCipher.encrypt(user))
                    .commit();
        }
        if(sp.contains(Constants.SESION_PASSWD_OLD)){
            String passwd = sp.getString(Constants.SESION_PASSWD_OLD, "");
            sp.edit().remove(Constants.SESION_PASSWD_OLD)
                    .putString(Constants.SESION_PASSWD, PasswordCipher.encrypt(passwd))
                    .commit();
        }
        if(sp.contains(Constants.SESION_ADDRESS_OLD)){
            String address = sp.getString(Constants.SESION_ADDRESS_OLD, "");
            sp.edit().remove(Constants.SESION_ADDRESS_OLD)
                    .putString(Constants.SESION_ADDRESS, PasswordCipher.encrypt(address))
                    .commit();
        }
    }

    public static void setExpirationDate(Context context, Date expirationDate) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        sp.edit().putString(Constants.SESION_EXPIRATION_DATE, PasswordCipher.encrypt(sdf.format(expirationDate))).commit();
    }

    public static Date getExpirationDate(Context context) {
        Date date = null;

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            if (sp.contains(Constants.SESION_EXPIRATION_DATE)) {
                // Returns null when no date is stored or the decrypted text does not parse as
                // dd/MM/yyyy.
                date = sdf.parse(PasswordCipher.decrypt(sp.getString(Constants.SESION_EXPIRATION_DATE, "")));
            }
        } catch (ParseException e) { }

        return date;
    }
}
