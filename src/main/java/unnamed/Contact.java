package unnamed;

/**
 * A contact row: the row form ("none" in Contacts, "select" where contacts are picked), the stored
 * username, the alias shown, its status and whether it is ticked.
 */
public class Contact {
    private String type;
    private String username;
    private String name;
    private String status;
    private boolean checked;

    public Contact(String type, String username, String name, String status, boolean checked) {
        this.type = type;
        this.username = username;
        this.name = name;
        this.status = status;
        this.checked = checked;
    }
}
