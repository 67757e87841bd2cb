/*
 * Part of the stand-in server: version_check.php, the latest version code the server holds and
 * the asking user's quota figures.
 */
package stub;

public class VersionApi {
    static int latestVersion = 1;
    static String upgradeTitle = "New Version Available";
    static String upgradeMessage = "This version is no longer supported.<br/>Please install the latest version.";
    static String proGuardVersion = "1";

    static void register() {
        StubServer.command("version", words -> latestVersion = Integer.parseInt(words[1]));
        StubServer.on("api.portal.example/mobile_api/version_check.php", call -> {
            String userId = Users.idOf(call.get("t1"), call.get("t2"));
            return StubServer.Reply.text(String.join("-9-9-", String.valueOf(latestVersion), call.get("ver"),
                    upgradeTitle, upgradeMessage, proGuardVersion, Quota.field(userId)));
        });
    }
}
