package com.ixreria.theworldisalive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixreria.theworldisalive.loot.TreeDropModifier;
import com.ixreria.theworldisalive.registry.ModLootModifiers;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/** Loading the mod fills every register of both packages and opens both channels. */
class ModStartTest {
    @BeforeAll
    static void load() {
        ModLoader.load(Dist.CLIENT);
    }

    @Test
    void everyIdOfBothPackagesIsRegistered() {
        assertIds(ForgeRegistries.BLOCKS, "sacred_wood", "sacred_green_leaves", "sacred_cloud", "sacred_blood",
                "sacred_red_leaves", "sacred_orange_leaves", "face_core", "giant_hand_anchor");
        assertIds(ForgeRegistries.ITEMS, "sacred_seed");
        assertIds(ForgeRegistries.ENTITY_TYPES, "cataclysm", "last_tree", "heart", "blood_stain", "brain",
                "lava_laser", "eye", "guts", "red_hand", "grass_block_eyes", "camouflaged_statue");
        assertIds(ForgeRegistries.PARTICLE_TYPES, "blood");
        assertIds(ForgeRegistries.SOUND_EVENTS, "breaking_tree", "tree_explode", "brain_breathing", "eye_hurt",
                "intro", "earthquake", "key_c418", "red_world");
        assertIds(ForgeRegistries.BLOCK_ENTITY_TYPES, "face_core", "giant_hand");
        assertEquals(TreeDropModifier.CODEC, ModLootModifiers.TREE_DROPS.get());
        assertEquals(List.of("theworldisalive:main", "theworldisalive:ritual"), NetworkRegistry.channelIds());
    }

    private static void assertIds(IForgeRegistry<?> registry, String... paths) {
        for (String path : paths) {
            assertTrue(registry.containsKey(new ResourceLocation("theworldisalive", path)), path);
        }
    }
}
