/*
 * Input reads plain ObjectOutputStream data, with no class loader index before each class as the
 * library's Input expects.
 */
package hudson.remoting;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Stand-in for the application's MultiClassLoaderSerializer: only the Input stream the agent
 * patches, whose resolveClass does not consult its channel's filter.
 */
public class MultiClassLoaderSerializer {

    public static final class Input extends ObjectInputStream {

        private final Channel channel;

        public Input(InputStream in, Channel channel) throws IOException {
            super(in);
            this.channel = channel;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            return super.resolveClass(desc);
        }
    }
}
