package davis.jokes;

public final class BuildConfig {
}
