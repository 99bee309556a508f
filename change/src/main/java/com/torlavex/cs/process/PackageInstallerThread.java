package com.torlavex.cs.process;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;

/**
 * Runs one install or uninstall of a process package on its own thread. Read the result with
 * getInstallMessage once the thread has finished.
 */
public class PackageInstallerThread extends Thread
{
    private String PackageName;
    private String BackupName;
    private String Token;
    private String RoleList;
    private String ResponseBuffer;
    private boolean isInstall = true;
    private boolean isReportPackage = false;
    private boolean enableAudit = true;

    /**
     * PackageInstaller Thread Constructor for Install Process Package
     *
     * @param installPackage
     *            - Full Path of Package file.
     * @param callerToken
     *            - Token of Logged in User.
     */
    public PackageInstallerThread (String installPackage,
                                   String callerToken)
    {
        this.isInstall = true;
        this.PackageName = installPackage;
        this.BackupName = null;
        this.Token = callerToken;
        this.RoleList = null;
        // Starts empty so getInstallMessage does not return null, even when run fails or skips the
        // work.
        this.ResponseBuffer = "";
        this.isReportPackage = false;

        setName("Package Installer");
    }

    /**
     * PackageInstaller Thread Constructor for Uninstall Process Package
     *
     * @param uninstallPackage
     *            - Full Path of Package file.
     * @param backupName
     *            - Unique BackupName of Package
     * @param roleList
     *            - List of Roles Backed up in Previous Installation
     * @param callerToken
     *            - Token of Logged in User.
     */
    public PackageInstallerThread (String uninstallPackage,
                                   String backupName, String roleList,
                                   String callerToken, boolean isReportPackage)
    {
        this.isInstall = false;
        this.PackageName = uninstallPackage;
        this.BackupName = backupName;
        this.Token = callerToken;
        this.RoleList = roleList;
        this.ResponseBuffer = "";
        this.isReportPackage = isReportPackage;

        // An empty backup name or role list is looked up from the package itself. A null lookup
        // entry leaves that value empty.
        if (this.BackupName.length() == 0 || 
            this.RoleList.length() == 0) {
            String[] backupAndRoleNames =
                PackageInstaller.getBackupNameAndRoleList(uninstallPackage);
            if (this.BackupName.length() == 0) {
                if (backupAndRoleNames[0] != null)
                    this.BackupName = backupAndRoleNames[0];
            }
            if (this.RoleList.length() == 0) {
                if (backupAndRoleNames[1] != null)
                    this.RoleList = backupAndRoleNames[1];
            }
        }
        
        setName("Package Installer");
    }

    public void run ()
    {
        try {
            CcmApi ccmApi = new CcmApi();
            UserInfo userInfo = ccmApi.GetActiveUserInfo(this.Token);
            // The user is resolved from the token inside the thread, before either branch runs.
            if (this.isInstall == true) {
                this.ResponseBuffer =
                    PackageInstaller.InstallPackage(this.PackageName, userInfo,
                                                    this.enableAudit);
            } else {
                // An empty backup name here means no earlier installation was found. Nothing is
                // uninstalled, and the response stays empty.
                if (this.BackupName.length() == 0) {
                    PackageInstaller.setErrorLog("Package does not appear to be installed.");
                } else {
                    if (this.isReportPackage == true) {
                        this.ResponseBuffer =
                            PackageInstaller.UninstallReportPackage(this.PackageName,
                                                                    this.BackupName,
                                                                    this.RoleList,
                                                                    userInfo);
                    } else {
                        this.ResponseBuffer =
                            PackageInstaller.UninstallPackage(this.PackageName,
                                                              this.BackupName,
                                                              this.RoleList,
                                                              userInfo,
                                                              this.enableAudit);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure is logged with its details and reported in the response.
            PackageInstaller.PrintError("Failed to Run ChangeRequest Process Install/Uninstall Thread: " + e);
            this.ResponseBuffer = "Failed to Run ChangeRequest Process Install/Uninstall Thread: " + e;
        }
    }

    /**
     * Get Response Buffer
     *
     * @return Message from the Package Installation
     */
    public String getInstallMessage ()
    {
        // Stays empty until run finishes a branch that assigns it.
        return this.ResponseBuffer;
    }

    /**
     * Enables creating an audit trail for the install behavior
     * 
     * @param isEnabled True to enable auditing (default)
     */
    public void setEnableAudit (boolean isEnabled) {
        // Call before start(), because run reads the flag only when the thread runs. The
        // report-package uninstall does not pass this flag on.
        this.enableAudit = isEnabled;
    }

} // End Of Installer CLASS
