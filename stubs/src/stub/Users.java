package stub;

/*
 * Part of the stand-in server: who a request comes from. The app sends its user id encrypted with
 * its key (t1) next to that key (t2).
 */

public class Users {

    /** The user id, or null where t1 and t2 name none. */
    public static String idOf(String t1, String t2) {
        if (t1 == null || t1.isEmpty() || t2 == null || t2.length() != 16)
            return null;
        return Crypto.decrypt(t1, t2);
    }
}
