/*
 * Treats every argument from the third on as a blocked class name, reads objects until
 * EOFException, and on any failure prints only the message and exits 1; wrong arguments exit 2.
 */
package host;

import hudson.FilePath;
import hudson.remoting.Channel;
import hudson.remoting.ClassFilter;
import hudson.remoting.MultiClassLoaderSerializer;
import hudson.remoting.ObjectInputStreamEx;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the application the agent is loaded into: runs one of the three patched classes.
 */
public class Host {

    public static void main(String[] args) {
        if (args.length < 2 || (args[0].equals("untar") && args.length != 3)) {
            System.err.println("Usage: untar TAR DIR | read FILE CLASS... | read-channel FILE CLASS...");
            System.exit(2);
        }
        Set<String> blocked = new HashSet<>(Arrays.asList(args).subList(2, args.length));
        try (InputStream in = new FileInputStream(args[1])) {
            switch (args[0]) {
                case "untar":
                    FilePath.readFromTar(args[1], new File(args[2]).getAbsoluteFile(), in);
                    System.out.println("Extracted " + args[1] + " into " + args[2]);
                    break;
                case "read":
                    read(new ObjectInputStreamEx(in, new ClassFilter(blocked)));
                    break;
                case "read-channel":
                    read(new MultiClassLoaderSerializer.Input(in, new Channel(new ClassFilter(blocked))));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown command: " + args[0]);
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private static void read(ObjectInputStream ois) throws Exception {
        while (true) {
            try {
                System.out.println("Read " + ois.readObject());
            } catch (EOFException e) {
                return;
            }
        }
    }
}
