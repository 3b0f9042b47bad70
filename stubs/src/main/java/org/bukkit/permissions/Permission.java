/* Stand-in of the Paper API for Galriza's stand-in server: a registered permission node. */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/** A name, a description, a default and the children a grant of it also sets (child name to value). */
public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this(name, description, defaultValue, new LinkedHashMap<>());
    }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        if (name == null) throw new IllegalArgumentException("name cannot be null");
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        this.children = children == null ? new LinkedHashMap<>() : children;
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public PermissionDefault getDefault() { return defaultValue; }

    public Map<String, Boolean> getChildren() { return children; }

    @Override public String toString() { return "Permission{" + name + ", " + defaultValue + ", " + children + "}"; }
}
