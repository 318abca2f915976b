package seltato;

import java.util.Properties;

/**
 * The configuration read from the properties the caller loads: the logging keys <code>log.*</code> and the keys of
 * the card readers, soft certificates, connector, OID files, configuration archive and settings directory.
 */
public class LogConfig {

    private final Properties properties;

    /**
     * @param properties
     *            the loaded property file; every key is optional
     */
    public LogConfig(Properties properties) {
        this.properties = properties;
    }

    private String get(String key, String defaultValue) {
        String value = properties.getProperty(key);
        return null == value ? defaultValue : value.trim();
    }

    private boolean isSet(String key, boolean defaultValue) {
        String value = get(key, null);
        return null == value ? defaultValue : Boolean.parseBoolean(value);
    }

    private int getInt(String key, int defaultValue) {
        String value = get(key, null);
        return null == value ? defaultValue : Integer.parseInt(value);
    }

    /** @return <code>log.console</code>, default <code>true</code> */
    public boolean isEchoToConsole() {
        return isSet("log.console", true);
    }

    /** @return <code>log.level</code> if set, else <code>requested</code> */
    public int levelFor(int requested) {
        return getInt("log.level", requested);
    }

    /** @return <code>log.file</code>, default <code>false</code> */
    public boolean isFileLogging() {
        return isSet("log.file", false);
    }

    /** @return <code>log.file.name</code>, default "log.txt" */
    public String getFileName() {
        return get("log.file.name", "log.txt");
    }

    /** @return <code>log.file.directory</code>, or <code>null</code> for the folder handed to the Logger */
    public String getDirectory() {
        return get("log.file.directory", null);
    }

    /** @return <code>log.file.dailyRollover</code>, default <code>false</code> */
    public boolean isDailyRollover() {
        return isSet("log.file.dailyRollover", false);
    }

    /** @return <code>log.file.fullDateNames</code>, default <code>false</code> */
    public boolean isFullDateNames() {
        return isSet("log.file.fullDateNames", false);
    }

    /** @return <code>log.file.zipOnRollover</code>, default <code>false</code> */
    public boolean isZipOnRollover() {
        return isSet("log.file.zipOnRollover", false);
    }

    /** @return <code>log.logstash.url</code>, or <code>null</code> for no Logstash */
    public String getLogstashUrl() {
        return get("log.logstash.url", null);
    }

    /** @return the key naming the reader <code>i</code>: "reader.<i>i</i>" */
    public String getReaderPropertyName(int i) {
        return "reader." + i;
    }

    /** @return the PC/SC name of reader <code>i</code>, or <code>null</code> */
    public String getReaderName(int i) {
        return get(getReaderPropertyName(i), null);
    }

    /** @return <code>softcert.<i>i</i>.file</code>, the PKCS#12 file, or <code>null</code> */
    public String getSoftCertFile(int i) {
        return get("softcert." + i + ".file", null);
    }

    /** @return <code>softcert.<i>i</i>.pin</code>, or <code>null</code> */
    public String getSoftCertPin(int i) {
        return get("softcert." + i + ".pin", null);
    }

    /** @return <code>softcert.<i>i</i>.chain</code>, or <code>null</code> */
    public String getSoftCertChainFile(int i) {
        return get("softcert." + i + ".chain", null);
    }

    /** @return <code>connector.connectTimeout</code> in milliseconds, default 10000 */
    public int getConnectTimeout() {
        return getInt("connector.connectTimeout", 10000);
    }

    /** @return <code>connector.readTimeout</code> in milliseconds, default 60000 */
    public int getReadTimeout() {
        return getInt("connector.readTimeout", 60000);
    }

    /** @return <code>oid.file</code>, default "oids.properties" */
    public String getOidFile() {
        return get("oid.file", "oids.properties");
    }

    /** @return <code>oid.extraFile</code>, or <code>null</code> */
    public String getOidExtraFile() {
        return get("oid.extraFile", null);
    }

    /** @return <code>config.archive</code>, or <code>null</code> */
    public String getConfigArchiveName() {
        return get("config.archive", null);
    }

    /** @return <code>settings.directory</code>, or <code>null</code> */
    public String getSettingsDirectoryPath() {
        return get("settings.directory", null);
    }

    /** @return <code>settings.directoryName</code>, default ".seltato" */
    public String getSettingsDirectoryName() {
        return get("settings.directoryName", ".seltato");
    }
}
