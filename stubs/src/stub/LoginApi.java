/*
 * Part of the stand-in server: registration, MPIN login and Forgot MPIN
 * (api.portal.example/mobile_api/credential_activity/). OTPs go out as an SMS gateway would:
 * written to the server's output.
 */
package stub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginApi {
    static final String BASE = "api.portal.example/mobile_api/credential_activity/";
    /** The app adds this to "flag" to get the reply's key. */
    static final long OFFSET = 5550100100L;
    static final Map<String, String> QUESTIONS = new LinkedHashMap<>();

    /** An Aadhaar check under way: the OTP sent for it and what it has passed. */
    static class Session {
        String aadhaarHash;
        String aadhaar;
        String otp;
        boolean forgot;
        boolean otpPassed;
        boolean answersPassed;
    }

    /** Sessions by their id1, and the newest session of each Aadhaar hash. */
    static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    static final Map<String, Session> BY_AADHAAR = new ConcurrentHashMap<>();

    static void register() throws Exception {
        for (String line : StubServer.data("security_questions.txt"))
            if (line.contains("|"))
                QUESTIONS.put(line.substring(0, line.indexOf('|')), line.substring(line.indexOf('|') + 1));
        StubServer.on(BASE + "SignupActivity.php", LoginApi::signup);
        StubServer.on(BASE + "OtpActivity.php", LoginApi::otp);
        StubServer.on(BASE + "UserActivity.php", LoginApi::user);
        StubServer.on(BASE + "SecurityActivity_SSecurityquest_list.php",
                call -> StubServer.Reply.text(Crypto.encrypt(questionList().toString(), Crypto.FIXED_KEY)));
        StubServer.on(BASE + "SecurityActivity.php", LoginApi::setAnswers);
        StubServer.on(BASE + "LoginActivity.php", LoginApi::login);
        StubServer.on(BASE + "ForgetsecurityActivity1.php", LoginApi::forgotQuestions);
        StubServer.on(BASE + "ForgetsecurityActivity2.php", LoginApi::forgotAnswers);
        StubServer.on(BASE + "ForgetuserActivity.php", LoginApi::resetMpin);
    }

    static JSONArray questionList() throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> question : QUESTIONS.entrySet())
            list.put(new JSONObject().put("quest", question.getValue()).put("quest_id", question.getKey()));
        return list;
    }

    /** A reply the app reads: [{"Status", "Message", "flag", and the fields given}]. */
    static StubServer.Reply reply(String status, String message, String key, long offset, Object... fields) throws Exception {
        JSONObject reply = new JSONObject().put("Status", status).put("Message", message);
        if (key != null)
            reply.put("flag", Crypto.flag(key, offset));
        for (int i = 0; i < fields.length; i += 2)
            reply.put((String) fields[i], fields[i + 1]);
        return StubServer.Reply.json(new JSONArray().put(reply));
    }

    static StubServer.Reply refuse(String message) throws Exception {
        return reply("No", message, null, 0);
    }

    public static String aadhaarHash(String aadhaar) {
        return Crypto.sha256(aadhaar + " - 9234").toUpperCase();
    }

    /** Starts an Aadhaar check: an OTP to the mobile linked with the Aadhaar number. */
    static Session newSession(String aadhaar, String aadhaarHash, boolean forgot) {
        Session session = new Session();
        session.aadhaar = aadhaar;
        session.aadhaarHash = aadhaarHash;
        session.forgot = forgot;
        session.otp = Crypto.digits(6);
        String id1 = "S" + Crypto.digits(10);
        SESSIONS.put(id1, session);
        BY_AADHAAR.put(aadhaarHash, session);
        System.out.println("SMS to the mobile of Aadhaar XXXX-XXXX-" + aadhaar.substring(8) + ": " + session.otp
                + " is your OTP");
        return session;
    }

    static String idOf(Session session) {
        for (Map.Entry<String, Session> entry : SESSIONS.entrySet())
            if (entry.getValue() == session)
                return entry.getKey();
        return "";
    }

    static StubServer.Reply signup(StubServer.Call call) throws Exception {
        String aadhaar = Crypto.decrypt(call.get("first_Value"), Crypto.FIXED_KEY);
        if (aadhaar == null || !aadhaar.matches("\\d{12}") || !aadhaarHash(aadhaar).equals(call.get("second_Value")))
            return refuse("Invalid Aadhaar number");
        Users.User user = Users.BY_AADHAAR.get(call.get("second_Value"));
        boolean forgot = call.get("seven_Value").equals("1");
        if (forgot && user == null)
            return refuse("This Aadhaar number is not registered");
        if (!forgot && user != null)
            return reply("Logged", "You are already registered. Login with your MPIN", user.key, OFFSET,
                    "decr", Crypto.encrypt(user.aadhaarHash, user.key), "decr1", Crypto.encrypt(user.username, user.key),
                    "decr2", Crypto.encrypt(user.id, user.key));
        Session session = newSession(aadhaar, call.get("second_Value"), forgot);
        String key = Crypto.newKey();
        return reply("Yes", "An OTP has been sent to the mobile linked with your Aadhaar", key, OFFSET,
                "decr", Crypto.encrypt(aadhaar, key), "id1", idOf(session), "id2", Crypto.digits(8));
    }

    static StubServer.Reply otp(StubServer.Call call) throws Exception {
        String slice = Crypto.tokenSlice(call.get("second_Value"));
        String id1 = Crypto.decrypt(call.get("freak1"), slice);
        Session session = id1 == null ? null : SESSIONS.get(id1);
        if (session == null)
            return refuse("Your Aadhaar check has expired. Please start again");
        if (!session.otp.equals(Crypto.decrypt(call.get("first_Value"), slice)))
            return refuse("Invalid OTP");
        session.otpPassed = true;
        return reply("Yes", "OTP verified", Crypto.newKey(), OFFSET);
    }

    static StubServer.Reply user(StubServer.Call call) throws Exception {
        Session session = BY_AADHAAR.get(call.get("first_Value"));
        if (session == null || !session.otpPassed || session.forgot || Users.BY_AADHAAR.containsKey(session.aadhaarHash))
            return refuse("Please verify your Aadhaar with its OTP first");
        String username = Crypto.decrypt(call.get("second_Value"), Crypto.FIXED_KEY);
        if (username == null || username.length() < 2)
            return refuse("Invalid user name");
        if (Users.byUsername(username) != null)
            return refuse("The user name " + username + " is taken. Please choose another");
        Users.User user = Users.add(session.aadhaarHash, username, call.get("third_Value"));
        BY_AADHAAR.remove(session.aadhaarHash);
        return reply("Yes", "Welcome " + username + ". Set your security questions", user.key, OFFSET,
                "decr", Crypto.encrypt(user.aadhaarHash, user.key), "decr1", Crypto.encrypt(user.id, user.key),
                "decr2", Crypto.encrypt(username, user.key));
    }

    static StubServer.Reply setAnswers(StubServer.Call call) throws Exception {
        Users.User user = Users.byId(Users.idOf(call.get("first_Value"), call.get("second_Value")));
        if (user == null)
            return refuse("Unknown user");
        String question1 = call.get("third_Value");
        String question2 = call.get("fourth_Value");
        if (!QUESTIONS.containsKey(question1) || !QUESTIONS.containsKey(question2) || question1.equals(question2))
            return refuse("Choose two different security questions");
        user.question1 = question1;
        user.question2 = question2;
        user.answer1 = call.get("fifth_Value");
        user.answer2 = call.get("sixth_Value");
        return reply("Yes", "Congrats! Your security questions are set. Login with your MPIN", user.key, OFFSET);
    }

    static StubServer.Reply login(StubServer.Call call) throws Exception {
        Users.User user = Users.byId(Users.idOf(call.get("first_Value"), call.get("second_Value")));
        if (user == null)
            return refuse("Unknown user. Please register");
        String mpinHash = Crypto.decrypt(call.get("third_Value"), Crypto.tokenSlice(call.get("fourth_Value")));
        if (!user.mpinHash.equals(mpinHash))
            return refuse("Invalid MPIN");
        return reply("Yes", "Welcome " + user.username, user.key, OFFSET, "decr", Crypto.encrypt(user.id, user.key));
    }

    /** The session of a Forgot MPIN whose OTP has passed, or null. */
    static Session forgotSession(String aadhaarHash) {
        Session session = BY_AADHAAR.get(aadhaarHash);
        return session != null && session.forgot && session.otpPassed ? session : null;
    }

    static StubServer.Reply forgotQuestions(StubServer.Call call) throws Exception {
        Session session = forgotSession(call.get("first_Value"));
        Users.User user = Users.BY_AADHAAR.get(call.get("first_Value"));
        if (session == null || user == null || user.question1 == null)
            return refuse("Please verify your Aadhaar with its OTP first");
        String key = Crypto.newKey();
        return reply("Yes", "Answer your security questions", key, OFFSET,
                "decr1", Crypto.encrypt(QUESTIONS.get(user.question1), key),
                "decr2", Crypto.encrypt(QUESTIONS.get(user.question2), key));
    }

    static StubServer.Reply forgotAnswers(StubServer.Call call) throws Exception {
        Session session = forgotSession(call.get("first_Value"));
        Users.User user = Users.BY_AADHAAR.get(call.get("first_Value"));
        if (session == null || user == null)
            return refuse("Please verify your Aadhaar with its OTP first");
        if (!call.get("second_Value").equals(user.answer1) || !call.get("third_Value").equals(user.answer2))
            return refuse("The answers do not match");
        session.answersPassed = true;
        return reply("Yes", "Set your new MPIN", user.key, OFFSET,
                "decr1", Crypto.encrypt(user.id, user.key), "decr2", Crypto.encrypt(user.username, user.key));
    }

    static StubServer.Reply resetMpin(StubServer.Call call) throws Exception {
        Users.User user = Users.byId(Crypto.decrypt(call.get("first_Value"), Crypto.FIXED_KEY));
        Session session = user == null ? null : BY_AADHAAR.get(user.aadhaarHash);
        if (session == null || !session.answersPassed)
            return refuse("Please answer your security questions first");
        user.mpinHash = call.get("second_Value");
        BY_AADHAAR.remove(user.aadhaarHash);
        return reply("Yes", "Your MPIN is changed. Login with the new MPIN", user.key, OFFSET,
                "decr", Crypto.encrypt(user.id, user.key));
    }
}
