package unnamed;

/**
 * A chat bubble: its text, "S" (sent) or "R" (received), and the time shown under it.
 */
public class FeedRow {
    private String text;
    private String type;
    private String extraText;

    public FeedRow(String text, String type, String extraText) {
        this.text = text;
        this.type = type;
        this.extraText = extraText;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getExtraText() {
        return extraText;
    }
}
