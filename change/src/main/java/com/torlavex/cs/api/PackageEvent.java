package com.torlavex.cs.api;

/**
 * A package being installed or uninstalled; its install.js or uninstall.js gets this event. The
 * three names are builders, so the script may change them and the installer reads the result.
 */
public class PackageEvent extends TriggerEvent
{
    private final StringBuilder packageName;
    private final StringBuilder packagePath;
    private final StringBuilder packageCopyPath;

    public PackageEvent(User user, User adminUser, StringBuilder packageName, StringBuilder packagePath,
                        StringBuilder packageCopyPath)
    {
        super("package", user, adminUser);
        this.packageName = packageName;
        this.packagePath = packagePath;
        this.packageCopyPath = packageCopyPath;
    }

    public StringBuilder getPackageName()
    {
        return packageName;
    }

    /** The package's path below the original package base. */
    public StringBuilder getPackagePath()
    {
        return packagePath;
    }

    /** The package's path below the base of the installed copies. */
    public StringBuilder getPackageCopyPath()
    {
        return packageCopyPath;
    }
}
