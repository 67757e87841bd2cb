/*
 * Part of the stand-in server: the information timeline (info_api/info_list_all.php and
 * info_list_single.php), the PDF documents (index.php?fd_id=) and the document viewer page
 * (viewer/docs/). The posts and agencies come from stubs/data/info_posts.txt; every field goes
 * out encrypted with the asking user's key.
 */
package stub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoApi {
    static final String DOCUMENTS = "https://seltetia.gov.in/seltetia_api/v1.2/index.php?fd_id=";
    static final int PAGE = 20;

    static class Post {
        String id, agency, date, title, description, body, image, pdf, pdfTitle;
    }

    static final List<String> AGENCIES = new ArrayList<>();
    static final List<Post> POSTS = new ArrayList<>();
    static final Map<String, byte[]> PDFS = new HashMap<>();

    static void register() throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(data("info_posts.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\\|", -1);
                if (f[0].equals("agency"))
                    AGENCIES.add(f[1]);
                else if (f[0].equals("post")) {
                    Post post = new Post();
                    post.id = f[1];
                    post.agency = f[2];
                    post.date = f[3];
                    post.title = f[4];
                    post.description = f[5];
                    post.body = f[6];
                    post.image = f[7];
                    post.pdf = f[8];
                    post.pdfTitle = f[9];
                    if (!post.image.isEmpty())
                        Photos.share(post.image, StubServer.readAll(data(post.image)));
                    if (!post.pdf.isEmpty())
                        PDFS.put(post.pdf, StubServer.readAll(data(post.pdf)));
                    POSTS.add(post);
                }
            }
        }
        StubServer.on("service.example/api/v1.2/info_api/info_list_all.php", InfoApi::list);
        StubServer.on("seltetia.gov.in/seltetia_api/v1.2/info_api/info_list_all.php", InfoApi::list);
        StubServer.on("seltetia.gov.in/seltetia_api/v1.2/info_api/info_list_single.php", InfoApi::single);
        StubServer.on("seltetia.gov.in/seltetia_api/v1.2/index.php", call -> {
            byte[] pdf = PDFS.get(call.get("fd_id"));
            return pdf == null ? new StubServer.Reply(404, "text/plain", "no such document".getBytes())
                    : new StubServer.Reply(200, "application/pdf", pdf);
        });
        StubServer.on("seltetia.gov.in/viewer/docs/", InfoApi::viewer);
    }

    static InputStream data(String file) {
        return InfoApi.class.getResourceAsStream("/stubdata/" + file);
    }

    static StubServer.Reply refused() {
        return new StubServer.Reply(403, "text/plain", "not signed in".getBytes());
    }

    /**
     * second_Value "true": the agency names. Otherwise the posts of the agency in first_Value (all
     * agencies when empty), a page of 20 from the offset in third_Value (all when empty), and
     * their total.
     */
    static StubServer.Reply list(StubServer.Call call) throws Exception {
        Users.User user = Users.of(call);
        if (user == null)
            return refused();
        if (call.get("second_Value").equals("true")) {
            JSONArray names = new JSONArray();
            for (String agency : AGENCIES)
                names.put(Crypto.encrypt(agency, user.key));
            return StubServer.Reply.json(new JSONObject().put("success", "true").put("data", names));
        }
        List<Post> found = new ArrayList<>();
        for (Post post : POSTS)
            if (call.get("first_Value").isEmpty() || post.agency.equals(call.get("first_Value")))
                found.add(post);
        int from = call.get("third_Value").isEmpty() ? 0 : Integer.parseInt(call.get("third_Value"));
        int to = call.get("third_Value").isEmpty() ? found.size() : Math.min(found.size(), from + PAGE);
        JSONArray rows = new JSONArray();
        for (Post post : found.subList(Math.min(from, to), to))
            rows.put(new JSONArray().put(post.id).put(Crypto.encrypt(post.agency, user.key))
                    .put(Crypto.encrypt(post.description, user.key))
                    .put(Crypto.encrypt(post.title, user.key))
                    .put(Crypto.encrypt(post.agency, user.key))
                    .put(Crypto.encrypt(post.date, user.key))
                    .put(Crypto.encrypt(post.image, user.key))
                    .put(String.valueOf(!post.pdf.isEmpty()))
                    .put(Crypto.encrypt(post.pdf.isEmpty() ? "" : DOCUMENTS + post.pdf, user.key))
                    .put(post.id));
        return StubServer.Reply.json(new JSONObject().put("8fEdC", rows).put("8fAdF", String.valueOf(found.size())));
    }

    /** The post first_Value names: agency, title, date, body, its PDF or else its picture, PDF title, PDF flag. */
    static StubServer.Reply single(StubServer.Call call) throws Exception {
        Users.User user = Users.of(call);
        if (user == null)
            return refused();
        for (Post post : POSTS)
            if (post.id.equals(call.get("first_Value")))
                return StubServer.Reply.json(new JSONArray().put(post.id)
                        .put(Crypto.encrypt(post.agency, user.key))
                        .put(Crypto.encrypt(post.title, user.key))
                        .put(Crypto.encrypt(post.date, user.key))
                        .put(Crypto.encrypt(post.body, user.key))
                        .put(Crypto.encrypt(post.pdf.isEmpty() ? post.image : post.pdf, user.key))
                        .put(Crypto.encrypt(post.pdfTitle, user.key))
                        .put(String.valueOf(!post.pdf.isEmpty())));
        return new StubServer.Reply(404, "text/plain", "no such post".getBytes());
    }

    /** A page that shows the document at "url" in the browser's own PDF view. */
    static StubServer.Reply viewer(StubServer.Call call) {
        String url = call.get("url").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        if (url.isEmpty())
            return new StubServer.Reply(400, "text/plain", "no document".getBytes());
        return StubServer.Reply.text("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Document</title></head><body style=\"margin:0\"><object data=\"" + url
                + "\" type=\"application/pdf\" style=\"width:100%;height:100vh\"><a href=\"" + url
                + "\">Open the document</a></object></body></html>");
    }
}
