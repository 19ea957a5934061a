package uk.org.pritato.zipit;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
