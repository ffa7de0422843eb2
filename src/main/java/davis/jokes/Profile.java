package davis.jokes;

/**
 * A user's profile as the server gives it. hasAvatar is 1 when avatarUrl holds a picture, own is 1
 * when the profile is the asking user's own.
 */
public class Profile {
    public int id, hasAvatar, own, jokeCount, score;
    public String name, avatarUrl, description, joined;
    public boolean subscribed;

    public Profile(int id, int hasAvatar, int own, String name, String avatarUrl, boolean subscribed,
                   String description, int jokeCount, int score, String joined) {
        this.id = id;
        this.hasAvatar = hasAvatar;
        this.own = own;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.subscribed = subscribed;
        this.description = description;
        this.jokeCount = jokeCount;
        this.score = score;
        this.joined = joined;
    }
}
