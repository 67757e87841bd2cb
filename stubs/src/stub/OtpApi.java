/*
 * Part of the stand-in server: the OTP that every form's last step asks for (sms/msg.php), sent
 * as an SMS gateway would, by writing it to the server's output, and the lodging of the forms
 * (seltetia.gov.in/seltetia_api/...), each form's own check and store given by its module.
 */
package stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OtpApi {
    static final String BASE = "seltetia.gov.in/seltetia_api/";
    /** The app adds this to a lodge reply's "flag" to get the reply's key. */
    static final long OFFSET = 5550000000L;
    /** What the OTP is for, by the form's mode (t18). */
    static final String[] FORMS = {"form", "grievance", "MES complaint", "DD quota application", "guest room application", "feedback"};
    /** An OTP and its resends: 2 resends after the first. */
    static final int SENDS = 3;

    static class Otp {
        Users.User user;
        String form;
        String phone;
        String code;
        int sent;
    }

    /** The OTPs by their transaction IDs. */
    static final Map<String, Otp> SENT = new ConcurrentHashMap<>();

    /** A module's form: stores what the call carries for the user, or says why it will not. */
    public interface Form {
        /** null when the form is stored, else the message that refuses it. */
        String lodge(StubServer.Call call, Users.User user) throws Exception;
    }

    static void register() {
        StubServer.on(BASE + "sms/msg.php", OtpApi::sms);
    }

    /** Serves the lodge URL path (under seltetia_api/) of one form. */
    public static void lodge(String path, Form form) {
        StubServer.on(BASE + path, call -> {
            Users.User user = Users.of(call);
            if (user == null)
                return LoginApi.refuse("Unknown user. Please login again");
            String refusal = form.lodge(call, user);
            if (refusal != null)
                return LoginApi.refuse(refusal);
            String key = Crypto.newKey();
            return LoginApi.reply("Yes", "Submitted", key, OFFSET, "decr", Crypto.encrypt(user.id, key));
        });
    }

    /**
     * A new OTP, or (t7 = its transaction ID) a resend of one, to otpPhone or the registered
     * mobile. The reply is "OTP-------message-------transaction ID" encrypted with the fixed key;
     * a refusal is plain text.
     */
    static StubServer.Reply sms(StubServer.Call call) {
        Users.User user = Users.of(call);
        if (user == null)
            return StubServer.Reply.text("Unknown user");
        Otp otp = SENT.get(call.get("t7"));
        String transaction = call.get("t7");
        if (otp == null || otp.user != user) {
            String phone = call.get("otpPhone");
            if (!phone.isEmpty() && !phone.matches("[6-9]\\d{9}"))
                return StubServer.Reply.text("Invalid mobile number");
            otp = new Otp();
            otp.user = user;
            otp.phone = phone;
            otp.form = call.get("t18").matches("[1-5]") ? FORMS[Integer.parseInt(call.get("t18"))] : FORMS[0];
            do
                transaction = Crypto.digits(8);
            while (SENT.putIfAbsent(transaction, otp) != null);
        }
        if (otp.sent >= SENDS)
            return StubServer.Reply.text("OTP resending limit exceeded");
        otp.sent++;
        otp.code = Crypto.digits(6);
        System.out.println("SMS to " + (otp.phone.isEmpty() ? "the registered mobile of " + user.id : otp.phone)
                + " for transaction " + transaction + ": " + otp.code + " is your OTP for your " + otp.form);
        String to = otp.phone.isEmpty() ? "your registered mobile" : "XXXXXX" + otp.phone.substring(6);
        return StubServer.Reply.text(Crypto.encrypt(otp.code + "-------An OTP has been sent to " + to + "-------" + transaction,
                Crypto.FIXED_KEY));
    }
}
