/*
 * Part of the stand-in server: DD Quota, the applications for train seats from the DD quota
 * (service.example/quota_api/ddQuota/, portal.example/.../ddQuota/): the stations, the trains with
 * the days they run and the berths left in each class, the ticket types, relations and genders
 * (stubs/data/ddquota.txt), each user's applications with their passengers and ticket photo, their
 * lodging (which takes the berths) and their cancelling (which gives them back).
 */
package stub;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DdQuotaApi {
    static class Train {
        String no, name, from, to, days, auth;
        /** The DD quota berths left, by class. */
        final Map<String, Integer> seats = new LinkedHashMap<>();

        /** Whether it runs on the day with this number (0 = Sunday). */
        boolean runs(String day) {
            return day.matches("[0-6]") && days.contains(day);
        }
    }

    static final Map<String, Train> TRAINS = new LinkedHashMap<>();
    /** The stations, ticket types, relations and genders, by kind. */
    static final Map<String, List<String>> LISTS = new LinkedHashMap<>();
    static final List<JSONObject> APPLICATIONS = new ArrayList<>();
    static final String CANCELLED = "Application cancelled";

    static void register() throws Exception {
        for (String line : StubServer.data("ddquota.txt")) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 2)
                continue;
            if (!f[0].equals("train")) {
                LISTS.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f[1]);
                continue;
            }
            Train train = new Train();
            train.no = f[1];
            train.name = f[2];
            train.from = f[3];
            train.to = f[4];
            train.days = f[5];
            train.auth = f[6];
            for (String seats : f[7].split(" "))
                train.seats.put(seats.split(":")[0], Integer.parseInt(seats.split(":")[1]));
            TRAINS.put(train.no, train);
        }
        Quota.counter("ddquota", userId -> active(userId).size());
        StubServer.on("service.example/quota_api/ddQuota/DdquotaActivity.php", DdQuotaApi::list);
        StubServer.on("service.example/quota_api/ddQuota/getFmstn.php", call -> options(call, "fm_stn", "station", "fm_stn"));
        StubServer.on("portal.example/api/ddQuota/searchtrain_list.php", DdQuotaApi::trains);
        StubServer.on("portal.example/portal_api/ddQuota/class_select.php", DdQuotaApi::classes);
        StubServer.on("portal.example/portal_api/ddQuota/seat_select.php", DdQuotaApi::seats);
        StubServer.on("portal.example/portal_api/ddQuota/getTicketType.php", call -> options(call, "type_ticket", "ticket_type", "type"));
        StubServer.on("portal.example/api/ddQuota/getRelation.php", call -> options(call, "relation", "relation", "relation"));
        StubServer.on("portal.example/api/ddQuota/getGender.php", call -> options(call, "gender", "gender", "gender"));
        StubServer.on("portal.example/app_api/ddQuota/booking_cancellation.php", DdQuotaApi::cancel);
        OtpApi.lodge("ddQuota/ddQuotaLodge.php", DdQuotaApi::lodge);
    }

    /** The user of a call whose values come as a JSON body. */
    static Users.User user(StubServer.Call call) throws Exception {
        if (call.body.startsWith("{")) {
            JSONObject body = new JSONObject(call.body);
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                call.params.put(key, body.optString(key));
            }
        }
        return Users.of(call);
    }

    static StubServer.Reply reply(boolean success, String list, JSONArray rows) throws Exception {
        JSONObject reply = new JSONObject().put("success", String.valueOf(success));
        return StubServer.Reply.json(list == null ? reply : reply.put(list, rows));
    }

    /** The user's applications that are not cancelled. */
    static synchronized List<JSONObject> active(String userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject application : APPLICATIONS)
            if (application.optString("user").equals(userId) && !application.optString("status").equals(CANCELLED))
                list.add(application);
        return list;
    }

    /** The user's applications, newest first. */
    static synchronized StubServer.Reply list(StubServer.Call call) throws Exception {
        Users.User user = user(call);
        if (user == null)
            return reply(false, null, null);
        JSONArray rows = new JSONArray();
        for (int i = APPLICATIONS.size() - 1; i >= 0; i--)
            if (APPLICATIONS.get(i).optString("user").equals(user.id))
                rows.put(APPLICATIONS.get(i));
        return reply(true, "details", rows);
    }

    static StubServer.Reply options(StubServer.Call call, String list, String kind, String field) throws Exception {
        if (user(call) == null)
            return reply(false, null, null);
        JSONArray rows = new JSONArray();
        for (String option : LISTS.get(kind))
            rows.put(new JSONObject().put(field, option));
        return reply(true, list, rows);
    }

    /** The trains from the station (fm_stn) that run on the day (day_id): a form, answered with an array. */
    static StubServer.Reply trains(StubServer.Call call) throws Exception {
        if (Users.of(call) == null)
            return StubServer.Reply.text("Unknown user");
        JSONArray rows = new JSONArray();
        for (Train train : TRAINS.values())
            if (train.from.equals(call.get("fm_stn")) && train.runs(call.get("day_id")))
                rows.put(new JSONObject().put("no", rows.length() + 1).put("train_no", train.no).put("train_name", train.name)
                        .put("fm_stn", train.from).put("to_stn", train.to).put("day_id", call.get("day_id")).put("cont_auth", train.auth));
        return StubServer.Reply.json(rows);
    }

    /** The classes of the train (train_id) on the day (day_id): none when it does not run then. */
    static StubServer.Reply classes(StubServer.Call call) throws Exception {
        if (user(call) == null)
            return reply(false, null, null);
        Train train = TRAINS.get(call.get("train_id"));
        JSONArray rows = new JSONArray();
        if (train != null && train.runs(call.get("day_id")))
            for (String travelClass : train.seats.keySet())
                rows.put(new JSONObject().put("class", travelClass));
        return reply(true, "class_cat", rows);
    }

    /** The berths left in the train's class: none for a class it does not have. */
    static synchronized StubServer.Reply seats(StubServer.Call call) throws Exception {
        if (user(call) == null)
            return reply(false, null, null);
        Train train = TRAINS.get(call.get("train_id"));
        JSONArray rows = new JSONArray();
        if (train != null && train.seats.containsKey(call.get("class")))
            rows.put(new JSONObject().put("dd_quota", train.seats.get(call.get("class"))));
        return reply(true, "class_cat", rows);
    }

    /** Cancels one of the user's applications (application_id) and gives its berths back. */
    static synchronized StubServer.Reply cancel(StubServer.Call call) throws Exception {
        Users.User user = user(call);
        for (JSONObject application : user == null ? List.<JSONObject>of() : active(user.id))
            if (application.getString("application_id").equals(call.get("application_id"))) {
                application.put("status", CANCELLED);
                Train train = TRAINS.get(application.getString("train_no"));
                train.seats.merge(application.getString("class"), Integer.parseInt(application.getString("number_of_berths")), Integer::sum);
                return reply(true, null, null);
            }
        return reply(false, null, null);
    }

    static synchronized String lodge(StubServer.Call call, Users.User user) throws Exception {
        if (Quota.reached("ddquota", user.id))
            return "You have used up your quota of " + Quota.LIMITS.get("ddquota") + " DD Quota applications";
        Train train = TRAINS.get(call.get("train_no"));
        String travelClass = call.get("class_insert");
        if (train == null || !train.seats.containsKey(travelClass))
            return "Choose a train and its class";
        LocalDate date;
        try {
            date = LocalDate.parse(call.get("travel_dt"), DateTimeFormatter.ofPattern("yyyy-M-d"));
        } catch (Exception e) {
            return "Choose the date of journey";
        }
        if (date.isBefore(LocalDate.now()) || date.isAfter(LocalDate.now().plusDays(30))
                || !train.runs(String.valueOf(date.getDayOfWeek().getValue() % 7)))
            return "Train " + train.no + " does not run on " + call.get("travel_dt");
        int berths = call.get("number_of_berths").matches("[1-6]") ? Integer.parseInt(call.get("number_of_berths")) : 0;
        if (berths == 0 || berths > train.seats.get(travelClass))
            return "Only " + train.seats.get(travelClass) + " berths are left in " + travelClass;
        for (int p = 1; p <= 6; p++) {
            boolean given = !call.get("p" + p + "_name").trim().isEmpty() && !call.get("p" + p + "_age").trim().isEmpty();
            if (given != p <= berths)
                return "Give the name and age of each of the " + berths + " passengers";
        }
        if (!call.get("pnr").matches("\\d{3}-\\d{7}"))
            return "Enter a valid PNR";
        if (!LISTS.get("ticket_type").contains(call.get("type_of_ticket")))
            return "Choose the type of ticket";
        String id = String.valueOf(7001 + APPLICATIONS.size());
        JSONObject application = new JSONObject().put("application_id", id).put("train_no", train.no).put("train_name", train.name)
                .put("application_dt", GrievanceApi.now().substring(0, 10)).put("cont_auth", call.get("cont_auth"))
                .put("pnr", call.get("pnr")).put("class", travelClass).put("number_of_berths", String.valueOf(berths))
                .put("fm_stn", call.get("fm_stn")).put("to_stn", call.get("to_stn")).put("bd_stn", call.get("bd_stn"))
                .put("type_of_ticket", call.get("type_of_ticket")).put("travel_dt", call.get("travel_dt"))
                .put("status", "Pending").put("mobile", call.get("mobile")).put("contact_number", call.get("otpPhone"))
                .put("email", "").put("remarks", "Awaiting allotment").put("user", user.id);
        for (int p = 1; p <= 6; p++)
            for (String part : new String[]{"name", "age", "gender", "relation", "a_no"})
                application.put("p" + p + "_" + part, call.get("p" + p + "_" + part));
        application.put("ticket_upload", Photos.save(call, user, "D" + id + ".jpg"));
        APPLICATIONS.add(application);
        train.seats.put(travelClass, train.seats.get(travelClass) - berths);
        return null;
    }
}
