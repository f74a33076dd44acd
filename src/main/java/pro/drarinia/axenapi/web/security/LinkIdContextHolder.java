/*
 * Holds a linkId per thread in a ThreadLocal; get returns an empty Optional when none is set, and
 * clear removes the value so a reused thread no longer holds it.
 */
package pro.drarinia.axenapi.web.security;

import java.util.Optional;

/** Текущий linkId, привязанный к потоку. */
public final class LinkIdContextHolder {

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private LinkIdContextHolder() {
    }

    public static void set(String linkId) {
        CURRENT.set(linkId);
    }

    public static Optional<String> get() {
        return Optional.ofNullable(CURRENT.get());
    }

    public static void clear() {
        CURRENT.remove();
    }
}
