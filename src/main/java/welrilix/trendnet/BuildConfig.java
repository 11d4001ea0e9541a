package welrilix.trendnet;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
