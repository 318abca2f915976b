package seltato;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The entries of a JAR or ZIP archive, read into memory. */
public class JarArchive
{
	private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

	public JarArchive(byte[] data) throws IOException { read(new ByteArrayInputStream(data)); }

	public JarArchive(String fileName) throws IOException { read(new FileInputStream(fileName)); }

	private void read(InputStream in) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; null != (entry = zip.getNextEntry());)
				if (!entry.isDirectory()) entries.put(entry.getName(), zip.readAllBytes());
		}
	}

	/** @return the content of the entry, or null if it is missing */
	public byte[] getEntry(String name) { return entries.get(name); }

	public String[] getEntryNames() { return entries.keySet().toArray(new String[0]); }
}
