/*
 * Stores the given filter as is, null included.
 */
package hudson.remoting;

/**
 * Stand-in for the application's Channel: only the class filter the agent reads.
 */
public class Channel {

    public final ClassFilter classFilter;

    public Channel(ClassFilter classFilter) {
        this.classFilter = classFilter;
    }
}
