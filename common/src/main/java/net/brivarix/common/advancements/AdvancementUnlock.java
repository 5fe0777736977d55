package net.brivarix.common.advancements;

import java.util.UUID;

/**
 * A custom-advancement unlock for a player.
 *
 * <p>{@code slug} is the stable identifier of the advancement; {@code rarity} selects
 * the title colour and {@code nativeToast} whether a native toast is shown.
 */
public record AdvancementUnlock(UUID playerUuid, String slug, String name,
                                String description, String icon,
                                String rarity, String hiddenMode, String category,
                                boolean nativeToast) {

    /** A discovery is a hidden advancement: {@code hiddenMode} is set and not {@code "none"}. */
    public boolean isDiscovery() {
        return hiddenMode != null && !"none".equals(hiddenMode);
    }

    /** Fully hidden: other players see only a masked line ({@code hiddenMode} {@code "full"}). */
    public boolean isFullyHidden() {
        return "full".equals(hiddenMode);
    }
}
