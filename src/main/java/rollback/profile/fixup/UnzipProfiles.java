/*
 * Decompresses the newest gzipped p2 profile in an Eclipse install's bootProfile registry
 * directory, whose path comes from the first argument, and then deletes the gzipped profiles in
 * that directory. The newest profile is the one whose name, minus its ".profile.gz" suffix, parses
 * to the largest number. It is written beside the original without the ".gz" suffix, and deletion
 * happens only after that write succeeds. Progress and errors go to the given PrintWriter as text.
 */
package rollback.profile.fixup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.zip.GZIPInputStream;

public class UnzipProfiles {
    static String SIMPLE_CONFIGURATOR = "org.eclipse.equinox.simpleconfigurator"; //$NON-NLS-1$
    static String BUNDLES_INFO = "bundles.info"; //$NON-NLS-1$
    static String CONFIG_INI = "config.ini"; //$NON-NLS-1$
    static String PROFILE_GZ_EXT = ".profile.gz"; //$NON-NLS-1$
    static String GZ_EXT = ".gz"; //$NON-NLS-1$
    static String PROFILE_PATH = "p2/org.eclipse.equinox.p2.engine/profileRegistry/bootProfile.profile"; //$NON-NLS-1$

    public static void main(String[] args) {
        // The writer is not auto-flushing, so the explicit flush after run is what makes its
        // messages appear on standard output.
        PrintWriter writer = new PrintWriter(System.out);
        new UnzipProfiles().run(args, writer);
        writer.flush();
    }

    public void run(String[] args, PrintWriter writer) {
        // At least one argument is required, since an empty array makes this index throw
        // ArrayIndexOutOfBoundsException.
        File installLocation = new File(args[0]);

        File profilePath = new File(installLocation, PROFILE_PATH);

        if (profilePath.exists() && profilePath.isDirectory())
            unpackAndDeleteProfiles(profilePath, writer);
        else
            writer.write(new StringBuilder().append("Error removing gzipped profiles: Cannot find ").append(profilePath.getAbsolutePath()).append("\n").toString());
    }

    private void unpackAndDeleteProfiles(File profilePath, PrintWriter writer) {
        if (profilePath == null || !profilePath.exists())
            return;

        File[] p2Profiles = profilePath.listFiles();
        File latestP2Profile = null;
        for (int i = 0; i < p2Profiles.length; i++)
            if (p2Profiles[i].isFile() && p2Profiles[i].getName().endsWith(PROFILE_GZ_EXT)) {
                if (latestP2Profile == null)
                    latestP2Profile = p2Profiles[i];
                else {
                    try {
                        // For example, "1234.profile.gz" yields 1234. A name that is not a number
                        // aborts the whole run, so nothing is unpacked or deleted. The first
                        // candidate is only parsed once a second one appears.
                        long profileId = Long.parseLong(latestP2Profile.getName().substring(0, latestP2Profile.getName().length() - PROFILE_GZ_EXT.length()));
                        long profileIdCurrent = Long.parseLong(p2Profiles[i].getName().substring(0, p2Profiles[i].getName().length() - PROFILE_GZ_EXT.length()));
                        // Strict comparison keeps the earlier file when two names parse to the
                        // same number.
                        if (profileId < profileIdCurrent) {
                            latestP2Profile = p2Profiles[i];
                        }
                    } catch (Exception e) {
                        writer.write(new StringBuilder().append("Error when parsing profile name: ").append(e).toString());
                        return;
                    }
                }
            }

        if (latestP2Profile == null) {
            writer.write("No gzipped p2 profiles found.");
            return;
        }

        // Returning here leaves every gzipped profile in place if decompression failed.
        if (!unpackGZProfile(latestP2Profile, writer))
            return;

        // The profile just unpacked is deleted too. Its uncompressed copy ends in ".profile", so
        // it survives this filter.
        for (int i = 0; i < p2Profiles.length; i++)
            if (p2Profiles[i].isFile() && p2Profiles[i].getName().endsWith(PROFILE_GZ_EXT))
                if (!p2Profiles[i].delete())
                    writer.write(new StringBuilder().append("Unable to delete ").append(p2Profiles[i].getAbsolutePath()).append("\n").toString());

    }

    private boolean unpackGZProfile(File p2Profile, PrintWriter writer) {
        try {
            GZIPInputStream gzipInputStream = new GZIPInputStream(new FileInputStream(p2Profile));
            // Removing ".gz" turns "1234.profile.gz" into "1234.profile" in the same directory.
            File outFile = new File(p2Profile.getParent(), p2Profile.getName().substring(0, p2Profile.getName().length() - GZ_EXT.length()));
            OutputStream out = new FileOutputStream(outFile);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the 1024-byte copy loop.
            while ((len = gzipInputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            gzipInputStream.close();
            out.close();
            return true;
        } catch (Exception e) {
            writer.write(new StringBuilder().append("Error unpacking ").append(p2Profile.getAbsolutePath()).append(" due to error ").append(e).append("\n").toString());
            return false;
        }
    }
}
