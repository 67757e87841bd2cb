/*
 * Part of the stand-in server: grievances and suggestions to the COAS ("My Interactions"): the
 * form's choices (stubs/data/form_options.txt), each user's grievances with their photos, and
 * their lodging, at most the grievance limit a month (the quota figures count this month's).
 */
package stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrievanceApi {
    /** The choices of the grievance and feedback forms, by list name. */
    static final Map<String, List<String>> OPTIONS = new LinkedHashMap<>();
    static final List<JSONObject> GRIEVANCES = new ArrayList<>();

    static void register() throws Exception {
        for (String line : StubServer.data("form_options.txt"))
            if (line.contains("|") && !line.startsWith("#"))
                OPTIONS.computeIfAbsent(line.substring(0, line.indexOf('|')), k -> new ArrayList<>()).add(line.substring(line.indexOf('|') + 1));
        // the form says "You can only submit 3 grievances per month"
        Quota.LIMITS.put("grievance", 3);
        Quota.counter("grievance", GrievanceApi::thisMonth);
        StubServer.on("service.example/api/grievance/GrievanceActivity.php", GrievanceApi::list);
        StubServer.on("portal.example/api/grievance/Grievanceadd1_suggestion_type.php", GrievanceApi::options);
        OtpApi.lodge("grievance/Grievanceadd_record.php", GrievanceApi::lodge);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static synchronized List<JSONObject> of(String userId) {
        return Users.rows(GRIEVANCES, "indl_id", userId);
    }

    static int thisMonth(String userId) {
        int count = 0;
        for (JSONObject grievance : of(userId))
            if (grievance.optString("tgl").startsWith(now().substring(0, 7)))
                count++;
        return count;
    }

    /** The user's grievances, newest first. */
    static StubServer.Reply list(StubServer.Call call) {
        Users.User user = Users.of(call);
        if (user == null)
            return new StubServer.Reply(403, "text/plain", "Unknown user".getBytes());
        JSONArray rows = new JSONArray();
        List<JSONObject> list = of(user.id);
        for (int i = list.size() - 1; i >= 0; i--)
            rows.put(list.get(i));
        return StubServer.Reply.json(rows);
    }

    /** Submission types (first_Value 0, as g_s) or natures (1, as g_type), encrypted. */
    static StubServer.Reply options(StubServer.Call call) throws Exception {
        Users.User user = Users.of(call);
        if (user == null)
            return StubServer.Reply.text("Unknown user");
        boolean types = call.get("first_Value").equals("0");
        JSONArray rows = new JSONArray();
        for (String option : OPTIONS.get(types ? "submission_type" : "nature"))
            rows.put(new JSONObject().put(types ? "g_s" : "g_type", option));
        JSONObject reply = new JSONObject().put("prev", String.valueOf(thisMonth(user.id))).put("rows", rows);
        return StubServer.Reply.text(Crypto.encrypt(reply.toString(), Crypto.FIXED_KEY));
    }

    static String lodge(StubServer.Call call, Users.User user) throws Exception {
        if (Quota.reached("grievance", user.id))
            return "You can only submit " + Quota.LIMITS.get("grievance") + " grievances per month";
        if (!OPTIONS.get("submission_type").contains(call.get("griev_sugg")) || !OPTIONS.get("nature").contains(call.get("griev_type")))
            return "Choose the submission type and nature";
        if (call.get("subject").trim().isEmpty() || call.get("details").trim().isEmpty() || call.get("details").length() > 500)
            return "Give a subject and details of at most 500 characters";
        synchronized (GrievanceApi.class) {
            String id = String.valueOf(1001 + GRIEVANCES.size());
            GRIEVANCES.add(new JSONObject().put("no", GRIEVANCES.size() + 1).put("a_no", "").put("g_id", id)
                    .put("griev_sugg", call.get("griev_sugg")).put("g_type", call.get("griev_type"))
                    .put("subject", call.get("subject")).put("tgl", now()).put("details", call.get("details"))
                    .put("status_id", "Received").put("remarks", "Under examination")
                    .put("gambar", Photos.save(call, user, "G" + id + ".jpg")).put("indl_id", user.id));
        }
        return null;
    }
}
