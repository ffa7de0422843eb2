/*
 * Supplies joke rows to a list view and appends one footer row showing a loading message while
 * that message is non-empty. Jokes are added in order through addJoke. Featured jokes, marked by
 * number -1, are counted separately so getJokeCount reports only numbered ones. getView binds a
 * joke's text, number, score, author, date and image into the joke_view layout. It recycles rows
 * and resets the image on every path that does not load one.
 */
package davis.jokes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class JokeAdapter extends BaseAdapter {
    private ArrayList<Joke> jokes;
    /**
     * Number of jokes with number -1; it only grows together with the list, so it never exceeds
     * jokes.size().
     */
    private int featuredCount = 0;
    /**
     * Static, so it is shared by every adapter and replaced by the latest constructor's context.
     */
    private static LayoutInflater inflater = null;
    private String loadingText;
    private boolean truncateLongJokes;

    public JokeAdapter(Context context, boolean truncateLongJokes) {
        jokes = new ArrayList<>();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingText = "Loading...";
        this.truncateLongJokes = truncateLongJokes;
    }

    /**
     * Appends without calling notifyDataSetChanged, so the list redraws only when the caller
     * triggers it.
     */
    public void addJoke(Joke joke) {
        jokes.add(joke);
        if (joke.number == -1)
            featuredCount++;
    }

    @Override
    public Joke getItem(int position) {
        // Positions at or past the end of the list, i.e. the footer, get a placeholder joke whose
        // text is the current loading message.
        if (position >= jokes.size()) {
            return new Joke(0, 0, 0, loadingText, "", "", "", 0);
        }
        return jokes.get(position);
    }

    /**
     * Example: 10 jokes of which 2 are featured gives 8.
     */
    public int getJokeCount() {
        return jokes.size() - featuredCount;
    }

    public void setLoadingText(String text) {
        loadingText = text;
    }

    // Return the true size of the list, which can be smaller than getCount() if
    // the footer is displayed
    public int getTotalSize() {
        return jokes.size();
    }

    /**
     * With 10 jokes and loadingText "Loading..." this returns 11, the last row being the footer;
     * after setLoadingText("") it returns 10.
     */
    @Override
    public int getCount() {
        // Add the size of the footer if loading text is present
        if (loadingText.length() > 0)
            return jokes.size() + 1;
        else
            return jokes.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view lacking the number field is not a joke row, for example the header from
        // JokeAdapterWithHeader, so a fresh row is inflated.
        if (convertView == null || convertView.findViewById(R.id.number) == null) {
            convertView = inflater.inflate(R.layout.joke_view, null);
        }

        final View rowView = convertView;

        TextView jokeText = (TextView) rowView.findViewById(R.id.jokeText);
        TextView jokeNumber = (TextView) rowView.findViewById(R.id.number);
        TextView score = (TextView) rowView.findViewById(R.id.score);
        TextView author = (TextView) rowView.findViewById(R.id.authorText);
        TextView date = (TextView) rowView.findViewById(R.id.dateText);
        ImageView image = (ImageView) rowView.findViewById(R.id.imageView);

        // Footer position: every text field is cleared because the recycled row may still hold a
        // joke.
        if (position == jokes.size()) {
            jokeText.setText(loadingText);
            jokeNumber.setText("");
            score.setText("");
            author.setText("");
            date.setText("");
            image.setVisibility(View.GONE);
        } else {
            // Show the appropriate text
            String contents = jokes.get(position).text;
            // Only long jokes (length 1) of more than 150 characters are cut. Example: 200 characters show
            // the first 150 followed by the click hint.
            if (truncateLongJokes && jokes.get(position).length == 1 && contents.length() > 150)
                contents = contents.substring(0, 150) + "...\n\n(click for more)";
            jokeText.setText(contents);
            if (jokes.get(position).number == -1)
                jokeNumber.setText("FEATURED");
            else
                jokeNumber.setText("#" + jokes.get(position).number);
            score.setText("" + jokes.get(position).score);
            author.setText(jokes.get(position).userName);
            date.setText(jokes.get(position).date);
            // Load the image
            if (jokes.get(position).imageUrl.isEmpty())
                image.setVisibility(View.GONE);
            else {
                image.setVisibility(View.VISIBLE);
                // The value "none" keeps the image's space in the layout but hides it, unlike an
                // empty URL, which removes the space.
                if (jokes.get(position).imageUrl.equals("none")) {
                    image.setVisibility(View.INVISIBLE);
                } else {
                    Picasso.get().load(jokes.get(position).imageUrl).placeholder(R.drawable.ic_image_black_24px).into(image);
                    // The listener captures this call's position, so it opens the image of the
                    // joke most recently bound to this row.
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Open the full image
                            Utils.showImage(rowView.getContext(), jokes.get(position).imageUrl);
                        }
                    });
                    // Returns early so the reset below does not clear the image Picasso is
                    // loading.
                    return rowView;
                }
            }
        }
        // Clears any picture and click listener left on a recycled row that earlier showed a
        // loaded image.
        image.setImageResource(0);
        image.setOnClickListener(null);
        return rowView;
    }
}
