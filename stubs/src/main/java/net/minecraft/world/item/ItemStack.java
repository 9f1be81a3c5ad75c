// Stand-in for Minecraft's ItemStack: item, count and data components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    @Nullable
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;
    private final Map<Holder<Enchantment>, Integer> enchantments = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new HashMap<>() : new HashMap<>(this.item.components());
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components) && a.enchantments.equals(b.enchantments);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        enchantments.merge(enchantment, level, Math::max);
    }

    public Component getHoverName() {
        // Ignores custom names; Minecraft uses the CUSTOM_NAME component first.
        return getItem().getName(this);
    }

    // The name, the item's own lines, then ItemTooltipEvent, as the game builds a hovered stack's tooltip.
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        // Minecraft also adds lines such as enchantments and attributes here.
        getItem().appendHoverText(this, context, lines, flag);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines));
        return lines;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
