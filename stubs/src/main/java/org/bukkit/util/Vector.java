/* Stand-in of the Paper API for Galriza's stand-in server: a mutable x y z vector. */
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x, y, z;

    public Vector() {
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }

    /** Adds {@code v} to this vector and returns this one. */
    public Vector add(Vector v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    @Override public Vector clone() { return new Vector(x, y, z); }

    @Override public boolean equals(Object o) {
        // Coordinates must match exactly here, unlike Bukkit, whose Vector equality accepts
        // differences below a small epsilon.
        return o instanceof Vector v && v.x == x && v.y == y && v.z == z;
    }

    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override public String toString() { return x + "," + y + "," + z; }
}
