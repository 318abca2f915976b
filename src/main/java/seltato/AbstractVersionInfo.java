package seltato;

import java.io.InputStream;
import java.util.Properties;

/**
 * The version of this library, read from the resource <code>seltato/version.properties</code>.
 */
public abstract class AbstractVersionInfo {

    /** @return the version, or "unknown" if the resource cannot be read */
    public static String getVersion() {
        try (InputStream in = AbstractVersionInfo.class.getResourceAsStream("version.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty("version", "unknown");
        } catch (Exception ex) {
            return "unknown";
        }
    }
}
