package app.talvevio.tools.security;

public class XORencryption {

    protected static char[] my_key = {'8', 'C', 'b', 'a', 'T', 'g', 'X', 'N', 'L', '2', 'B'};

    protected static char[] key = {'k', 's', '5', 'i', 'Y', 'c', 'g', 'v', 'y', 'P', 'L', 'V', 'H'};

    protected static char[] key4purReq = {'d', 'i', 'm', 'D', 'Z', 'P', 'C', 'Y', 'K'};

    public static String encryptPurReqParam(String data) {

        String encr;
        encr = android.util.Base64.encodeToString(data.getBytes(),
                android.util.Base64.DEFAULT);


        int chas;
        StringBuilder str_result = new StringBuilder();
        for (int i = 0 ; i < encr.length() ; i++) {
            chas = encr.charAt(i);
            chas = chas ^ key4purReq[i % key4purReq.length];
            str_result.append((char) chas);
        }

        return android.util.Base64.encodeToString(str_result.toString().getBytes(),
                android.util.Base64.URL_SAFE);
    }

    public static String encryptSms(String data) {

        int chas;
        StringBuilder str_result = new StringBuilder();
        for (int i = 0 ; i < data.length() ; i++) {
            chas = data.charAt(i);
            chas = chas ^ key[i % key.length];
            str_result.append((char) chas);
        }

        return android.util.Base64.encodeToString(str_result.toString().getBytes(),
                android.util.Base64.DEFAULT);
    }

    public static String decryptSms(String data) {

        byte[] decodedBytes = android.util.Base64.decode(data,
                android.util.Base64.DEFAULT);
        String decodedStr = new String(decodedBytes);

        int chas;
        StringBuilder str_result = new StringBuilder();
        for (int i = 0 ; i < decodedStr.length() ; i++) {
            chas = decodedStr.charAt(i);
            chas = chas ^ key[i % key.length];
            str_result.append((char) chas);
        }

        return str_result.toString();
    }

    public static String encrypt(String data) {

        String encr;
        encr = android.util.Base64.encodeToString(data.getBytes(),
                android.util.Base64.DEFAULT);


        int chas;
        StringBuilder str_result = new StringBuilder();
        for (int i = 0 ; i < encr.length() ; i++) {
            chas = encr.charAt(i);
            chas = chas ^ key[i % key.length];
            str_result.append((char) chas);
        }

        return android.util.Base64.encodeToString(str_result.toString().getBytes(),
                android.util.Base64.URL_SAFE);
    }

    public static String encryptData(String data) {

        String encr;
        encr = android.util.Base64.encodeToString(data.getBytes(),
                android.util.Base64.DEFAULT);


        int chas;
        StringBuilder str_result = new StringBuilder();
        for(int i = 0; i < encr.length(); i++) {
            chas = encr.charAt(i);
            chas = chas ^ my_key[i % my_key.length];
            str_result.append((char) chas);
        }

        return android.util.Base64.encodeToString(str_result.toString().getBytes(),
                android.util.Base64.URL_SAFE);
    }

    public static String decryptData(String data) {

        String decodedStr;
        byte[] decodedBytes = android.util.Base64.decode(data,
                android.util.Base64.URL_SAFE);
        decodedStr = new String(decodedBytes);


        int chas;
        StringBuilder str_result = new StringBuilder();
        for(int i = 0; i < decodedStr.length(); i++) {
            chas = decodedStr.charAt(i);
            chas = chas ^ my_key[i % my_key.length];
            str_result.append((char) chas);
        }

        decodedBytes = android.util.Base64.decode(str_result.toString(),
                android.util.Base64.DEFAULT);

        return new String(decodedBytes);
    }
}
