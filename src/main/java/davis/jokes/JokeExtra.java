package davis.jokes;

/**
 * Holds per-entry display flags along with a category code and a position.
 */
public class JokeExtra {
    public boolean visible, enabled, isNew, isFeatured;
    public int category, position;

    public JokeExtra(boolean visible, boolean enabled, boolean isNew, boolean isFeatured, int category, int position) {
        this.visible = visible;
        this.enabled = enabled;
        this.isNew = isNew;
        this.isFeatured = isFeatured;
        this.category = category;
        this.position = position;
    }

    /**
     * Any length other than 0 is described as long. Non-Jokes, Coming Soon, Suggestions and Help
     * ignore the length prefix.
     */
    public String describeCategory(int length) {
        String lengthPrefix = "";
        switch (length) {
            case 0:
                lengthPrefix = "Short ";
                break;
            default:
                lengthPrefix = "Long ";
                break;
        }
        switch (category) {
            case 0:
                return lengthPrefix + "Clean Jokes";
            case 1:
                return lengthPrefix + "Dirty Jokes";
            case 3:
                return lengthPrefix + "Reposts";
            case 4:
                return "Non-Jokes";
            case 7:
                return "Coming Soon";
            case 8:
                return "Suggestions";
            case 14:
                return "Help";
        }
        // Unlisted category codes give an empty string.
        return "";
    }
}
