package app.talvevio.tools;

/**
 * This is a class for validating edittext inputs.
 */
public class TextInputValidator {

    /**
     * A simple method to check if the length of string is 0.
     * Will be used to check if there is a text in input field
     * @param str string for checking
     * @return true if str is "", false otherwise
     */
    public static boolean isEmpty(String str) {
        return str.length() == 0;
    }

    /**
     * Simple method to check if there are or there are not spaces in a string
     * @param str string for checking
     * @return boolean indicating if we have spces in str
     */
    public static boolean hasSpaces(String str) {
        return str.split(" ", -1).length > 1;
    }


    /**
     * Method for checking if a string is an email according to Android regex
     * We also have isEmpty() method that is checked here
     * @param target string for checking
     * @return boolean indicating if target is an email
     */
    public static boolean isValidEmail(CharSequence target) {
        return !(isEmpty(target.toString()))
                && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Mail must be real so this methods prevents any typos during email input
     * Check this arrays for new domains checking
     * @param mail string for checking
     * @return true if this mail is real, false otherwise
     */
    public static boolean isCorrectEmail(String mail) {
        String[] wrongs = {
                "@yadex.ru", "@eandex.ru",
                "@gmeil.com", "@meil.ru", "@ramdler.ru",
                "@meil.ru", "@mfil.ru", "@mfil.ru",
                "@eandex.ru", "@meil.ru", "@gmal.ru",
                "@vail.ru",
                "@jmail.com", "@jandex.ru", "@vail.ru",
                "@gmail.co", "@vail.ru", "@meil.ru",
                "@iandex.ru", "@gmail.ru",
                "@gmail.con", "@mail.ri"};
        for (String wrong : wrongs)
            if (mail.endsWith(wrong)) return false;
        return true;
    }
}
