// Stand-in for the sign-in services' task, already complete when it is handed out: p tells
// success, m gives the result or throws the failure, b calls the listener.
package y2;

import android.app.Activity;

public class l_2<T> {
    private final T result;
    private final Exception failure;

    public l_2(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public boolean p() {
        return failure == null;
    }

    public <X extends Throwable> T m(Class<X> failureType) throws X {
        if (failureType.isInstance(failure)) {
            throw failureType.cast(failure);
        }
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        return result;
    }

    public l_2<T> b(Activity activity, f_2<T> listener) {
        listener.a(this);
        return this;
    }
}
