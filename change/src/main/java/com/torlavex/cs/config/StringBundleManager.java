/*
 * Builds the default StringBundle from the system directory and lazily caches named bundles loaded
 * from a separate directory, all using a locale taken from system data. create fails with
 * MissingResourceException when the default bundle's files are not found. Named bundles are built
 * on first request, then reused from a concurrent map.
 */
package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages a single default StringProvider and any number of named StringProviders.
 */
class StringBundleManager {
    public static final String SCCS_ID =
            "@(#) %full_filespec: StringBundleManager.java,2:java:W#1 %";
    /**
     * The default bundle is loaded from the system directory, not from bundleDirectory.
     */
    private static final String DEFAULT_BUNDLE = "resource_strings";


    private final boolean utf8;

    private final StringBundle defaultBundle;

    private final File bundleDirectory;

    private final Map<String, StringBundle> customProviders = new ConcurrentHashMap<String, StringBundle>();

    StringBundleManager(StringBundle defaultBundle, File bundleDirectory, boolean utf8) {
        this.defaultBundle = defaultBundle;
        this.bundleDirectory = bundleDirectory;
        this.utf8 = utf8;
    }

    static StringBundleManager create(File bundleDirectory, boolean utf8) {
        try {
            StringBundle defaultBundle = new StringBundle(new File(PTUtility.getSystemDir()), DEFAULT_BUNDLE, getLocale(), utf8);
            return new StringBundleManager(defaultBundle, bundleDirectory, utf8);
        } catch (FileNotFoundException e) {
            throw new MissingResourceException("missing system directory " + PTUtility.getSystemDir(), null, null);
        }
    }

    public StringBundle getDefaultBundle() {
        return defaultBundle;
    }

    /**
     * The get and the put are separate steps, so simultaneous first requests for one name may each
     * build a bundle, and the later put replaces the earlier. The locale is read when a bundle is
     * built, so a cached bundle keeps the locale it was created with.
     */
    public StringBundle getNamedBundle(String bundleName) {
        StringBundle bundle = customProviders.get(bundleName);
        if (bundle != null) {
            return bundle;
        }
        try {
            Locale locale = getLocale();
            bundle = new StringBundle(bundleDirectory, bundleName, locale, utf8);
            customProviders.put(bundleName, bundle);
            return bundle;
        } catch (FileNotFoundException e) {
            throw new MissingResourceException("missing messages directory: " + bundleDirectory, null, null);
        }
    }

    /**
     * The parts map to language, language plus country, or language, country and variant. For
     * example "de_DE" splits into two parts and gives Locale("de", "DE"), while four or more parts
     * fall back to Locale.US.
     */
    private static Locale getLocale(String[] ids) {
        Locale currentLocale = Locale.US;
		Locale locale;
		switch (ids.length) {
		case 1:
			locale = new Locale(ids[0]);
			break;
		case 2:
			locale = new Locale(ids[0], ids[1]);
			break;
		case 3:
			locale = new Locale(ids[0], ids[1], ids[2]);
			break;
		default:
			locale = Locale.US;
			break;
		}
        return locale;
    }

    private static Locale getLocale() {
        return getLocale(PTUtility.getSystemData().getLocale().split("_"));
    }
}
