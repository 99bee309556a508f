/*
 * Struts download action that streams a file from the temp area to an admin and then deletes it
 * through AutoDeleteFileInputStream. The token's user must have role "Admin". The file parameter
 * is normalized; an absolute path is accepted only when some ancestor directory is named temp,
 * tmpdir or tmp, and a relative path is resolved under PTUtility's temp dir.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.util.AutoDeleteFileInputStream;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DownloadAction;

@Version("@(#) %full_filespec: MoveTempFileAction.java,3:java:W#1 %")
public class MoveTempFileAction extends DownloadAction {

    private static final Logger log = Logger.getLogger(MoveTempFileAction.class);

    @Override
    protected StreamInfo getStreamInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Non-admins get a ServletException before the path is looked at.
        if (!"Admin".equals(ApiUtils.activateUser(request.getParameter("token")).getRole()))
            throw new ServletException("Only admins can move temp files.");

        // Normalize the requested path.
        File parameterFile = new File(FilenameUtils.normalize(request.getParameter("file")));

        final File absFile;

        if (parameterFile.isAbsolute()) {
            if (!isInTempDir(parameterFile)) {
                log.warn("Not allowed to download non-temp file " + parameterFile + ".");
                // Only files below a temp folder may be downloaded.
                throw new ServletException("Only files in the temp folder can be downloaded.");
            }

            absFile = parameterFile;
        }
        else {
            // A relative name is taken below the configured temp dir.
            absFile = new File(PTUtility.getTempDir(), parameterFile.getPath());
        }

        // The file is deleted once its stream is closed.
        return new StreamInfo() {
            @Override
            public String getContentType() {
                return "application/octet-stream";
            }
            @Override
            public InputStream getInputStream() throws IOException {
                return new AutoDeleteFileInputStream(absFile, true);
            }
        };
    }

    /**
     * Walks up the parent directories and matches exact names only; the file's own name is not
     * checked. For /var/tmp/x/a.zip, x fails and tmp matches, so it returns true.
     */
    private boolean isInTempDir(File file) {
        File ancestor = file.getParentFile();

        while (ancestor != null) {
            String name = ancestor.getName();
            if ("temp".equals(name) || "tmpdir".equals(name) || "tmp".equals(name)) {
                return true;
            }
            ancestor = ancestor.getParentFile();
        }

        return false;
    }
}
