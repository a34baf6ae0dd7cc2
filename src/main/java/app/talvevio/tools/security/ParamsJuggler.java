package app.talvevio.tools.security;

import app.talvevio.tools.AppID;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class ParamsJuggler {

    private static final String[] junk_params = {
            "ykiz5", "ahw", "dbnl",
            "tcfd5", "hj", "mgo",
            "vlnh", "xs4", "hgr6",
            "bvma", "qmld", "okzb9",
            "aaa" };
    private static final String[] user_id_params = {
            "vb", "jwyx", "qa",
            "ahhl", "xnwb", "cx4", "tx",
            "tech", "loo" };
    private static final String[] device_params = {
            "jh9", "nffj", "rbwo",
            "vwz5", "dwj3", "gk6", "tclt",
            "ctb", "rux3" };
    private static final String[] and_ver_params = {
            "wrf", "jj", "xn",
            "gynz", "xah5", "ektl", "qo",
            "atbz", "zrdo0" };
    private static final String[] lang_params = {
            "qi6", "jgza", "ojff",
            "bzu1", "yk1", "ykpl", "lge",
            "lvft0", "kmc" };
    private static final String[] name_params = {
            "uy", "ijj8", "osz",
            "ruw", "us0", "aw", "vaj",
            "friw2", "wd" };
    private static final String[] email_params = {
            "cl9", "kxz", "cpyj",
            "ozw", "kqzp", "zp", "prd",
            "sal7", "vkl" };
    private static final String[] pass_params = {
            "keuf", "xgol", "hpef0",
            "gexq9", "wtob", "audx", "ig6",
            "cjx", "rodu3" };
    private static final String[] isprnt_params = {
            "qn9", "gnkt2", "kuer5",
            "ezg", "qb", "hyoy", "egi",
            "ze", "mq" };
    private static final String[] code_params = {
            "wtn", "bo", "amyr",
            "xq", "yybk6", "yx7", "oh",
            "hsb", "kb" };
    private static final String[] token_params = {
            "ixb", "sk", "cdgx",
            "yv", "nxop4", "cjj9", "bdel",
            "fklw6", "dcl" };

    private static final String ALLOWED_CHARACTERS = "0123456789ABCDEFG" +
            "HIJKLMNOPQRSTUVWXYZabcdef" +
            "ghijklmnopqrstuvwxyz-_";

    private static String RandValueMaker(){
        int randValSize;
        randValSize = (int)(Math.random() * ((10 - 5) + 1)) + 5;

        final Random random = new Random();
        final StringBuilder sb = new StringBuilder(randValSize);
        for (int i = 0; i < randValSize; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));

        return sb.toString();
    }

    public static RequestParams juggleRegParams(final String user_id, final String name,
                                                final String email, final String pass,
                                                final String isprnt) {

        RequestParams params = new RequestParams();

        ArrayList<String> junk_params_list = new ArrayList<String>();
        junk_params_list.addAll(Arrays.asList(junk_params));

        final boolean junk_before = new Random().nextBoolean();
        if (junk_before) {
            int random_junk_elem = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(random_junk_elem), RandValueMaker());
            junk_params_list.remove(random_junk_elem);
        }

        int rand_order = (int)((Math.random() * ((3 - 1) + 1)) + 1);
        if (rand_order == 1) {
            params.put(user_id_params[new Random().nextInt(user_id_params.length)],
                    XORencryption.encrypt(user_id));
            params.put(device_params[new Random().nextInt(device_params.length)],
                    XORencryption.encrypt(AppID.getDeviceName()));
            params.put(and_ver_params[new Random().nextInt(and_ver_params.length)],
                    XORencryption.encrypt(AppID.getAndroidVersion()));
            params.put(lang_params[new Random().nextInt(lang_params.length)],
                    XORencryption.encrypt(Locale.getDefault().getLanguage()));
            params.put(name_params[new Random().nextInt(name_params.length)],
                    XORencryption.encrypt(name));
            params.put(email_params[new Random().nextInt(email_params.length)],
                    XORencryption.encrypt(email));
            params.put(pass_params[new Random().nextInt(pass_params.length)],
                    XORencryption.encrypt(pass));
            params.put(isprnt_params[new Random().nextInt(isprnt_params.length)],
                    XORencryption.encrypt(isprnt));
        }
        else if (rand_order == 2) {
            params.put(email_params[new Random().nextInt(email_params.length)],
                    XORencryption.encrypt(email));
            params.put(lang_params[new Random().nextInt(lang_params.length)],
                    XORencryption.encrypt(Locale.getDefault().getLanguage()));
            params.put(device_params[new Random().nextInt(device_params.length)],
                    XORencryption.encrypt(AppID.getDeviceName()));

            int junk_mid = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(junk_mid), RandValueMaker());
            junk_params_list.remove(junk_mid);

            params.put(user_id_params[new Random().nextInt(user_id_params.length)],
                    XORencryption.encrypt(user_id));
            params.put(isprnt_params[new Random().nextInt(isprnt_params.length)],
                    XORencryption.encrypt(isprnt));
            params.put(and_ver_params[new Random().nextInt(and_ver_params.length)],
                    XORencryption.encrypt(AppID.getAndroidVersion()));
            params.put(name_params[new Random().nextInt(name_params.length)],
                    XORencryption.encrypt(name));
            params.put(pass_params[new Random().nextInt(pass_params.length)],
                    XORencryption.encrypt(pass));
        }
        else if (rand_order == 3) {
            params.put(pass_params[new Random().nextInt(pass_params.length)],
                    XORencryption.encrypt(pass));
            params.put(and_ver_params[new Random().nextInt(and_ver_params.length)],
                    XORencryption.encrypt(AppID.getAndroidVersion()));
            params.put(name_params[new Random().nextInt(name_params.length)],
                    XORencryption.encrypt(name));
            params.put(email_params[new Random().nextInt(email_params.length)],
                    XORencryption.encrypt(email));
            params.put(isprnt_params[new Random().nextInt(isprnt_params.length)],
                    XORencryption.encrypt(isprnt));
            params.put(lang_params[new Random().nextInt(lang_params.length)],
                    XORencryption.encrypt(Locale.getDefault().getLanguage()));
            params.put(user_id_params[new Random().nextInt(user_id_params.length)],
                    XORencryption.encrypt(user_id));
            params.put(device_params[new Random().nextInt(device_params.length)],
                    XORencryption.encrypt(AppID.getDeviceName()));
        }

        final boolean junk_after = new Random().nextBoolean();
        if (junk_after) {
            int random_junk_elem = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(random_junk_elem), RandValueMaker());
            junk_params_list.remove(random_junk_elem);
        }

        return params;
    }

    public static RequestParams juggleLoginParams(final String email, final String pass) {
        RequestParams params = new RequestParams();

        ArrayList<String> junk_params_list = new ArrayList<String>();
        junk_params_list.addAll(Arrays.asList(junk_params));

        final boolean junk_before = new Random().nextBoolean();
        if (junk_before) {

            int junk = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(junk), RandValueMaker());
            junk_params_list.remove(junk);

            params.put(email_params[new Random().nextInt(email_params.length)],
                    XORencryption.encrypt(email));
            params.put(pass_params[new Random().nextInt(pass_params.length)],
                    XORencryption.encrypt(pass));
        }
        else {
            params.put(email_params[new Random().nextInt(email_params.length)],
                    XORencryption.encrypt(email));

            int junk = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(junk), RandValueMaker());
            junk_params_list.remove(junk);

            params.put(pass_params[new Random().nextInt(pass_params.length)],
                    XORencryption.encrypt(pass));
        }

        final boolean junk_after = new Random().nextBoolean();
        if (junk_after) {
            int random_junk_elem = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(random_junk_elem), RandValueMaker());
            junk_params_list.remove(random_junk_elem);
        }

        return params;
    }

    public static RequestParams juggleRegByInviteParams(final String user_id, final String name,
                                                        final String code) {
        RequestParams params = new RequestParams();

        ArrayList<String> junk_params_list = new ArrayList<String>();
        junk_params_list.addAll(Arrays.asList(junk_params));

        int rand_order = (int)((Math.random() * ((3 - 1) + 1)) + 1);
        if (rand_order == 1) {
            params.put(user_id_params[new Random().nextInt(user_id_params.length)],
                    XORencryption.encrypt(user_id));

            int junk_mid = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(junk_mid), RandValueMaker());
            junk_params_list.remove(junk_mid);

            params.put(device_params[new Random().nextInt(device_params.length)],
                    XORencryption.encrypt(AppID.getDeviceName()));
            params.put(and_ver_params[new Random().nextInt(and_ver_params.length)],
                    XORencryption.encrypt(AppID.getAndroidVersion()));
            params.put(lang_params[new Random().nextInt(lang_params.length)],
                    XORencryption.encrypt(Locale.getDefault().getLanguage()));
            params.put(name_params[new Random().nextInt(name_params.length)],
                    XORencryption.encrypt(name));
            params.put(code_params[new Random().nextInt(code_params.length)],
                    XORencryption.encrypt(code));
        }
        else if (rand_order == 2) {
            params.put(code_params[new Random().nextInt(code_params.length)],
                    XORencryption.encrypt(code));
            params.put(and_ver_params[new Random().nextInt(and_ver_params.length)],
                    XORencryption.encrypt(AppID.getAndroidVersion()));
            params.put(device_params[new Random().nextInt(device_params.length)],
                    XORencryption.encrypt(AppID.getDeviceName()));
            params.put(name_params[new Random().nextInt(name_params.length)],
                    XORencryption.encrypt(name));

            int junk_mid = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(junk_mid), RandValueMaker());
            junk_params_list.remove(junk_mid);

            params.put(user_id_params[new Random().nextInt(user_id_params.length)],
                    XORencryption.encrypt(user_id));
            params.put(lang_params[new Random().nextInt(lang_params.length)],
                    XORencryption.encrypt(Locale.getDefault().getLanguage()));
        }
        else if (rand_order == 3) {
            int junk_mid = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(junk_mid), RandValueMaker());
            junk_params_list.remove(junk_mid);

            params.put(and_ver_params[new Random().nextInt(and_ver_params.length)],
                    XORencryption.encrypt(AppID.getAndroidVersion()));
            params.put(name_params[new Random().nextInt(name_params.length)],
                    XORencryption.encrypt(name));
            params.put(user_id_params[new Random().nextInt(user_id_params.length)],
                    XORencryption.encrypt(user_id));
            params.put(lang_params[new Random().nextInt(lang_params.length)],
                    XORencryption.encrypt(Locale.getDefault().getLanguage()));
            params.put(code_params[new Random().nextInt(code_params.length)],
                    XORencryption.encrypt(code));
            params.put(device_params[new Random().nextInt(device_params.length)],
                    XORencryption.encrypt(AppID.getDeviceName()));
        }

        final boolean junk_after = new Random().nextBoolean();
        if (junk_after) {
            int random_junk_elem = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(random_junk_elem), RandValueMaker());
            junk_params_list.remove(random_junk_elem);
        }

        return params;
    }

    public static RequestParams juggleSendInvite(final String user_id, final String email,
                                                 final String isprnt) {
        RequestParams params = new RequestParams();

        ArrayList<String> junk_params_list = new ArrayList<String>();
        junk_params_list.addAll(Arrays.asList(junk_params));

        final boolean junk_before = new Random().nextBoolean();
        if (junk_before) {
            int junk = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(junk), RandValueMaker());
            junk_params_list.remove(junk);

            params.put(user_id_params[new Random().nextInt(user_id_params.length)],
                    XORencryption.encrypt(user_id));
            params.put(email_params[new Random().nextInt(email_params.length)],
                    XORencryption.encrypt(email));
            params.put(isprnt_params[new Random().nextInt(isprnt_params.length)],
                    XORencryption.encrypt(isprnt));
        }
        else {
            params.put(email_params[new Random().nextInt(email_params.length)],
                    XORencryption.encrypt(email));

            int junk = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(junk), RandValueMaker());
            junk_params_list.remove(junk);

            params.put(user_id_params[new Random().nextInt(user_id_params.length)],
                    XORencryption.encrypt(user_id));
            params.put(isprnt_params[new Random().nextInt(isprnt_params.length)],
                    XORencryption.encrypt(isprnt));
        }

        final boolean junk_after = new Random().nextBoolean();
        if (junk_after) {
            int random_junk_elem = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(random_junk_elem), RandValueMaker());
            junk_params_list.remove(random_junk_elem);
        }

        return params;
    }

    public static RequestParams juggleGetSrvrParams(final String user_id) {

        RequestParams params = new RequestParams();

        final boolean junk_before = new Random().nextBoolean();
        if (junk_before) params.put(junk_params[new Random().nextInt(junk_params.length)],
                                    RandValueMaker());

        params.put(user_id_params[new Random().nextInt(user_id_params.length)],
                XORencryption.encrypt(user_id));

        return params;
    }

    public static RequestParams juggleGcmRegParams(final String user_id, final String token) {
        RequestParams params = new RequestParams();

        final boolean junk_before = new Random().nextBoolean();
        if (junk_before) params.put(junk_params[new Random().nextInt(junk_params.length)],
                                    RandValueMaker());

        params.put(user_id_params[new Random().nextInt(user_id_params.length)],
                XORencryption.encrypt(user_id));
        params.put(token_params[new Random().nextInt(token_params.length)],
                XORencryption.encrypt(token));

        return params;
    }

    public static RequestParams juggleGetAccTypeParams(final String account) {
        RequestParams params = new RequestParams();

        ArrayList<String> junk_params_list = new ArrayList<String>();
        junk_params_list.addAll(Arrays.asList(junk_params));

        final boolean junk_before = new Random().nextBoolean();
        if (junk_before) {
            int junk = new Random().nextInt(junk_params_list.size());
            params.put(junk_params_list.get(junk), RandValueMaker());
            junk_params_list.remove(junk);
        }

        params.put(email_params[new Random().nextInt(email_params.length)],
                XORencryption.encrypt(account));

        int junk = new Random().nextInt(junk_params_list.size());
        params.put(junk_params_list.get(junk), RandValueMaker());
        junk_params_list.remove(junk);

        return params;
    }
}
