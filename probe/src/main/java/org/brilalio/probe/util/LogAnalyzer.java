/*
 * Scans a log file and prints two reports on standard output. The first counts distinct checked
 * classes per slash-separated package prefix, in ascending count order. The second shows the last
 * checking line seen for each thread, in order of line text. sample and lastThreadMessage fill the
 * static maps line by line, and packageDistribution reads them once the file is done.
 */
package org.brilalio.probe.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Scanner;
import java.util.Set;

public class LogAnalyzer {

	/**
	 * Keys are package prefixes plus "(all)", and each value is a count of distinct classes.
	 */
	private static final Map<String, Integer> result = new HashMap<String, Integer>();
	/**
	 * Classes already counted, so a class named on several lines is counted once.
	 */
	private static final Set<String> known = new HashSet<String>();
	/**
	 * Maps a thread name to its latest matching line; a later line overwrites an earlier one.
	 */
	private static final Map<String, String> lastThreadMessage = new HashMap<String, String>();
	
	public static void packageDistribution(String file) {
		// Seeds the total so that sample can add to it without a null check.
		result.put("(all)", 0);
		try{
			Scanner s = new Scanner(new File(file)).useDelimiter("\n");
			while(s.hasNext()) {
				String line = s.next();
				sample(line);
				lastThreadMessage(line);
			}
			s.close();
			List<Entry<String, Integer>> keys = new ArrayList<Entry<String,Integer>>();
			keys.addAll(result.entrySet());
			Collections.sort(keys, new Comparator<Entry<String,Integer>>() {

				public int compare(Entry<String, Integer> o1,
						Entry<String, Integer> o2) {
					return o1.getValue().compareTo(o2.getValue());
				}
			});
			System.out.println("Number of classes per package");
			for (Entry<String, Integer> k : keys) {
				System.out.println(k);
			}
			System.out.println("\nLast Message of each thread");
			List<Entry<String, String>> names = new ArrayList<Entry<String,String>>();
			names.addAll(lastThreadMessage.entrySet());
			Collections.sort(names, new Comparator<Entry<String,String>>() {
				public int compare(Entry<String, String> o1,
						Entry<String, String> o2) {
							return o1.getValue().compareTo(o2.getValue());
				}
				
			});			
			for (Entry<String, String> k : names) {
				System.out.println(k.getValue());
			}
		}
		catch(FileNotFoundException e) {e.printStackTrace();}
	}

	private static void lastThreadMessage(String line) {
		if (!line.contains("checking instrumentability for")) return;
		String[] data = line.split(" \\| ");
		if (data.length < 2) return;
		// Expects " FINE " in the first field and takes the text after it, so "x FINE main | ..."
		// gives "main".
		String threadName = data[0].split(" FINE ")[1];
		lastThreadMessage.put(threadName, line);
	}

	private static void sample(String line) {
		if (line.contains("checking instrumentability for")) {
			int markerIndex = line.indexOf("checking instrumentability for");
			// The offset is 33: the marker's 30 characters plus the " - " that follows it.
			String clazz = line.substring(markerIndex + 33); // skip the marker and the three characters following it
			if (known.contains(clazz))
				// no duplicate 
				return;
			known.add(clazz);
			int slash = 0;
			// Counts each prefix that ends before a slash. For "a/b/C" slashes are found at 1 and
			// 3, adding one to "a" and to "a/b". Starting the search at slash + 1 skips a slash at
			// index 0.
			while ((slash = clazz.indexOf('/', slash + 1)) != -1) {
				String pkg = clazz.substring(0, slash);
				Integer v = result.get(pkg);
				if (v == null)
					v = 0;
				result.put(pkg, v + 1);
			}
			result.put("(all)", result.get("(all)") + 1);
		}
	}
}
