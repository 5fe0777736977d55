// Stand-in for ItemStack (Minecraft); only what Brivarix uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private int count;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    public void shrink(int n) {
        if (this != EMPTY) count -= n;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }

    /**
     * Unlike Minecraft, which returns EMPTY when an empty stack is copied, this stub always builds
     * a new stack.
     */
    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** Eating or drinking: one of the stack is used up. */
    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        // This stub always uses up one and returns the same stack, whatever the item; in Minecraft
        // the item decides, so a drunk potion, for instance, leaves a glass bottle.
        shrink(1);
        return this;
    }
}
