/*
 * An entry named . passes the breakout check, because its path normalizes to the base directory
 * itself.
 */
package hudson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

/**
 * Stand-in for the application's FilePath: only the tar extraction the agent patches. The agent
 * finds the locals name, destDir, normalizedAbsoluteBaseDir, te and entryName by name.
 */
public class FilePath {

    public static void readFromTar(String name, File destDir, InputStream in) throws IOException {
        Path normalizedAbsoluteBaseDir = destDir.toPath().toAbsolutePath().normalize();
        try (TarInputStream t = new TarInputStream(in)) {
            TarEntry te;
            while ((te = t.getNextEntry()) != null) {
                String entryName = te.getName();
                File f = new File(destDir, entryName);
                if (!f.toPath().normalize().startsWith(normalizedAbsoluteBaseDir)) {
                    throw new IOException("Tar " + name + " contains illegal file name that breaks out of the target directory: " + entryName);
                }
                if (te.isDirectory()) {
                    Files.createDirectories(f.toPath());
                } else {
                    Files.createDirectories(f.toPath().getParent());
                    Files.copy(t, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
