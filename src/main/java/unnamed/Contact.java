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

    public String getType() {
        return type;
    }

    /** The stored (encrypted) username, the key the server and the database know the contact by. */
    public String getUsername() {
        return username;
    }

    /** The alias shown for the contact. */
    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
