package stub;

/*
 * Part of the stand-in server: image_crawl/pic.php, the pictures the modules hold by id, shown
 * to signed-in users only.
 */

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Images {
    static final Map<String, byte[]> PICTURES = new ConcurrentHashMap<>();

    public static void put(String id, byte[] png) {
        PICTURES.put(id, png);
    }

    static void register() {
        StubServer.on("chat-service.example/service_api/image_crawl/pic.php", call -> {
            if (Users.of(call) == null)
                return new StubServer.Reply(403, "text/plain", "not signed in".getBytes());
            byte[] png = PICTURES.get(call.get("temp_crawl"));
            return png == null ? new StubServer.Reply(404, "text/plain", "no such picture".getBytes())
                    : new StubServer.Reply(200, "image/png", png);
        });
    }
}
