package net.brivarix.common.advancements;

/**
 * Pure-logic helpers for the custom-advancement chat broadcast. It uses no MC types, so it
 * can be unit-tested. Formats the line in vanilla advancement style:
 *
 * {@code <Player> has earned the achievement [Advancement Name]}. The advancement name
 * inside the brackets is coloured by rarity (green common / aqua rare / purple epic /
 * gold legendary / red feat-of-strength).
 */
public final class AdvancementBroadcast {
    private AdvancementBroadcast() {}

    /** Chat verb preceding the bracketed advancement name, vanilla-style. */
    public static final String VERB = " has earned the achievement ";

    /** The site to link to. */
    public static final String URL = "https://cubeland.example/advancements";

    /** Rarity colours as a plain enum, with no dependency on the game's formatting classes. */
    public enum TitleColor { GREEN, AQUA, LIGHT_PURPLE, GOLD, RED }

    /** Hover line shown over the linked site name. */
    public static final String CLICK_HINT = "Click to view on cubeland.example";

    /** Map a rarity to a {@link TitleColor} for the chat-advancement-name tint. Common
     *  (and unknown or null) falls back to green. */
    public static TitleColor titleColor(String rarity) {
        // A null rarity is handled before the switch, because switching on a null String throws a
        // NullPointerException.
        if (rarity == null) return TitleColor.GREEN;
        switch (rarity) {
            // Both "one_off" and "feat_of_strength" fall through to red, so either spelling tints
            // the name the same way.
            case "one_off":
            case "feat_of_strength": return TitleColor.RED;
            case "legendary":        return TitleColor.GOLD;
            case "epic":             return TitleColor.LIGHT_PURPLE;
            case "rare":             return TitleColor.AQUA;
            // Matching is exact and case-sensitive, so "Rare" or " rare" is treated as unknown and
            // ends up green.
            case "common":
            default:                 return TitleColor.GREEN;
        }
    }

    /** Link to one advancement's page on the site, e.g. {@code URL + "/hello-brivarix"}. */
    public static String urlFor(String slug) {
        return URL + "/" + slug;
    }

    /** The bracketed chat title, e.g. {@code [Advancement Name]}. */
    public static String title(String name) {
        // The name is not escaped, so a null name gives "[null]" and a name holding brackets shows
        // them as they are.
        return "[" + name + "]";
    }
}
