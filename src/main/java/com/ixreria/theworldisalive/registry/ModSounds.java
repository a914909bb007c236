/*
 * Registers eight sound events through one helper. The helper gives the registry entry and the
 * sound event the same theworldisalive-namespaced id, built from the name string.
 */
package com.ixreria.theworldisalive.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    /**
     * This must stay above the sound fields: static initializers run in textual order, and
     * register reads SOUNDS.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister
            .create(ForgeRegistries.SOUND_EVENTS, "theworldisalive");

    public static final RegistryObject<SoundEvent> BREAKING_TREE = register("breaking_tree");
    public static final RegistryObject<SoundEvent> TREE_EXPLODE = register("tree_explode");
    public static final RegistryObject<SoundEvent> BRAIN_BREATHING = register("brain_breathing");
    public static final RegistryObject<SoundEvent> EYE_HURT = register("eye_hurt");
    public static final RegistryObject<SoundEvent> INTRO = register("intro");
    public static final RegistryObject<SoundEvent> EARTHQUAKE = register("earthquake");
    public static final RegistryObject<SoundEvent> KEY_C418 = register("key_c418");
    public static final RegistryObject<SoundEvent> RED_WORLD = register("red_world");

    private static RegistryObject<SoundEvent> register(String name) {
        // The id is built once per call, outside the supplier, and the supplier captures it.
        // m_262824_ runs only when the sound registry fires.
        ResourceLocation id = new ResourceLocation("theworldisalive", name);
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(id));
    }

    private ModSounds() {
    }
}
