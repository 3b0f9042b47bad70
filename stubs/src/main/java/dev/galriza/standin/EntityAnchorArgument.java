/* Stand-in of the Paper server: the anchor (feet or eyes) a command source carries. */
package dev.galriza.standin;

/** Stand-in of the Paper server: the {@code execute anchored} choice a command source carries. */
public final class EntityAnchorArgument {
    /**
     * Minecraft's class is an argument type that parses anchors, and it gives each Anchor a name
     * and an offset. None of that exists here.
     */
    private EntityAnchorArgument() {
    }

    /** Feet or eyes. */
    public enum Anchor { FEET, EYES }
}
