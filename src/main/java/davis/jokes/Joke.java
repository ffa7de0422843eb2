package davis.jokes;

/**
 * One row of a list: a joke, a comment, or a user in the user lists. Long jokes have length 1.
 * index is the row's 1-based place in the server's list, used to drop rows already loaded.
 */
public class Joke {
    public int userId, number, id, score, length, index;
    public String text, userName, date, imageUrl;

    public Joke(int userId, int number, int id, String text, String userName, String date, String imageUrl, int length) {
        this.userId = userId;
        this.number = number;
        this.id = id;
        this.text = text;
        this.userName = userName;
        this.date = date;
        this.imageUrl = imageUrl;
        this.length = length;
    }
}
