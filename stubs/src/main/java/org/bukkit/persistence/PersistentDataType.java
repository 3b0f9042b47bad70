/* Stand-in of the Paper API for Galriza's stand-in server: the value types of persistent data. */
package org.bukkit.persistence;

/** A stored type P and the type C callers see; the constants here store values as they are. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new Simple<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new Simple<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Simple<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new Simple<>(Double.class);
    PersistentDataType<Byte, Byte> BYTE = new Simple<>(Byte.class);

    /**
     * Unlike Paper, this interface has no toPrimitive or fromPrimitive, so no type here converts
     * between stored and seen values.
     */
    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    /** A type whose stored and seen values are the same. */
    final class Simple<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        Simple(Class<T> type) {
            this.type = type;
        }

        @Override public Class<T> getPrimitiveType() { return type; }

        @Override public Class<T> getComplexType() { return type; }

        @Override public String toString() { return type.getSimpleName(); }
    }
}
