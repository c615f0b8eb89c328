/*
 * Matches class names exactly, with no patterns or prefixes.
 */
package hudson.remoting;

import java.util.Set;

/**
 * Stand-in for the application's ClassFilter: rejects the classes whose names the host hands it.
 */
public class ClassFilter {

    private final Set<String> blocked;

    public ClassFilter(Set<String> blocked) {
        this.blocked = blocked;
    }

    public Class<?> check(Class<?> c) {
        if (blocked.contains(c.getName())) {
            throw new SecurityException("Rejected: " + c.getName());
        }
        return c;
    }
}
