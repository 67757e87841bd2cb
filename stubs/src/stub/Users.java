/*
 * Part of the stand-in server: the registered users, and who a request comes from. The app sends
 * its user id encrypted with its key (t1) next to that key (t2).
 */
package stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Users {

    public static class User {
        public String id;
        public String aadhaarHash;
        public String username;
        public String mpinHash;
        /** The key the app keeps for this user (its "Vellanad", and the key of its "tree"). */
        public String key;
        public String question1;
        public String question2;
        public String answer1;
        public String answer2;
    }

    static final Map<String, User> BY_ID = new ConcurrentHashMap<>();
    static final Map<String, User> BY_AADHAAR = new ConcurrentHashMap<>();

    /** The user id, or null where t1 and t2 name none. */
    public static String idOf(String t1, String t2) {
        if (t1 == null || t1.isEmpty() || t2 == null || t2.length() != 16)
            return null;
        return Crypto.decrypt(t1, t2);
    }

    /** The user a request's t1 and t2 name, or null. */
    public static User of(StubServer.Call call) {
        return byId(idOf(call.get("t1"), call.get("t2")));
    }

    /** The rows of a module's store whose field names the user, in the order they were stored. */
    public static List<JSONObject> rows(List<JSONObject> store, String field, String userId) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : store)
            if (row.optString(field).equals(userId))
                rows.add(row);
        return rows;
    }

    public static User byId(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    public static User byUsername(String username) {
        for (User user : BY_ID.values())
            if (user.username.equals(username))
                return user;
        return null;
    }

    static synchronized User add(String aadhaarHash, String username, String mpinHash) {
        User user = new User();
        user.id = "U" + (1001 + BY_ID.size());
        user.aadhaarHash = aadhaarHash;
        user.username = username;
        user.mpinHash = mpinHash;
        user.key = Crypto.newKey();
        BY_ID.put(user.id, user);
        BY_AADHAAR.put(aadhaarHash, user);
        return user;
    }
}
