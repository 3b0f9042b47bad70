package dev.galriza.script;

/**
 * An execution origin: dimension, position and rotation.
 */
public record Origin(
    String dimension,
    double x, double y, double z,
    double yaw, double pitch,
    boolean eyes
) {
    /**
     * This form always sets eyes to false.
     */
    public Origin(String dimension, double x, double y, double z, double yaw, double pitch) {
        this(dimension, x, y, z, yaw, pitch, false);
    }
}
