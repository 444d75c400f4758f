/*
 * Switches the five star widgets between lit and grey sprites from a rating, and checks whether a
 * weapon has upgrade variants.
 */
package unnamed;

public abstract class StarRatings {
    public static void setSmallStars(Widget root, int value) {
        updateStars(root, value, "F_STAR_SMALL", "F_STAR_SMALL_GREY");
    }

    /** Acende as estrelas "1".."5" ate' value + 1 e apaga as demais. */
    private static void updateStars(Widget root, int value, String f_star, String f_star_grey) {
        for (int i = 1; i <= 5; i++) {
            Widget star = root.findChild(String.valueOf(i));
            // Value 2 lights stars 1 to 3 and greys 4 and 5. Value -1 or less greys them all, and
            // a missing child is skipped.
            if (star != null) star.spriteName = i <= value + 1 ? f_star : f_star_grey;
        }
    }

    public static void setStars(Widget root, int value) {
        updateStars(root, value, "F_STAR", "F_STAR_GREY");
    }

    public static boolean hasUpgrades(Weapon weapon) {
        return weapon != null && weapon.getBase().getMaxVariantIndex() > 0;
    }
}
