/*
 * Part of the stand-in server: the photos lodged with the forms (class_value, a Base64 JPEG),
 * each under a name of its own, the pictures the modules show to every user, and
 * image_crawl/pic.php, which gives a user's photo back to them and a shared picture to anyone
 * signed in.
 */
package stub;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Photos {
    static final Map<String, byte[]> BYTES = new ConcurrentHashMap<>();
    static final Map<String, String> OWNERS = new ConcurrentHashMap<>();

    static void register() {
        StubServer.on("backend.example/api/image_crawl/pic.php", Photos::pic);
        StubServer.on("portal.example/app_api/image_crawl/pic.php", Photos::pic);
        StubServer.on("chat-service.example/service_api/image_crawl/pic.php", Photos::pic);
    }

    /** Keeps the form's photo, if it has one, as name; returns its name, or "0" for none. */
    public static String save(StubServer.Call call, Users.User user, String name) {
        if (call.get("class_value").isEmpty())
            return "0";
        BYTES.put(name, Base64.getMimeDecoder().decode(call.get("class_value")));
        OWNERS.put(name, user.id);
        return name;
    }

    /** Keeps a picture that every signed-in user may see. */
    public static void share(String name, byte[] bytes) {
        BYTES.put(name, bytes);
    }

    public static StubServer.Reply pic(StubServer.Call call) {
        Users.User user = Users.of(call);
        String name = call.get("temp_crawl");
        String owner = OWNERS.get(name);
        if (user == null || !BYTES.containsKey(name) || owner != null && !owner.equals(user.id))
            return new StubServer.Reply(404, "text/plain", "no such photo".getBytes());
        byte[] bytes = BYTES.get(name);
        return new StubServer.Reply(200, bytes.length > 0 && bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg", bytes);
    }
}
