/*
 * Tests the transformer in process. Each target's stub class file is read from the classpath and
 * run through transform. The test checks that a second pass returns null, then defines the patched
 * bytes in a child loader. That copy is then run against a stream holding a list and then a Date,
 * or against a generated tar. A null result from transform means the class is left unchanged,
 * which is also what the tests expect for class shapes the transformer cannot patch.
 */
package io.jenkins.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hudson.remoting.Channel;
import hudson.remoting.ClassFilter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Security39113930WorkaroundTest {

    /**
     * Blocks only java.util.Date, so the ArrayList and its String resolve but the second object
     * fails.
     */
    private static final ClassFilter BLOCK_DATE = new ClassFilter(Set.of(Date.class.getName()));

    @Test
    void objectInputStreamExRejectsBlockedClass() throws Exception {
        // The patched class lives in its own loader, distinct from the stub on the classpath, so
        // it is reached only through reflection and its ObjectInputStream supertype.
        Class<?> c = patch("hudson/remoting/ObjectInputStreamEx");
        assertRejectsDateOnly((ObjectInputStream) c.getConstructor(InputStream.class, ClassFilter.class)
                .newInstance(new ByteArrayInputStream(serialized()), BLOCK_DATE));
    }

    @Test
    void multiClassLoaderSerializerInputRejectsBlockedClass() throws Exception {
        Class<?> c = patch("hudson/remoting/MultiClassLoaderSerializer$Input");
        // The filter reaches this stream only through the Channel's field, so the patched
        // resolveClass has to read it from the channel.
        assertRejectsDateOnly((ObjectInputStream) c.getConstructor(InputStream.class, Channel.class)
                .newInstance(new ByteArrayInputStream(serialized()), new Channel(BLOCK_DATE)));
    }

    @Test
    void filePathRefusesPlainFileResolvingToBaseDirectory(@TempDir Path dir) throws Exception {
        // readFromTar is static, hence invoke(null, ...), and anything it throws arrives wrapped
        // in InvocationTargetException.
        Method readFromTar = patch("hudson/FilePath").getMethod("readFromTar", String.class, File.class, InputStream.class);
        // An entry named . is a plain file whose path normalizes to dir itself, so the stub's
        // startsWith check lets it through and only the patched code rejects it.
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> readFromTar.invoke(null, "x.tar", dir.toFile(), tar(".")));
        assertEquals("Tar x.tar contains non-directory entry that resolves to base directory: .", e.getCause().getMessage());

        // A ./ directory entry also resolves to dir but is accepted, and the later file still
        // extracts, so only non-directory entries are refused.
        readFromTar.invoke(null, "y.tar", dir.toFile(), tar("./", "sub/a.txt"));
        assertArrayEquals("data".getBytes(), Files.readAllBytes(dir.resolve("sub/a.txt")));
    }

    @Test
    void unexpectedShapesLeaveClassUnchanged() throws Exception {
        // Channel's class file has no resolveClass, a shape the transformer cannot patch.
        byte[] noResolveClass = bytes("hudson/remoting/Channel");
        String skipShutdown = Security39113930Workaround.class.getName() + ".SKIP_SHUTDOWN";
        // ObjectInputStreamEx is mandatory, so without this property a failed patch would shut
        // down the test JVM itself, as FailingTransformation does in AgentIT; the finally block
        // keeps the property from leaking into other tests.
        System.setProperty(skipShutdown, "true");
        try {
            assertNull(transform("hudson/remoting/ObjectInputStreamEx", noResolveClass));
        } finally {
            System.clearProperty(skipShutdown);
        }
        // Runs without SKIP_SHUTDOWN, so an unpatchable FilePath must return null without shutting
        // the JVM down.
        assertNull(transform("hudson/FilePath", noResolveClass));
    }

    /** Transforms the stand-in class, checks a second pass sees it as already patched, and defines it. */
    private static Class<?> patch(String internalName) throws Exception {
        byte[] patched = transform(internalName, bytes(internalName));
        assertNotNull(patched);
        // Null on the already patched bytes shows the transformer recognizes its own change and
        // does not apply it twice.
        assertNull(transform(internalName, patched));
        // A child of the test loader, so the patched class links against the same Channel,
        // ClassFilter and tar classes while its own name does not clash with the stub already
        // loaded.
        return new ClassLoader(Security39113930WorkaroundTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(internalName.replace('/', '.'), patched, 0, patched.length);
            }
        }.define();
    }

    private static byte[] transform(String internalName, byte[] bytes) throws Exception {
        return new Security39113930Workaround().transform(null, internalName, null, null, bytes);
    }

    private static byte[] bytes(String internalName) throws IOException {
        // getSystemResourceAsStream gives null for a missing class file, which would make
        // readAllBytes throw NullPointerException.
        try (InputStream in = ClassLoader.getSystemResourceAsStream(internalName + ".class")) {
            return in.readAllBytes();
        }
    }

    /** A Java serialization stream holding a list, then a Date. */
    static byte[] serialized() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            // The allowed list comes first so the reader returns one object before it reaches the
            // blocked Date.
            oos.writeObject(new ArrayList<>(List.of("a")));
            oos.writeObject(new Date(0));
        }
        return out.toByteArray();
    }

    private static void assertRejectsDateOnly(ObjectInputStream in) throws Exception {
        assertEquals(List.of("a"), in.readObject());
        // The Date must fail with the filter's SecurityException rather than with a
        // class-not-found error.
        assertThrows(SecurityException.class, in::readObject);
    }

    /** A tar of the given entries: names ending in / are directories, others files holding "data". */
    private static InputStream tar(String... names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarOutputStream t = new TarOutputStream(out)) {
            for (String name : names) {
                // Directory entries get size 0, and TarEntry marks names with a trailing / as
                // directories.
                byte[] data = name.endsWith("/") ? new byte[0] : "data".getBytes();
                TarEntry e = new TarEntry(name);
                e.setSize(data.length);
                t.putNextEntry(e);
                t.write(data);
                t.closeEntry();
            }
        }
        // Closing the TarOutputStream first writes the tar's end blocks into the bytes.
        return new ByteArrayInputStream(out.toByteArray());
    }
}
