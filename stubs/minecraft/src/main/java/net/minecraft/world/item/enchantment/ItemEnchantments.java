// Stand-in for ItemEnchantments (Minecraft); only what Brivarix uses.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public record ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {

    public boolean isEmpty() { return levels.isEmpty(); }

    public Set<Entry> entrySet() {
        Set<Entry> out = new LinkedHashSet<>();
        levels.forEach((k, v) -> out.add(new Entry(k, v)));
        return out;
    }

    public record Entry(Holder<Enchantment> key, int level) {
        public Holder<Enchantment> getKey() { return key; }

        public int getIntValue() { return level; }
    }
}
