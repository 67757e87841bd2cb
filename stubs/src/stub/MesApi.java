/*
 * Part of the stand-in server: MES complaints ("My MES Complaints"): the stations, colonies and
 * houses with their maintenance agencies, the complaint types and ratings (stubs/data/mes.txt),
 * the check of the home a user chooses, each user's complaints with their photos, their lodging
 * (at most the "mes" limit, the quota figures count them) and the feedback on each, once.
 */
package stub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MesApi {
    static final String PORTAL = "portal.example/app_api/mesComplaint/";
    static final String SERVICE = "service.example/app_api/mesComplaint/";
    /** Each house: station, colony, house, its maintenance agency, the agency's phone. */
    static final List<String[]> HOUSES = new ArrayList<>();
    static final List<String> TYPES = new ArrayList<>();
    static final List<String> RATINGS = new ArrayList<>();
    static final List<JSONObject> COMPLAINTS = new ArrayList<>();

    static void register() throws Exception {
        for (String line : StubServer.data("mes.txt")) {
            String[] f = line.split("\\|");
            if (f[0].equals("house"))
                HOUSES.add(new String[]{f[1], f[2], f[3], f[4], f[5]});
            else if (f[0].equals("type"))
                TYPES.add(f[1]);
            else if (f[0].equals("rating"))
                RATINGS.add(f[1]);
        }
        Quota.counter("mes", userId -> of(userId).size());
        StubServer.on(PORTAL + "getstn.php", call -> places(call, -1, "station", "stn"));
        StubServer.on(PORTAL + "getcolony.php", call -> places(call, 0, "station", "colony_name"));
        StubServer.on(PORTAL + "gethousedtls.php", call -> places(call, 1, "colony_name", "du_name"));
        StubServer.on(PORTAL + "checkdtls.php", MesApi::check);
        StubServer.on(SERVICE + "complaintType.php", call -> choices(call, TYPES, "type"));
        StubServer.on(SERVICE + "getrating.php", call -> choices(call, RATINGS, "rating"));
        StubServer.on(SERVICE + "MES_Activity.php", MesApi::list);
        StubServer.on(SERVICE + "submit_Feedback.php", MesApi::feedback);
        OtpApi.lodge("mesComplaint/complaintlodge.php", MesApi::lodge);
    }

    /** The user a JsonObjectRequest's body names (its fields join the call's). */
    static Users.User jsonUser(StubServer.Call call) throws Exception {
        if (call.body.startsWith("{")) {
            JSONObject body = new JSONObject(call.body);
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                call.params.put(key, body.getString(key));
            }
        }
        return Users.of(call);
    }

    static JSONObject refusal() throws Exception {
        return new JSONObject().put("success", "false");
    }

    /** The house of this station, colony and house name, or null. */
    static String[] house(String station, String colony, String name) {
        for (String[] house : HOUSES)
            if (house[0].equals(station) && house[1].equals(colony) && house[2].equals(name))
                return house;
        return null;
    }

    /**
     * The stations (within -1: all), the colonies of "station" (0) or the houses of "station"
     * and "colony_name" (1), as {list: [{field: name}]}.
     */
    static StubServer.Reply places(StubServer.Call call, int within, String list, String field) throws Exception {
        if (jsonUser(call) == null)
            return StubServer.Reply.json(refusal());
        Set<String> names = new LinkedHashSet<>();
        for (String[] house : HOUSES)
            if (within < 0 || house[0].equals(call.get("station")) && (within < 1 || house[1].equals(call.get("colony_name"))))
                names.add(house[within + 1]);
        JSONArray rows = new JSONArray();
        for (String name : names)
            rows.put(new JSONObject().put(field, name));
        return StubServer.Reply.json(new JSONObject().put("success", "true").put(list, rows));
    }

    /** The chosen home, if there is such a house, with its maintenance agency (ge). */
    static StubServer.Reply check(StubServer.Call call) throws Exception {
        Users.User user = jsonUser(call);
        String[] house = house(call.get("station"), call.get("colony"), call.get("du_name"));
        if (user == null || house == null)
            return StubServer.Reply.json(refusal());
        return StubServer.Reply.json(new JSONObject().put("success", "true").put("mes_details", new JSONObject()
                .put("stn", house[0]).put("colony_name", house[1]).put("du_name", house[2]).put("ge", house[3])));
    }

    static StubServer.Reply choices(StubServer.Call call, List<String> options, String field) throws Exception {
        if (jsonUser(call) == null)
            return StubServer.Reply.json(refusal());
        JSONArray rows = new JSONArray();
        for (String option : options)
            rows.put(new JSONObject().put(field, option));
        return StubServer.Reply.json(new JSONObject().put("success", "true").put(field, rows));
    }

    static synchronized List<JSONObject> of(String userId) {
        return Users.rows(COMPLAINTS, "user", userId);
    }

    /** The user's complaints, newest first. */
    static StubServer.Reply list(StubServer.Call call) throws Exception {
        Users.User user = Users.of(call);
        if (user == null)
            return StubServer.Reply.json(refusal());
        JSONArray rows = new JSONArray();
        List<JSONObject> list = of(user.id);
        for (int i = list.size() - 1; i >= 0; i--)
            rows.put(list.get(i));
        return StubServer.Reply.json(new JSONObject().put("success", "true").put("details", rows));
    }

    /** A complaint about the user's home, sent to the house's maintenance agency. */
    static String lodge(StubServer.Call call, Users.User user) throws Exception {
        if (Quota.reached("mes", user.id))
            return "You have reached your limit of " + Quota.LIMITS.get("mes") + " MES complaints";
        String[] house = house(call.get("stn"), call.get("colony"), call.get("du_name"));
        if (house == null || !house[3].equals(call.get("maint_agency")))
            return "Set your home details again";
        if (!TYPES.contains(call.get("complaint_type")))
            return "Select your complaint type";
        if (call.get("complaint").trim().isEmpty() || call.get("complaint").length() > 500)
            return "Type your complaint in at most 500 characters";
        synchronized (MesApi.class) {
            String id = String.valueOf(3001 + COMPLAINTS.size());
            COMPLAINTS.add(new JSONObject().put("complaint_ID", id).put("complaint_Date", GrievanceApi.now())
                    .put("station", house[0]).put("colony", house[1]).put("house_No", house[2])
                    .put("complaint_Type", call.get("complaint_type")).put("complaint", call.get("complaint"))
                    .put("fd_fk_id", Photos.save(call, user, "M" + id + ".jpg")).put("complaint_Number", "MES/" + id)
                    .put("complaint_Application_Status", "Received").put("concerned_GE", house[3])
                    .put("maint_Agency_Contact_No", house[4]).put("mES_Work_ID", JSONObject.NULL)
                    .put("mES_Work_Date", JSONObject.NULL).put("work_Done_by_MES", JSONObject.NULL)
                    .put("mES_Complaint_Status", "Pending").put("mES_Work_Response", JSONObject.NULL)
                    .put("user_Feedback_ID", JSONObject.NULL).put("feedback_Date", JSONObject.NULL)
                    .put("feedback", JSONObject.NULL).put("feedback_Rating", JSONObject.NULL)
                    .put("feedback_Comments", JSONObject.NULL).put("user", user.id));
        }
        return null;
    }

    /** The user's feedback on one of their complaints, once; "Thanks" when it is stored. */
    static StubServer.Reply feedback(StubServer.Call call) throws Exception {
        Users.User user = Users.of(call);
        if (user == null)
            return StubServer.Reply.text("Unknown user");
        if (!RATINGS.contains(call.get("rating")) || call.get("feedback").trim().isEmpty())
            return StubServer.Reply.text("Give your feedback and a rating");
        synchronized (MesApi.class) {
            for (JSONObject complaint : of(user.id))
                if (complaint.getString("complaint_ID").equals(call.get("complaint_id"))) {
                    if (!complaint.isNull("feedback"))
                        return StubServer.Reply.text("Feedback already given");
                    complaint.put("user_Feedback_ID", "FB" + complaint.getString("complaint_ID"))
                            .put("feedback_Date", GrievanceApi.now()).put("feedback", call.get("feedback").trim())
                            .put("feedback_Rating", call.get("rating"))
                            .put("feedback_Comments", "Sent to " + complaint.getString("concerned_GE"));
                    return StubServer.Reply.text("Thanks");
                }
        }
        return StubServer.Reply.text("No such complaint");
    }
}
