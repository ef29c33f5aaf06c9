package at.asit.certificatestatus.configuration;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

/**
 * This class is an extension of the Properties class, which stores the key-value pairs sorted.
 *
 */
public class ConfigurationProperties extends Properties {
	/**
	 * serial version uid.
	 */
	private static final long serialVersionUID = 1087560368571662401L;
	
	/**
	 * Stores the key-value pair in sorted order in the Properties format.
	 * @param fos FileOutputStream of the file to write the Properties to
	 * @throws IOException when a write fails
	 */
	public void storeSorted(FileOutputStream fos) throws IOException {
		// Only String-valued entries are listed, including those from the defaults table; each key
		// appears once.
		Enumeration<String> keys = (Enumeration<String>) this.propertyNames();
		List<String> lines = new LinkedList<String>();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String val = getProperty(key);
			// Properties.store escapes the key and value as load reads them back, in ASCII; its
			// first line is a date comment.
			Properties entry = new Properties();
			entry.setProperty(key, val);
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			entry.store(line, null);
			String text = line.toString("ISO-8859-1");
			lines.add(text.substring(text.indexOf('\n') + 1));
		}
		// Sorting whole lines orders by key first, since every line starts with its key.
		Collections.sort(lines);
		ListIterator<String> it = lines.listIterator();
		while (it.hasNext()) {
			fos.write(it.next().getBytes());
		}
	}

}
