package davis.jokes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;

import server.JokeServer;

public class ViewProfileActivityTest extends AppTest {
    private static String text(ViewProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndOpensTheirJokesById() {
        JokeServer.Joke joke = addJoke("ann", "ann's joke", 0);
        JokeServer.User ann = server.users.get(0);
        ann.bio = "Punster";
        ann.avatarUrl = "http://127.0.0.1/ann.png";
        ViewProfileActivity activity = start(ViewProfileActivity.class, new Intent().putExtra("profile", ann.id));
        assertEquals("ann", text(activity, R.id.profileName));
        assertEquals("Punster", text(activity, R.id.profileBioText));
        activity.findViewById(R.id.avatar).performClick();
        assertEquals("http://127.0.0.1/ann.png", shadowOf(activity).getNextStartedActivity().getDataString());
        ListView jokes = activity.findViewById(R.id.profileJokes);
        assertEquals("ann's joke", ((Joke) jokes.getAdapter().getItem(0)).text);
        jokes.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(joke.id, open.getIntExtra("joke_id", 0));
        assertEquals(0, open.getIntExtra("myprofile", 0));

        ann.deviceId = "dev";
        ann.name = "me";
        activity = start(ViewProfileActivity.class, new Intent().putExtra("profile", ann.id));
        ((ListView) activity.findViewById(R.id.profileJokes)).performItemClick(null, 0, 0);
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("myprofile", 0));
    }

    @Test
    public void blockedUserIsNotLoaded() {
        addJoke("ann", "ann's joke", 0);
        int ann = server.users.get(0).id;
        settings().putStringSet("blockedUsers", Collections.singleton("" + ann)).commit();
        ViewProfileActivity activity = start(ViewProfileActivity.class, new Intent().putExtra("profile", ann));
        assertEquals("blocked", text(activity, R.id.profileName));
        assertEquals(0, ((JokeAdapter) ((ListView) activity.findViewById(R.id.profileJokes)).getAdapter()).getJokeCount());
    }
}
