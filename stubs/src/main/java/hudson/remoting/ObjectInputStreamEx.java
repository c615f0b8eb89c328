/*
 * Resolves with ObjectInputStream's default lookup and takes no class loader, unlike the library's
 * constructor.
 */
package hudson.remoting;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Stand-in for the application's ObjectInputStreamEx: resolveClass does not consult its filter,
 * the gap the agent closes.
 */
public class ObjectInputStreamEx extends ObjectInputStream {

    private final ClassFilter filter;

    public ObjectInputStreamEx(InputStream in, ClassFilter filter) throws IOException {
        super(in);
        this.filter = filter;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        return super.resolveClass(desc);
    }
}
