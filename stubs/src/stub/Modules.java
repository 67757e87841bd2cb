package stub;

/*
 * Part of the stand-in server: the list of module classes whose endpoints it serves.
 */
class Modules {
    static void register() {
        Quota.register();
        VersionApi.register();
    }
}
