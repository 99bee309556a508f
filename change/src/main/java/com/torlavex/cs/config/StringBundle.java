package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringProvider;
import com.torlavex.cs.util.date.AmPm;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * The StringBundle class provides access to localized strings contained in a
 * Java ResourceBundle.
 *
 * <p>Strings are identified by a key value that is typically a descriptive
 * name. Localized versions of the string are contained in files with a
 * ".properties" extension. These files typically have the same base name,
 * but contain an underscore and the locale code (resource_strings_de_DE,
 * resource_strings_fr_FR, etc.)</p>
 *
 * <p>A string may contain one or more substitution parameters in the form
 * "{n}", where "n" is an integer starting at zero, which are filled in with
 * the parameters passed to {@link #getResourceString(String, Object[])}.
 * The keys "am" and "pm" return the localized am/pm markers.</p>
 */
public class StringBundle implements StringProvider {
	/**
	 * This field holds the SCCS identifier; Do not alter.
	 */
	public static final String SCCS_ID =
		"@(#) %full_filespec: StringBundle.java,7:java:W#1 %";
    private static final Logger log = Logger.getLogger(StringBundle.class);

    /**
     * Created lazily. Volatile so that a reset by reloadAll is seen by other threads.
     */
    private static volatile StringBundleManager manager;

    /** The resource bundle that holds all string resources. */
    private final ResourceBundle bundle;
	private final String bundleName;
	private AmPm amPm;

    /**
     * Create a StringBundle from a resource bundle.
	 * @param directory  the directory where the resource bundle may be found
	 * @param bundleName  the name of the resource bundle
	 * @param locale the locale for the bundle, determining which properties file to use.
	 * @param utf8 {@code true} if the resource bundle is in UTF-8
	 * @throws FileNotFoundException if the appropriate properties file can't
	 * be found in the directory with the given bundle name.
     */
    StringBundle(File directory, String bundleName, Locale locale, boolean utf8) throws FileNotFoundException {
		this(bundleName,
			ResourceBundle.getBundle(bundleName,
					locale,
					new PropertiesFileLoader(directory, utf8)));
    }

    /**
     * Each bundle gets its own AmPm for the "am" and "pm" keys.
     */
    public StringBundle(String bundlePath, ResourceBundle bundle) {
		this.bundleName = bundlePath;
		this.bundle = bundle;
		amPm = new AmPm();
	}

    public ResourceBundle getBundle() {
        return bundle;
    }

    private static StringBundleManager getManager() {
        StringBundleManager m = manager;
        if (m != null) {
            return m;
        }
        StringBundleManager newManager = StringBundleManager.create(new File(PTUtility.getMessagesDir()), true);
        manager = newManager;
        return newManager;
    }

	public static StringBundle forName(String bundleName) {
		return getManager().getNamedBundle(bundleName);
    }

    public static StringBundle getDefault() {
        return getManager().getDefaultBundle();
    }

    /**
     * Drops the manager together with its cached named bundles. Files are reread only on the next
     * forName or getDefault call.
     */
    public static void reloadAll() {
        manager = null;
    }

    @Override
    public String getResourceString(String key) {
		// These keys are checked before the bundle, so "am" and "pm" in a properties file are
		// never used.
		if ("am".equals(key)) {
			return amPm.getAm();
		}
		if ("pm".equals(key)) {
			return amPm.getPm();
		}
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			log.error("SERIOUS: Missing resource string '" + key + "' in " + bundleName);
			return key;
		}
	}

    @Override
    public String getResourceString(String key, Object param1, Object param2) {
        return getResourceString(key, new Object[]{param1, param2});
    }

    @Override
    public String getResourceString(String key, Object param1) {
        return getResourceString(key, new Object[]{param1});
    }

    @Override
    public String getResourceString(String key, Object[] params) {
        String string = getResourceString(key);
        if (string == null) {
            throw new MissingResourceException("resource string not found", this.bundleName, key);
        }
        // MessageFormat rules apply: "Found {0} of {1}" with (3, 5) gives "Found 3 of 5". A
        // literal apostrophe must be written as two.
        return new MessageFormat(string).format(params);
    }

    /**
     * Prints the sorted values starting with "CRCH" from all the given files. The first invalid
     * path ends the run with nothing printed.
     */
    public static void main(String[] args) {
        if(args.length == 0) {
            System.out.println("Usage: StringBundle propertiesFile1 ...");
            return;
        }
        List<String> filtered = new ArrayList<String>();
        StringBundle bundle;
        try {
            for(String path : args) {
                File source = new File(path);
                String bundleName;
                File dir;
                if( !path.endsWith(".properties") || !source.exists() || source.isDirectory()) {
                    System.out.println("Invalid properties file: " + path);
                    return;
                }
                // Takes the text before the first dot: "resource_strings_de_DE.properties" gives
                // "resource_strings_de_DE".
                bundleName = source.getName().split("\\.")[0];
                dir = source.getParentFile();
                System.out.println("file = " + path);
                System.out.println("bundleName = " + bundleName);
                System.out.println("dir = " + dir + "\n");

                bundle = new StringBundle(dir, bundleName, Locale.US, true);
                ResourceBundle resourceBundle = bundle.getBundle();
                for(String bundleKey : resourceBundle.keySet()) {
                    String bundleValue = resourceBundle.getString(bundleKey);
                    if(bundleValue.startsWith("CRCH")) {
                        filtered.add(bundleValue);
                    }

                }
            }
            Collections.sort(filtered);
            for(String str : filtered) {
                System.out.println(str);
            }
            System.out.println("\n" + filtered.size() + " messages total");
        } catch (Exception e) {
            System.out.println("Error extracting messages: " + e);
        }
    }
}
