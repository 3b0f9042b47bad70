package dev.galriza.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Point lists for the {@code shape} command, as offsets from the position the shape is drawn at.
 * Every shape takes 1 to 10000 points, so a script cannot flood the server with particles.
 */
public final class Shapes {

    private static final int MAX_POINTS = 10_000;
    /** The golden angle in radians, used to spread points over a sphere. */
    private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));

    private Shapes() {
    }

    /** A point or offset in blocks. */
    public record V3(double x, double y, double z) {
    }

    /** {@code points} evenly spaced on a horizontal circle (the x/z plane) around the origin. */
    public static List<V3> circle(double radius, int points) {
        check(points);
        List<V3> out = new ArrayList<>(points);
        for (int i = 0; i < points; i++) {
            double a = 2 * Math.PI * i / points;
            out.add(new V3(radius * Math.cos(a), 0, radius * Math.sin(a)));
        }
        return out;
    }

    /** {@code points} spread evenly over the surface of a sphere around the origin (a Fibonacci sphere). */
    public static List<V3> sphere(double radius, int points) {
        check(points);
        List<V3> out = new ArrayList<>(points);
        for (int i = 0; i < points; i++) {
            // y runs from near the top to near the bottom; each point turns by the golden angle.
            double y = 1 - 2 * (i + 0.5) / points;
            double r = Math.sqrt(Math.max(0, 1 - y * y));
            double a = GOLDEN_ANGLE * i;
            out.add(new V3(radius * r * Math.cos(a), radius * y, radius * r * Math.sin(a)));
        }
        return out;
    }

    /** {@code points} evenly spaced from {@code from} to {@code to}, both ends included. */
    public static List<V3> line(V3 from, V3 to, int points) {
        check(points);
        List<V3> out = new ArrayList<>(points);
        for (int i = 0; i < points; i++) {
            // A single point sits at the start.
            double t = points == 1 ? 0 : (double) i / (points - 1);
            out.add(new V3(from.x() + (to.x() - from.x()) * t, from.y() + (to.y() - from.y()) * t,
                from.z() + (to.z() - from.z()) * t));
        }
        return out;
    }

    /** {@code points} on a helix of {@code turns} turns, rising from y 0 to {@code height}. */
    public static List<V3> helix(double radius, double height, double turns, int points) {
        check(points);
        List<V3> out = new ArrayList<>(points);
        for (int i = 0; i < points; i++) {
            double t = points == 1 ? 0 : (double) i / (points - 1);
            double a = 2 * Math.PI * turns * t;
            out.add(new V3(radius * Math.cos(a), height * t, radius * Math.sin(a)));
        }
        return out;
    }

    private static void check(int points) {
        if (points < 1 || points > MAX_POINTS) throw new GalrizaException("points must be 1 to " + MAX_POINTS);
    }
}
