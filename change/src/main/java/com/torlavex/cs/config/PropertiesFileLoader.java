/*
 * The constructor rejects any path that is not a directory by throwing FileNotFoundException;
 * after that, a missing resource is reported as null rather than as an exception. Both lookups
 * resolve names against the same root, and getResource delegates its reads to getResourceAsStream,
 * so the optional UTF-8 translation behaves the same on either path.
 */
package com.torlavex.cs.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.apache.log4j.Logger;

/**
 * Resolves resources as files under a fixed directory instead of the class path. Only
 * getResourceAsStream and getResource, which reads through it, are overridden.
 */
public class PropertiesFileLoader extends ClassLoader
{
    static final Logger log = Logger.getLogger(PropertiesFileLoader.class);
    
    private File rootDir;
    private boolean readResourceAsUtf8;
    
    public PropertiesFileLoader(File dir, boolean readResourceAsUtf8)
        throws FileNotFoundException
    {
        if (!dir.isDirectory()) {
            throw new FileNotFoundException("Invalid directory: " + dir);
        }
        this.rootDir = dir;
        this.readResourceAsUtf8 = readResourceAsUtf8;
    }

    public InputStream getResourceAsStream(String resname)
    {
        log.debug("Invoked UTF-8 class loader, resname=" + resname);
        // A missing file is swallowed, which leaves is null so the caller gets null.
        InputStream is = null;
        try {
            is = new FileInputStream(new File(rootDir, resname));
        } catch (FileNotFoundException e) {
        }
        
        if (is == null)
        {
            log.debug("Underlying class loader did not find resource " + resname);
        }
        else
        {
            log.debug("Underlying class loader found resource " + resname);
            // With the flag set, the stream is wrapped; if wrapping fails with
            // UnsupportedEncodingException, the method returns null rather than the unwrapped
            // stream.
            if (this.readResourceAsUtf8)
            {
                try {
                    is = new Utf8TranslationInputStream(is);
                    return is;
                } catch (UnsupportedEncodingException e) {
                    log.info("Unable to load the UTF-8 resource file: " + e.getMessage());
                    return null;
                }
            }
        }
        return is;
    }

    /**
     * ResourceBundle opens properties through getResource on Java 9 and later; the URL reads
     * through getResourceAsStream, so the UTF-8 translation still applies.
     */
    public URL getResource(final String resname)
    {
        final File file = new File(rootDir, resname);
        // Only regular files yield a URL; directories and missing names give null.
        if (!file.isFile()) {
            return null;
        }
        try {
            // A custom handler is passed so that opening the URL goes through this loader instead
            // of the default file handler.
            return new URL(null, file.toURI().toString(), new URLStreamHandler() {
                protected URLConnection openConnection(URL url) {
                    return new URLConnection(url) {
                        // Nothing to set up, because the stream is only opened in getInputStream.
                        public void connect() {
                        }

                        public InputStream getInputStream() throws IOException {
                            InputStream is = getResourceAsStream(resname);
                            // A file removed between getResource and opening the stream is
                            // reported as FileNotFoundException.
                            if (is == null) {
                                throw new FileNotFoundException(resname);
                            }
                            return is;
                        }
                    };
                }
            });
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
