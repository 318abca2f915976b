package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** The names of OIDs, loaded from OID=name files of an archive. */
public class OidRegistry
{
	private static final Map<String, String> names = new ConcurrentHashMap<String, String>();

	/** @param oidExtraFile a second file, or null
	 * @throws CardException if the archive is null, a file is missing or not readable */
	public OidRegistry(JarArchive archive, String oidFile, String oidExtraFile) throws CardException {
		if (null == archive) throw new CardException("No archive for the OID file " + oidFile);
		load(archive, oidFile);
		if (null != oidExtraFile) load(archive, oidExtraFile);
	}

	private static void load(JarArchive archive, String name) throws CardException {
		byte[] data = archive.getEntry(name);
		if (null == data) throw new CardException("OID file " + name + " not found in the archive");
		Properties p = new Properties();
		try { p.load(new ByteArrayInputStream(data)); }
		catch (IOException | IllegalArgumentException ex) {
			throw new CardException("Bad format of the OID file " + name + ": " + ex.getMessage()); }
		for (String oid : p.stringPropertyNames()) names.put(oid, p.getProperty(oid));
	}
}
