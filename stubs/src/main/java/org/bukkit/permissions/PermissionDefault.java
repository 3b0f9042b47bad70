/* Stand-in of the Paper API for Galriza's stand-in server: who has a permission when nothing sets it. */
package org.bukkit.permissions;

/** TRUE: everyone; FALSE: no one; OP: operators; NOT_OP: everyone but operators. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }
}
