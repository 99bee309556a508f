/*
 * Exports change requests from a remote server so they can be migrated locally. The constructor
 * connects to the remote URL and fails at once if the server is missing, below release level 150,
 * or unreachable. Each operation first gets an admin task token for that URL, refusing users whose
 * role is not Admin, and then calls the remote service. exportCrs has the remote side produce
 * export files and downloads each non-temporary one over HTTP into a new local temp directory,
 * which it returns. On an I/O failure it deletes that directory and throws.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.ServerTooOldException;
import com.torlavex.cs.internal.services.RemoteServerService;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

@Version("@(#) %full_filespec: RemoteExporter.java,12:java:W#1 %")
class RemoteExporter implements Exporter {

    private final URI remoteUrl;
    final RemoteServerService remote;

    public RemoteExporter(URI remoteUrl) {
        this.remoteUrl = remoteUrl;
        this.remote = ServiceLocator.remoteServerFactory().connectTo(remoteUrl.toString());
        // Runs after connecting and throws on failure, so no exporter is built for an incompatible
        // or unreachable server.
        ensureCompatibility(ServiceLocator.remoteServers().getRemoteServer(remoteUrl.toString()));
    }

    static void ensureCompatibility(RemoteServer server) {
        // A server the registry does not know (null) gets the same "too old" error as a low
        // release level.
        if (server == null || server.getReleaseLevel() < 150) {
            throw new ServerTooOldException(PTUtility.getStringProvider().getResourceString("remoteServerLessThan51-02"));
        }
        if (!server.isAvailable()) {
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("failedToContactRemoteServerX", server.getName()));
        }

    }

    @Override
    @SuppressWarnings("unchecked")
    public File exportCrs(UserInfo info, String remoteDb, List<Integer> cvids, String packageName, String centralDbid) {
        String remoteToken = adminTaskToken(info);
        List<File> files = remote.exportCrs(remoteToken, remoteDb, cvids, packageName, centralDbid);
        // A random name gives each export its own directory under the temp dir.
        File tmpdir = new File(PTUtility.getTempDir(), DbUtils.GetRandomFileName("cr_migrate_"));
        tmpdir.mkdirs();
        try {
            for (File file : files) {
                String remotePath = file.getPath();
                // Temporary files are not transferred.
                if (remotePath.endsWith("tmp") || remotePath.endsWith("temp")) {
                    continue;
                }
                // Both values are URL-encoded so that slashes, spaces or '&' in the remote path
                // cannot break the query string.
                String script = "/move_temp_file.do?token=" + URLEncoder.encode(remoteToken, "UTF-8")
                                + "&file=" + URLEncoder.encode(remotePath, "UTF-8");
                URL url = PTUtility.joinUrl(this.remoteUrl, script).toURL();
                // Only the last path component is kept, so "/x/y/cr1.xml" becomes tmpdir/cr1.xml,
                // and remote files with the same base name overwrite each other.
                String localFilename = FilenameUtils.getName(remotePath);
                File localFile = new File(tmpdir, localFilename);
                FileUtils.copyURLToFile(url, localFile);
            }
        } catch (IOException e) {
            // Removes partial downloads before the failure is reported.
            FileUtils.deleteQuietly(tmpdir);
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("migratePackageTransferFailedDueToX", e.getMessage()), e);
        }
        return tmpdir;
    }

    @Override
    public List<Integer> getExportCandidates(UserInfo info, String remoteDb) {
        String remoteToken = adminTaskToken(info);
        return remote.getExportCandidates(remoteToken, remoteDb);
    }

    @Override
    public void finishExport(UserInfo info, String remoteDb) {
        String remoteToken = adminTaskToken(info);
        remote.finishExport(remoteToken, remoteDb);
    }

    private String adminTaskToken(UserInfo info) {
        // The constant is the receiver, so a null role is rejected too, and the match is
        // case-sensitive.
        if (! "Admin".equals(info.getRole())) {
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("onlyAdminsCanMigrate"));
        }
        return ServiceLocator.taskTokens().getAdminTaskToken(this.remoteUrl.toString());
    }
}
