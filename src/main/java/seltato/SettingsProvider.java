package seltato;

/**
 * Settings shared by the whole library.
 */
public final class SettingsProvider {

    private static final SettingsProvider INSTANCE = new SettingsProvider();

    private SettingsProvider() {
    }

    public static SettingsProvider getInstance() {
        return INSTANCE;
    }

    /** @return the connect and read timeout of HTTP requests in milliseconds */
    public int getTimeout() {
        return 10000;
    }
}
