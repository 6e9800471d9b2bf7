package org.bukkit.persistence;

/** Stand-in for Paper's {@code PersistentDataType}: the value kinds the plug-in stores. */
public final class PersistentDataType<P, C> {
    /**
     * Bukkit's PersistentDataType is an interface with primitive conversions and many more types;
     * this stub keeps four and only getComplexType.
     */
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<int[], int[]> INTEGER_ARRAY = new PersistentDataType<>(int[].class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    public Class<C> getComplexType() {
        return complexType;
    }
}
