package davis.jokes;

/**
 * The asking user's up vote, favorite, flag and down vote on a joke, the joke's category code, and
 * commentsDisabled, 1 when its author has turned comments off.
 */
public class JokeExtra {
    public boolean up, favorite, flag, down;
    public int category, commentsDisabled;

    public JokeExtra(boolean up, boolean favorite, boolean flag, boolean down, int category, int commentsDisabled) {
        this.up = up;
        this.favorite = favorite;
        this.flag = flag;
        this.down = down;
        this.category = category;
        this.commentsDisabled = commentsDisabled;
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
