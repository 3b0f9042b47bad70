/* Stand-in of the Paper API for Galriza's stand-in server: what permissions are checked and attached on. */
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String permission);

    boolean isOp();
}
