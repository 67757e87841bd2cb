/*
 * Part of the stand-in server: guest rooms ("Aramgrah"): the guest houses (stubs/data/
 * guest_houses.txt), their stations and categories, their search by station and category, each
 * user's applications with their photos ("My Aramgrah Applications"), and their lodging.
 */
package stub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuestRoomApi {
    static final List<JSONObject> HOUSES = new ArrayList<>();
    static final List<JSONObject> APPLICATIONS = new ArrayList<>();

    static void register() throws Exception {
        for (String line : StubServer.data("guest_houses.txt")) {
            String[] f = line.split("\\|");
            if (f.length == 7 && !line.startsWith("#"))
                HOUSES.add(new JSONObject().put("no", f[0]).put("stn", f[1]).put("cat", f[2]).put("gr_name", f[3])
                        .put("contact", f[4]).put("cont_auth", f[5]).put("contact_number", f[6]));
        }
        Quota.counter("aramgrah", userId -> of(userId).size());
        StubServer.on("backend.example/api/guestRoom/Guestroomstationlist.php", GuestRoomApi::stations);
        StubServer.on("backend.example/api/guestRoom/Guestroomsearchlist.php", GuestRoomApi::search);
        StubServer.on("service.example/api/guestRoom/GuestroomActivity.php", GuestRoomApi::list);
        OtpApi.lodge("guestRoom/addRecord.php", GuestRoomApi::lodge);
    }

    static synchronized List<JSONObject> of(String userId) {
        return Users.rows(APPLICATIONS, "user", userId);
    }

    static List<JSONObject> houses(String stn, String cat) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject house : HOUSES)
            if (house.optString("stn").equals(stn) && house.optString("cat").equals(cat))
                list.add(house);
        return list;
    }

    /** Each station and category that has a guest house, once. */
    static StubServer.Reply stations(StubServer.Call call) throws Exception {
        if (Users.of(call) == null)
            return StubServer.Reply.text("Unknown user");
        JSONArray rows = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject house : HOUSES)
            if (!seen.contains(house.optString("stn") + "|" + house.optString("cat"))) {
                seen.add(house.optString("stn") + "|" + house.optString("cat"));
                rows.put(new JSONObject().put("stn", house.optString("stn")).put("cat", house.optString("cat")));
            }
        return StubServer.Reply.json(rows);
    }

    /** The guest houses of station stn and category cat. */
    static StubServer.Reply search(StubServer.Call call) {
        if (Users.of(call) == null)
            return StubServer.Reply.text("Unknown user");
        return StubServer.Reply.json(new JSONArray(houses(call.get("stn"), call.get("cat"))));
    }

    /** The user's applications, newest first. */
    static StubServer.Reply list(StubServer.Call call) {
        Users.User user = Users.of(call);
        if (user == null)
            return StubServer.Reply.text("Unknown user");
        JSONArray rows = new JSONArray();
        List<JSONObject> list = of(user.id);
        for (int i = list.size() - 1; i >= 0; i--)
            rows.put(list.get(i));
        return StubServer.Reply.json(rows);
    }

    static String lodge(StubServer.Call call, Users.User user) throws Exception {
        if (Quota.reached("aramgrah", user.id))
            return "You have reached your limit of " + Quota.LIMITS.get("aramgrah") + " guest room applications";
        JSONObject house = null;
        for (JSONObject match : houses(call.get("stn"), call.get("cat")))
            if (match.optString("gr_name").equals(call.get("gr_name")))
                house = match;
        if (house == null)
            return "Choose a guest house of the station and category";
        try {
            LocalDate from = LocalDate.parse(call.get("fm_dt"));
            if (from.isBefore(LocalDate.now()) || LocalDate.parse(call.get("to_date")).isBefore(from))
                return "Choose the dates from today on, the to date not before the from date";
        } catch (Exception e) {
            return "Choose the dates from today on, the to date not before the from date";
        }
        if (!call.get("number_of_rooms").matches("[1-9][0-9]*") || call.get("p1_name").trim().isEmpty()
                || call.get("p1_relation").trim().isEmpty() || !call.get("mobile").matches("[6-9]\\d{9}"))
            return "Give the number of rooms, the guest's name and relation and a mobile number";
        synchronized (GuestRoomApi.class) {
            String id = String.valueOf(2001 + APPLICATIONS.size());
            APPLICATIONS.add(new JSONObject(house.toString()).put("no", APPLICATIONS.size() + 1).put("application_id", id)
                    .put("application_dt", GrievanceApi.now()).put("fm_dt", call.get("fm_dt")).put("to_date", call.get("to_date"))
                    .put("status", "Received").put("remarks", "Awaiting allotment")
                    .put("number_of_rooms", call.get("number_of_rooms")).put("p1_name", call.get("p1_name"))
                    .put("p1_relation", call.get("p1_relation")).put("addl_input", call.get("addl_input"))
                    .put("mobile", call.get("mobile")).put("gambar", Photos.save(call, user, "A" + id + ".jpg"))
                    .put("user", user.id));
        }
        return null;
    }
}
