package at.asit.certificatestatus.configuration;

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
	 */
	public void storeSorted(FileOutputStream fos) {
		// Only String-valued entries are listed, including those from the defaults table; each key
		// appears once.
		Enumeration<String> keys = (Enumeration<String>) this.propertyNames();
		List<String> lines = new LinkedList<String>();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String val = getProperty(key);
			lines.add(key + " = " + val + "\r\n");
		}
		// Sorting whole lines orders by key first, since every line starts with its key.
		Collections.sort(lines);
		ListIterator<String> it = lines.listIterator();
		while (it.hasNext()) {
			try {
				// Uses the platform default charset and no escaping; a failed write is printed and
				// the remaining lines are still attempted.
				fos.write(it.next().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
