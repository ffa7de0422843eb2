/*
 * Shifts JokeAdapter's rows down by one and puts a header built by the listener at position 0, so
 * every joke and the footer sit one position later.
 */
package davis.jokes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class JokeAdapterWithHeader extends JokeAdapter {
    private final CommentAdapterListener listener;

    public JokeAdapterWithHeader(Context context, boolean truncateLongJokes, CommentAdapterListener listener) {
        super(context, truncateLongJokes);
        this.listener = listener;
    }

    @Override
    public Joke getItem(int position) {
        // Position 0 gets an empty placeholder joke; position 5 maps to the parent's position 4.
        if (position > 0)
            return super.getItem(position - 1);
        return new Joke(0, 0, 0, "", "", "", "", 0);
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position > 0)
            return super.getView(position - 1, convertView, parent);
        else {
            // A view with the number field is a recycled joke row and cannot host the header, so a
            // new header is created; otherwise the recycled header is rebound.
            if (convertView == null || convertView.findViewById(R.id.number) != null) {
                // Populate with the header view
                return listener.createHeaderView();
            } else
                return listener.bindHeaderView(convertView);
        }
    }

    interface CommentAdapterListener {
        View createHeaderView();

        View bindHeaderView(View convertView);
    }
}
