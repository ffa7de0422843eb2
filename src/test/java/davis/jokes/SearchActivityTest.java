/*
 * Runs SearchActivity against the JokeServer. Typing a query and sending the search action fills
 * the joke results, scrolling to the end pages in more, the next arrow switches to user results,
 * and taps open a joke or a profile. The second test issues two searches back to back and expects
 * only the later one's results.
 */
package davis.jokes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

public class SearchActivityTest extends AppTest {
    @Test
    public void findsJokesAndUsersAndOpensThem() {
        // Twelve joke texts contain "cat" and one user name does. The dog joke by catherine should
        // appear only among the users.
        for (int i = 1; i <= 12; i++)
            addJoke("ann", "cat joke " + i, 0);
        addJoke("catherine", "dog joke", 1);
        SearchActivity activity = start(SearchActivity.class, new Intent());
        EditText input = activity.findViewById(R.id.etSearchInput);
        input.setText("cat");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        ListView jokes = activity.findViewById(R.id.lvJokesSearch);
        // Scrolling to the last row lets paging finish before the twelve jokes are counted.
        jokes.setSelection(jokes.getAdapter().getCount() - 1);
        idle();
        assertEquals(12, ((JokeAdapter) jokes.getAdapter()).getJokeCount());
        jokes.performItemClick(null, 0, 0);
        assertEquals(ViewJokeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The first row is the last cat joke added, so results come newest first.
        assertEquals("cat joke 12", HomeActivity.currentJoke.text);

        activity.findViewById(R.id.ibSearchNext).performClick();
        idle();
        assertEquals("Users", ((Button) activity.findViewById(R.id.btnSearchCategory)).getText());
        ListView users = activity.findViewById(R.id.lvUsersSearch);
        assertEquals(1, ((JokeAdapter) users.getAdapter()).getJokeCount());
        users.performItemClick(null, 0, 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        // The profile extra carries the user id of the thirteenth joke's author, catherine.
        assertEquals(server.jokes.get(12).userId, profile.getIntExtra("profile", 0));
    }

    @Test
    public void aSearchStartedDuringAnotherShowsOnlyItsOwnResults() {
        addJoke("ann", "cat joke", 0);
        addJoke("bob", "dog joke", 0);
        SearchActivity activity = start(SearchActivity.class, new Intent());
        EditText input = activity.findViewById(R.id.etSearchInput);
        input.setText("cat");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The second search starts before idle() lets the first one finish, so the "cat" results
        // must not reach the list.
        input.setText("dog");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        JokeAdapter jokes = (JokeAdapter) ((ListView) activity.findViewById(R.id.lvJokesSearch)).getAdapter();
        assertEquals(1, jokes.getJokeCount());
        assertEquals("dog joke", jokes.getItem(0).text);
    }
}
