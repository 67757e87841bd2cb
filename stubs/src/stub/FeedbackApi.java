/*
 * Part of the stand-in server: feedback on the app ("My Feedbacks"): the form's choices
 * (stubs/data/form_options.txt), each user's feedbacks with their photos, and their lodging.
 */
package stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackApi {
    static final List<JSONObject> FEEDBACKS = new ArrayList<>();

    static void register() {
        Quota.counter("feedback", userId -> of(userId).size());
        StubServer.on("service.example/api/feedback_api/list_feedback.php", FeedbackApi::list);
        StubServer.on("portal.example/app_api/feedback_api/spinner1.php", call -> choices(call, "question1", "f_type", "feedback_type"));
        StubServer.on("portal.example/app_api/feedback_api/spinner2.php", call -> choices(call, "question2", "module", "module"));
        OtpApi.lodge("feedback/addRecord.php", FeedbackApi::lodge);
    }

    static synchronized List<JSONObject> of(String userId) {
        return Users.rows(FEEDBACKS, "user", userId);
    }

    /** The user's feedbacks, newest first. */
    static StubServer.Reply list(StubServer.Call call) throws Exception {
        Users.User user = Users.of(call);
        if (user == null)
            return StubServer.Reply.json(new JSONObject().put("success", "false"));
        JSONArray rows = new JSONArray();
        List<JSONObject> list = of(user.id);
        for (int i = list.size() - 1; i >= 0; i--)
            rows.put(list.get(i));
        return StubServer.Reply.json(new JSONObject().put("success", "true").put("details", rows));
    }

    static StubServer.Reply choices(StubServer.Call call, String list, String field, String options) throws Exception {
        if (Users.of(call) == null)
            return StubServer.Reply.json(new JSONObject().put("success", "false"));
        JSONArray rows = new JSONArray();
        for (String option : GrievanceApi.OPTIONS.get(options))
            rows.put(new JSONObject().put(field, option));
        return StubServer.Reply.json(new JSONObject().put("success", "true").put(list, rows));
    }

    static String lodge(StubServer.Call call, Users.User user) throws Exception {
        if (Quota.reached("feedback", user.id))
            return "You have reached your limit of " + Quota.LIMITS.get("feedback") + " feedbacks";
        if (!GrievanceApi.OPTIONS.get("feedback_type").contains(call.get("spinner1")) || !GrievanceApi.OPTIONS.get("module").contains(call.get("spinner2")))
            return "Choose the feedback type and module";
        if (call.get("details").trim().isEmpty())
            return "Please enter details";
        synchronized (FeedbackApi.class) {
            String id = String.valueOf(501 + FEEDBACKS.size());
            FEEDBACKS.add(new JSONObject().put("f_id", id).put("date_time", GrievanceApi.now())
                    .put("f_type", call.get("spinner1")).put("f_modules", call.get("spinner2")).put("details", call.get("details"))
                    .put("status", "Received").put("remarks", "Thank you. We will look into it")
                    .put("fd_fk_id", Photos.save(call, user, "F" + id + ".jpg")).put("user", user.id));
        }
        return null;
    }
}
