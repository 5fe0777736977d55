/*
 * Lists the advancement slugs that may be granted, one lowercase hyphenated string constant per
 * advancement. These strings are the stable identifiers carried in AdvancementUnlock.slug and
 * appended to the site path by AdvancementBroadcast.urlFor.
 */
package net.brivarix.common.advancements;

/**
 * The advancement catalogue: the slugs that may be granted.
 */
public final class AdvancementSlug {
    /**
     * Holds only constants, so instances are blocked.
     */
    private AdvancementSlug() {}

    public static final String HELLO_BRIVARIX = "hello-brivarix";

    public static final String THREE_AM_DIAMOND = "three-am-diamond";

    public static final String JEB_THE_RAINBOW = "jeb-the-rainbow";

    /**
     * The value carries a genius suffix that the constant name omits; the value is the identifier.
     */
    public static final String FULL_INVENTORY = "full-inventory-genius";

    /**
     * The three swordmaster slugs differ only in their material suffix: iron, diamond, netherite.
     */
    public static final String SWORDMASTER_IRON = "swordmaster-iron";

    public static final String SWORDMASTER_DIAMOND = "swordmaster-diamond";

    public static final String SWORDMASTER_NETHERITE = "swordmaster-netherite";

    public static final String WITCH_HUNTER = "witch-hunter";

    public static final String DEADLY_DOZEN = "deadly-dozen";

    public static final String VOID_KISSED = "void-kissed";

    public static final String DEATH_BY_CAKE = "death-by-cake";

    public static final String DEATH_BY_SELF = "death-by-self";

    public static final String SKYBRIDGER = "skybridger";

    public static final String ALL_NIGHTER = "all-nighter";
}
