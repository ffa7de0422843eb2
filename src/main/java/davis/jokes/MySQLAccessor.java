package davis.jokes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form-encoded values to the server's actions, at the address in the system property
 * "jokes.server". Failures give what the callers test for: null text, -1, a null list.
 */
public class MySQLAccessor {

    private String post(ArrayList<NameValuePair> params, String action) throws IOException {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : params) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        URL url = new URL(System.getProperty("jokes.server", "http://127.0.0.1:8080/") + action);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException(action + " answered " + connection.getResponseCode());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                reply.write(buffer, 0, n);
        }
        return reply.toString("UTF-8");
    }

    /**
     * The server's reply text, or null when it can't be reached.
     */
    public String postAction(ArrayList<NameValuePair> params, String action) {
        try {
            return post(params, action);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The number the server answers, or -1.
     */
    public int getCount(ArrayList<NameValuePair> params, String action) {
        try {
            return Integer.parseInt(post(params, action).trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The rows of a list; null on failure. Every row is kept, so that the count stays in step with
     * the server's index. A row by a user whose id is in blocked keeps its id, userId, number and
     * index, but its text and name read "blocked" and it has no image.
     */
    public ArrayList<Joke> getJokes(ArrayList<NameValuePair> params, String action, Set<String> blocked) {
        try {
            JSONArray rows = new JSONArray(post(params, action));
            ArrayList<Joke> jokes = new ArrayList<Joke>();
            for (int i = 0; i < rows.length(); i++) {
                Joke joke = toJoke(rows.getJSONObject(i));
                if (blocked.contains(Integer.toString(joke.userId))) {
                    joke.text = joke.userName = "blocked";
                    joke.imageUrl = "";
                }
                jokes.add(joke);
            }
            return jokes;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * One joke by id and length. A joke by a blocked user, or one that can't be loaded, comes back
     * as an empty joke with id 0.
     */
    public Joke getJoke(ArrayList<NameValuePair> params, Set<String> blocked) {
        try {
            Joke joke = toJoke(new JSONObject(post(params, "getjoke.php")));
            if (!blocked.contains(Integer.toString(joke.userId)))
                return joke;
        } catch (IOException | JSONException e) {
            return new Joke(0, 0, 0, "Error Connecting", "", "", "", 0);
        }
        return new Joke(0, 0, 0, "", "", "", "", 0);
    }

    /**
     * The profile, or null when it can't be loaded.
     */
    public Profile getProfile(ArrayList<NameValuePair> params, String action) {
        try {
            JSONObject o = new JSONObject(post(params, action));
            return new Profile(o.getInt("id"), o.getInt("hasAvatar"), o.getInt("own"), o.getString("name"),
                    o.getString("avatarUrl"), o.getBoolean("subscribed"), o.getString("description"),
                    o.getInt("jokeCount"), o.getInt("score"), o.getString("joined"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * The asking user's votes and flags on a joke, its category and whether comments are off. When
     * it can't be loaded, nothing is set and comments are off.
     */
    public JokeExtra getJokeExtra(ArrayList<NameValuePair> params) {
        try {
            JSONObject o = new JSONObject(post(params, "getjokeextra.php"));
            return new JokeExtra(o.getBoolean("up"), o.getBoolean("favorite"), o.getBoolean("flag"),
                    o.getBoolean("down"), o.getInt("category"), o.getInt("commentsDisabled"));
        } catch (IOException | JSONException e) {
            return new JokeExtra(false, false, false, false, -1, 1);
        }
    }

    private static Joke toJoke(JSONObject o) throws JSONException {
        Joke joke = new Joke(o.getInt("userId"), o.getInt("number"), o.getInt("id"), o.getString("text"),
                o.getString("userName"), o.getString("date"), o.getString("imageUrl"), o.getInt("length"));
        joke.score = o.getInt("score");
        joke.index = o.getInt("index");
        return joke;
    }
}
