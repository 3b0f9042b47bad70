/*
 * Passes item text straight to Items.rewrite.
 */
package dev.galriza.script;

/** Item text from menus, recipes and item files, with the pack's own item ids turned into their stacks. */
final class FixUps {

    private FixUps() {
    }

    static String apply(String itemText) {
        return Items.rewrite(itemText);
    }
}
