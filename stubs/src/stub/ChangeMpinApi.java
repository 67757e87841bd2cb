/*
 * Part of the stand-in server: change MPIN (Aadhaar, its OTP, then current and new MPIN, on
 * seltetia.gov.in/seltetia_api/credential_activity/) and change security questions (on
 * portal.example/app_api/credential_activity/) for a logged-in user. It works on LoginApi's users
 * and Aadhaar OTP sessions, so the login and Forgot MPIN see the changes.
 */
package stub;

public class ChangeMpinApi {
    static final String MPIN_BASE = "seltetia.gov.in/seltetia_api/credential_activity/";
    static final String SQ_BASE = "portal.example/app_api/credential_activity/";
    /** What the change MPIN screens add to "flag" to get the reply's key. */
    static final long MPIN_OFFSET = 5550100000L;
    /** What the change security question screen adds to it. */
    static final long SQ_OFFSET = 0L;

    static void register() {
        StubServer.on(MPIN_BASE + "SignupActivity.php", ChangeMpinApi::aadhaar);
        StubServer.on(MPIN_BASE + "OtpActivity.php", ChangeMpinApi::otp);
        StubServer.on(MPIN_BASE + "SMPINreset.php", ChangeMpinApi::changeMpin);
        StubServer.on(SQ_BASE + "SecurityActivity_SSecurityquest_list.php",
                call -> StubServer.Reply.text(Crypto.encrypt(LoginApi.questionList().toString(), Crypto.FIXED_KEY)));
        StubServer.on(SQ_BASE + "SSecurityquest.php", ChangeMpinApi::changeQuestions);
    }

    /** The Aadhaar check: it must be the registered Aadhaar of the user the device holds. */
    static StubServer.Reply aadhaar(StubServer.Call call) throws Exception {
        Users.User user = Users.of(call);
        String aadhaar = Crypto.decrypt(call.get("first_Value"), Crypto.FIXED_KEY);
        if (user == null)
            return LoginApi.refuse("Unknown user. Please login again");
        if (aadhaar == null || !LoginApi.aadhaarHash(aadhaar).equals(call.get("second_Value"))
                || !user.aadhaarHash.equals(call.get("second_Value")))
            return LoginApi.refuse("This is not your registered Aadhaar number");
        LoginApi.Session session = LoginApi.newSession(aadhaar, user.aadhaarHash, false);
        return LoginApi.reply("Yes", "An OTP has been sent to the mobile linked with your Aadhaar", user.key, MPIN_OFFSET,
                "id1", LoginApi.idOf(session), "id2", Crypto.digits(8));
    }

    static StubServer.Reply otp(StubServer.Call call) throws Exception {
        Users.User user = Users.of(call);
        String slice = Crypto.tokenSlice(call.get("second_Value"));
        String id1 = Crypto.decrypt(call.get("freak1"), slice);
        LoginApi.Session session = id1 == null ? null : LoginApi.SESSIONS.get(id1);
        if (user == null || session == null || session.forgot || !session.aadhaarHash.equals(user.aadhaarHash))
            return LoginApi.refuse("Your Aadhaar check has expired. Please start again");
        String otp = Crypto.decrypt(call.get("first_Value"), slice);
        if (!session.otp.equals(otp))
            return LoginApi.refuse("Invalid OTP");
        session.otpPassed = true;
        return LoginApi.reply("Yes", "OTP verified", user.key, MPIN_OFFSET, "decr", Crypto.encrypt(otp, user.key));
    }

    static StubServer.Reply changeMpin(StubServer.Call call) throws Exception {
        Users.User user = Users.byId(Users.idOf(call.get("first_Value"), call.get("second_Value")));
        LoginApi.Session session = user == null ? null : LoginApi.BY_AADHAAR.get(user.aadhaarHash);
        if (session == null || session.forgot || !session.otpPassed)
            return LoginApi.refuse("Please verify your Aadhaar with its OTP first");
        if (!user.mpinHash.equals(call.get("third_Value")))
            return LoginApi.refuse("Your current MPIN is wrong");
        user.mpinHash = call.get("fourth_Value");
        LoginApi.BY_AADHAAR.remove(user.aadhaarHash);
        return LoginApi.reply("Yes", "Your MPIN is changed. Login with the new MPIN", user.key, MPIN_OFFSET,
                "decr", Crypto.encrypt(user.id, user.key));
    }

    static StubServer.Reply changeQuestions(StubServer.Call call) throws Exception {
        Users.User user = Users.byId(Users.idOf(call.get("first_Value"), call.get("second_Value")));
        if (user == null)
            return LoginApi.refuse("Unknown user. Please login again");
        if (!user.mpinHash.equals(call.get("seventh_Value")))
            return LoginApi.refuse("Invalid MPIN");
        String question1 = call.get("third_Value");
        String question2 = call.get("fourth_Value");
        if (!LoginApi.QUESTIONS.containsKey(question1) || !LoginApi.QUESTIONS.containsKey(question2) || question1.equals(question2))
            return LoginApi.refuse("Choose two different security questions");
        user.question1 = question1;
        user.question2 = question2;
        user.answer1 = call.get("fifth_Value");
        user.answer2 = call.get("sixth_Value");
        return LoginApi.reply("Yes", "Your security questions are changed", user.key, SQ_OFFSET,
                "decr", Crypto.encrypt(user.id, user.key));
    }
}
