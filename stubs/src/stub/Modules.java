/*
 * Part of the stand-in server: the list of module classes whose endpoints it serves.
 */
package stub;

class Modules {
    static void register() throws Exception {
        Quota.register();
        VersionApi.register();
        LoginApi.register();
        ChangeMpinApi.register();
        Photos.register();
        OtpApi.register();
        GrievanceApi.register();
        FeedbackApi.register();
        InfoApi.register();
        GuestRoomApi.register();
        MessagingApi.register();
        MesApi.register();
        DdQuotaApi.register();
    }
}
