/*
 * Checks whether the jar files in the web application's lib directory need patching and, if so,
 * starts a separate Java process that runs the patcher against the installation root. execIfNeeded
 * makes the check, and exec builds the command: the java launcher under the product home, a class
 * path of the classes directory, jarpatcher.jar and commons-io.jar, and the root directory as the
 * only argument.
 */
package com.torlavex.cs.process;

import com.ibm.cs.patch.JarPatcher;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

@Version("StartJarPatcherc: FirePostShutdownPatch.java,1:java:W#1 %")
public class ExecJarPatcher
{
    private static final Logger log = Logger.getLogger(ExecJarPatcher.class);

    public static void execIfNeeded()
    {
        final File libDir = new File(PTUtility.getWebInfDir(), "lib");

        if (JarPatcher.doJarsNeedToBePatched(libDir))
        {
            log.info("Starting patch program to the complete the installation of new jar files.");
            exec();
        }

    }

    private static void exec()
    {
        try
        {

            // The launcher path is resolved under the product home, so the child runs that runtime
            // rather than one found on the PATH.
            final File javaExe = new File(PTUtility.getCcmHome(), "jre/bin/java");

            final File root = new File(PTUtility.getRootDir());

            final File jarPatcherJar = new File(PTUtility.getWebInfDir(),
                    "lib/jarpatcher.jar");


            final File classesDir = new File(PTUtility.getWebInfDir(), "classes");

            final File commonsIoJar = new File(PTUtility.getWebInfDir(),
                    "lib/commons-io.jar");

            // The classpath separator: ";" on Windows and ":"
            // elsewhere.
            final String pathSeparator = System.getProperty("os.name").contains("Windows")
                    ? ";"
                    : ":";

            final String classPath = PTUtility.join(Arrays.asList(classesDir.getAbsolutePath(),
                    jarPatcherJar.getAbsolutePath(), commonsIoJar.getAbsolutePath()),
                    pathSeparator);

            // The process is started but not waited for, so this method returns while patching may
            // still be running, and the child's exit code and output are never read.
            new ProcessBuilder().command(javaExe.getAbsolutePath(), "-cp", classPath,
                    "com.ibm.cs.patch.JarPatcher", root.getAbsolutePath()).start();

        }
        catch (final IOException ex)
        {
            // A failure to start is only logged, so the caller carries on with the jars left
            // unpatched.
            log.error(
                    "Failed to start the process to complete the current patch. Some .jar files might not be patched with updated .master versions.",
                    ex);
        }
    }

}
