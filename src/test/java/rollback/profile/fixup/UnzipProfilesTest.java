/*
 * Tests UnzipProfiles in a temporary directory tree, where helpers create the profile directory
 * and write gzip-compressed profile files. The tool is run either through main or through run with
 * a captured PrintWriter. One test checks that only the highest-numbered profile is unpacked and
 * every .gz is removed; the other walks one directory through successive error states, so its
 * steps depend on order.
 */
package rollback.profile.fixup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnzipProfilesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The profile directory is created only on request, so a test can first run against a root
     * that lacks it.
     */
    private File registry() {
        File profilePath = new File(temp.getRoot(), UnzipProfiles.PROFILE_PATH);
        profilePath.mkdirs();
        return profilePath;
    }

    private void gzip(File profilePath, String name, String content) throws Exception {
        // The close call writes the gzip trailer; without it the file would be truncated and
        // unreadable.
        OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(profilePath, name)));
        out.write(content.getBytes("UTF-8"));
        out.close();
    }

    private String run() {
        StringWriter out = new StringWriter();
        // The report goes into a string rather than standard output, so its messages can be
        // compared.
        new UnzipProfiles().run(new String[] {temp.getRoot().getPath()}, new PrintWriter(out));
        return out.toString();
    }

    @Test
    public void unpacksNewestProfileAndDeletesGzipped() throws Exception {
        File profilePath = registry();
        gzip(profilePath, "9.profile.gz", "nine");
        // Names compare as numbers: 120 beats 30 and 9, whereas as strings "9" would sort highest.
        gzip(profilePath, "120.profile.gz", "newest");
        gzip(profilePath, "30.profile.gz", "thirty");

        UnzipProfiles.main(new String[] {temp.getRoot().getPath()});

        assertEquals("newest", new String(Files.readAllBytes(new File(profilePath, "120.profile").toPath()), "UTF-8"));
        assertFalse(new File(profilePath, "9.profile").exists());
        assertFalse(new File(profilePath, "30.profile").exists());
        // Only 120.profile remains, so all three .gz files were deleted.
        assertEquals(1, profilePath.list().length);
    }

    @Test
    public void reportsErrors() throws Exception {
        // This run happens before registry(), so the profile directory does not yet exist.
        assertTrue(run().startsWith("Error removing gzipped profiles: Cannot find "));

        File profilePath = registry();
        assertEquals("No gzipped p2 profiles found.", run());

        gzip(profilePath, "1.profile.gz", "one");
        gzip(profilePath, "latest.profile.gz", "latest");
        assertTrue(run().startsWith("Error when parsing profile name: "));
        // Two files remain, so the name error left both .gz files in place and unpacked nothing.
        assertEquals(2, profilePath.list().length);

        new File(profilePath, "latest.profile.gz").delete();
        // The name is valid but the content is not gzip, and the .gz must survive the failed
        // unpack.
        Files.write(new File(profilePath, "1.profile.gz").toPath(), "not gzip".getBytes("UTF-8"));
        assertTrue(run().startsWith("Error unpacking "));
        assertTrue(new File(profilePath, "1.profile.gz").exists());
    }
}
