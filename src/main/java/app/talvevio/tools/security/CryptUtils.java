package app.talvevio.tools.security;

import android.content.Context;

import app.talvevio.prefs.ImportTrayPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class CryptUtils {

    private static final String ALLOWED_CHARACTERS = "";

    public static String SHA256(String stringToHash) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(stringToHash.getBytes());
        return android.util.Base64.encodeToString(md.digest(),
                android.util.Base64.URL_SAFE);
    }

    public static String getRandomString(final int sizeOfRandomString) {
        final Random random = new Random();
        final StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(36)));
        return sb.toString();
    }

    public static String genDevPayload(final Context context){

        ImportTrayPreferences mPrefs = new ImportTrayPreferences(context);
        String hash = mPrefs.getString("appID", "");

        if (hash.equals("")) return null;

        String payload;
        try {
            payload = SHA256(hash + "");
        } catch (NoSuchAlgorithmException e) {
            payload = XORencryption.encryptData(hash + "");
        }
        return payload;
    }
}
