// Stand-in for the game server's API, not the real server: what harvesting a block gives. DROP_LISTS stands for the
// game's drop list assets.
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockHarvestUtils {
    public static final Map<String, List<ItemStack>> DROP_LISTS = new ConcurrentHashMap<>();

    private BlockHarvestUtils() {
    }

    /** The item itemId (where given) and the drop list's stacks, each quantity times. */
    public static List<ItemStack> getDrops(BlockType type, int quantity, String itemId, String dropListId) {
        List<ItemStack> drops = new ArrayList<>();
        if (itemId != null) drops.add(new ItemStack(itemId, quantity));
        for (ItemStack stack : DROP_LISTS.getOrDefault(dropListId == null ? "" : dropListId, List.of())) {
            drops.add(new ItemStack(stack.getItemId(), stack.getQuantity() * quantity));
        }
        return drops;
    }
}
