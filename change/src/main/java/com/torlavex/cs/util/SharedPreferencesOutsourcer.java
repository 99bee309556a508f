package com.torlavex.cs.util;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.wslet.PTDataListBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * 
 * Persists shared report preferences to an external JS file so that we can retrieve it properly.
 *
 * This is most useful when there are a lot of shared preferences for reports and tasks
 *
 */
public class SharedPreferencesOutsourcer {

    private static final Logger log = Logger.getLogger(SharedPreferencesOutsourcer.class);

    /**
     * Each build writes shared_reports_<millis>.js and a matching .js.gz. Only the current and
     * previous builds are kept.
     */
    private static final String SHARED_REPORTS_BASE_NAME = "shared_reports_";
    private static final String SHARED_REPORTS_TRAPEZE_DIR = "shared_preferences";
    /**
     * The URL path and the file directory name the same subfolder, so a file name built for one
     * works for the other.
     */
    private static final String SHARED_REPORTS_URL_PATH = PTUtility.getContextRoot() + "/trapeze/" + SHARED_REPORTS_TRAPEZE_DIR + "/";
    private static final String SHARED_REPORTS_DIR = PTUtility.getTrapezeDir() + SHARED_REPORTS_TRAPEZE_DIR + File.separator;
    private static final String JS_EXT = ".js";
    private static final String GZIP_EXT = ".gz";

    // the filenames to use so we can keep track and remove needless files
    private String currentSharedReportsFilename = null;
    private String previousSharedReportsFilename = null;

    /**
     * If this feature is enabled, make sure the shared_reports directory exists and is empty
     */
    public void initialize() {

        // if not enabled, return
        if (!isEnabled()) {
            return;
        }

        // Every file in the folder is cleared, so nothing from an earlier run is served. The
        // current and previous names are not reset here.
        File sharedReportsDir = new File(SHARED_REPORTS_DIR);

        // delete the existing files in the folder before creating the new one that we'll roll
        deleteFiles(sharedReportsDir);

        // check to make sure the directory exist, it possible it doesn't
        if (!sharedReportsDir.exists()) {
            if (!sharedReportsDir.mkdir()) {
                log.info("Failed to create shared reports directory '" + SHARED_REPORTS_DIR + "', " + "externalizing shared reports JSON file will not function.");
            }
        }

    }

    private void deleteFiles(File dir) {

        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        File[] fileList = dir.listFiles();
        for (File f : fileList != null ? fileList : new File[0]) {
            // Delete results are ignored, and a non-empty subdirectory cannot be deleted this way.
            f.delete();
        }
    }

    public boolean isEnabled() {
        return ServiceLocator.appSettings().getBoolean("externalize_shared_preferences_as_json_file", false);
    }

    /**
     * Get the URL to the External Shared Report JSON file. If it doesn't exist, create the file
     * 
     * @param requestToken - used when creating the new JSON file
     * @return - String - the URL to the file. Returns empty string on failure
     */
    public String getSharedReportsPreferencesJsonFilePath(String requestToken) {

        // When disabled this only logs. The result is "" unless files from an earlier build still
        // exist.
        if (!isEnabled()) {
            log.error("Creating external shared reports JSON file is not enabled,");
        }

        String sharedStoragePath = "";

        // Existing files are reused as they are. A rebuild happens only when the current .js or
        // .gz is gone, or none was built yet. It also needs a non-null token; without one the
        // result is "".
        if (filesExist()) {
            sharedStoragePath = SHARED_REPORTS_URL_PATH + currentSharedReportsFilename;
        } else if (requestToken != null) {
            // could be the first request for JSON file, so create it first
            createSharedReportsJsonFileFromSharedPreferences(requestToken);

            // check again to see if the file was created
            if (filesExist()) {
                sharedStoragePath = SHARED_REPORTS_URL_PATH + currentSharedReportsFilename;
            } else {
                log.error("Failed to create the external shared reports JSON file");
            }
        }

        return sharedStoragePath;
    }    

    /**
     * Create a JS File that contains all the shared reports.
     * It contains an array and each item represents a shared report
     * Support for task or CR
     * Need to also create zipped file version of the JS content
     *
     * @param requestToken
     */
    public void createSharedReportsJsonFileFromSharedPreferences(String requestToken) {

        if (!isEnabled()) {
            log.debug("Creating external shared reports JSON file is not enabled, will not create shared reports json file.");
            return;
        }

        log.info("Creating new shared report preferences JSON file...");

        UserInfo userinfo = null;
        try {
            // The token identifies the active user. Its user, role and database feed both data
            // list boxes.
            userinfo = (new CcmApi()).GetActiveUserInfo(requestToken);
        } catch (CcmApiException e) {
            log.error("createJsonFileFromSharedPreferences: Failed to get user information: " + e.getMessage());
            return;
        }

        // Build the data source for the Presentation Tier servlet
        Hashtable global_params = new Hashtable();
        global_params.put("token", requestToken);
        global_params.put("user", userinfo.getUser());
        global_params.put("role", userinfo.getRole());
        global_params.put("database", userinfo.getDatabase());
        global_params.put("PT_ERROR", new PTError());

        PTDataListBox crsSharedReportsDataListBox = new PTDataListBox();
        crsSharedReportsDataListBox.addLocalParam("CCM_ONLOAD_DATA", "CRREPORTSHARED");
        crsSharedReportsDataListBox.addLocalParam("CCM_SHARED_PROFILE", null);
        crsSharedReportsDataListBox.addLocalParam("OBJECT_BASED", null);
        crsSharedReportsDataListBox.addLocalParam("JAVASCRIPT_IDENTIFIER", "SHARED_CR_REPORTS");

        crsSharedReportsDataListBox.setGlobalParams(global_params);

        PTDataListBox tasksSharedReportsDataListBox = new PTDataListBox();
        tasksSharedReportsDataListBox.addLocalParam("CCM_ONLOAD_DATA", "TASKREPORTSHARED");
        tasksSharedReportsDataListBox.addLocalParam("CCM_SHARED_PROFILE", null);
        tasksSharedReportsDataListBox.addLocalParam("OBJECT_BASED", null);
        tasksSharedReportsDataListBox.addLocalParam("JAVASCRIPT_IDENTIFIER", "SHARED_TASK_REPORTS");

        tasksSharedReportsDataListBox.setGlobalParams(global_params);

        // The CR and task outputs are joined with a line separator. Each defines its own
        // JavaScript identifier, SHARED_CR_REPORTS and SHARED_TASK_REPORTS.
        String jsContent = crsSharedReportsDataListBox.doRun() + PTUtility.Line_Separator + tasksSharedReportsDataListBox.doRun();

        //  Build the filename for the external shared reports file from the current time
        String newFileName = SHARED_REPORTS_BASE_NAME + System.currentTimeMillis() + JS_EXT;
        String newGZipFileName = newFileName + GZIP_EXT;

        File sharedDir = new File(SHARED_REPORTS_DIR);
        if (!sharedDir.exists()) {
            sharedDir.mkdir();
        }

        PackageInstaller.WriteFile(SHARED_REPORTS_DIR + newFileName, jsContent);
        // The gzip result is ignored. If the .gz is missing, filesExist() is false, so the next
        // request with a token rebuilds both files.
        gzipStringIntoFile(new File(SHARED_REPORTS_DIR + newGZipFileName), jsContent);

        // The name becomes current only after both files are written.
        rollFiles(newFileName);

        log.info("Finished creating new shared reports file: " + newFileName);
    }

    /**
     * Used to gzip the js content into a gz file so we can serve up the file instead of dynamic content
     * 
     * @param gzipFile - the File that shall be created
     * @param jsString - the JS string that shall be gzipped
     */
    private static boolean gzipStringIntoFile(File gzipFile, String jsString) {

        byte[] content = null;
        try {
            content = jsString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("gzipStringIntoFile: Unsupported encoding: ", e);
            return false;
        }

        FileOutputStream fos = null;
        GZIPOutputStream zos = null;

        try {
            fos = new FileOutputStream(gzipFile);
            // The buffer size matches the content length.
            zos = new GZIPOutputStream(fos, content.length);
            zos.write(content);
            // finish() writes the gzip trailer; without it the file is not a complete gzip stream.
            zos.finish();
            return true; // success
        } catch (IOException e) {
            log.error("Failed to create the gzip file " + gzipFile.getPath(), e);
            return false;
        } finally {
            // Closing the gzip stream also closes the file stream under it.
            IoUtils.closeQuietly(zos);
            if (zos == null) {
                IoUtils.closeQuietly(fos);
            }
        }
    }

    /**
     *
     * Rolls the last two files for caching purposes.
     * When we create a new shared report file, we will never delete the current file. However, we need to clean up the older
     * files so that we don't pollute the file system
     */
    private void rollFiles(String newFileName) {

        // After builds A, B and C, C is current and B is previous. A's .js and .gz are deleted, so
        // a client still holding B's URL can fetch it.
        String oldPreviousFilename = previousSharedReportsFilename;

        // shift the files down one
        previousSharedReportsFilename = currentSharedReportsFilename;
        currentSharedReportsFilename = newFileName;

        // delete the old (> 1) files so we don't pollute the shared preferences directory too much 

        // check to see if there is still an older file to delete
        if (oldPreviousFilename != null) {
            File oldJsFile = new File(SHARED_REPORTS_DIR + oldPreviousFilename);
            IoUtils.deleteFile(oldJsFile);

            // ".gz" here must stay equal to GZIP_EXT, or old gzip files are never removed.
            File oldGzipFile = new File(SHARED_REPORTS_DIR + oldPreviousFilename + ".gz");
            IoUtils.deleteFile(oldGzipFile);
        }
    }

    /**
     * Simple check to see if files still exist
     * @return
     */
    public boolean filesExist() {

        boolean doFilesExist = false;

        // Both the .js and its .gz must exist for the pair to count.
        if ((currentSharedReportsFilename != null) && (new File(SHARED_REPORTS_DIR + currentSharedReportsFilename)).exists() && (new File(SHARED_REPORTS_DIR + currentSharedReportsFilename + ".gz")).exists()) {
            doFilesExist = true;
        }
        return doFilesExist;
    }

}
