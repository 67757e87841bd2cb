package unnamed;

/**
 * A security question as the server lists it: its id and its text.
 */
public class QuestionItem {
    private String id;
    private String text;

    public QuestionItem(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }
}
