/*
 * Registers ten entity types under the theworldisalive namespace through a Forge deferred
 * register. Each type is built lazily by a supplier that chains EntityType.Builder calls on the
 * entity class's constructor reference. Nine types use MobCategory.MISC, and only GRASS_BLOCK_EYES
 * uses CREATURE. The types exist only after the register fires, so other code must read them
 * through these RegistryObject fields.
 */
package com.ixreria.theworldisalive.registry;

import com.ixreria.theworldisalive.entity.BloodStainEntity;
import com.ixreria.theworldisalive.entity.BrainEntity;
import com.ixreria.theworldisalive.entity.CataclysmEntity;
import com.ixreria.theworldisalive.entity.EyeEntity;
import com.ixreria.theworldisalive.entity.GrassBlockEyesEntity;
import com.ixreria.theworldisalive.entity.GutsEntity;
import com.ixreria.theworldisalive.entity.HeartEntity;
import com.ixreria.theworldisalive.entity.LastTreeEntity;
import com.ixreria.theworldisalive.entity.LavaLaserEntity;
import com.ixreria.theworldisalive.entity.RedHandEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    /**
     * This is declared before the entries because static initializers run in textual order, and
     * every field below calls ENTITIES.register.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES,
            "theworldisalive");

    /**
     * Each chain passes two floats to m_20699_ and integers to m_20702_ and m_20717_, then ends
     * with m_20712_ and the full namespaced id. That string repeats the namespace and the name
     * given to register, so renaming one without the other leaves them out of step. CATACLYSM,
     * LAVA_LASER and RED_HAND are the only entries that also call m_20698_().
     */
    public static final RegistryObject<EntityType<CataclysmEntity>> CATACLYSM = ENTITIES.register("cataclysm",
            () -> EntityType.Builder.m_20704_(CataclysmEntity::new, MobCategory.MISC)
                    .m_20699_(1F, 1F).m_20702_(256).m_20717_(2).m_20719_().m_20698_()
                    .m_20712_("theworldisalive:cataclysm"));

    public static final RegistryObject<EntityType<LastTreeEntity>> LAST_TREE = ENTITIES.register("last_tree",
            () -> EntityType.Builder.m_20704_(LastTreeEntity::new, MobCategory.MISC)
                    .m_20699_(5F, 8F).m_20702_(128).m_20717_(1).m_20719_()
                    .m_20712_("theworldisalive:last_tree"));

    public static final RegistryObject<EntityType<HeartEntity>> HEART = ENTITIES.register("heart",
            () -> EntityType.Builder.m_20704_(HeartEntity::new, MobCategory.MISC)
                    .m_20699_(0.78F, 0.95F).m_20702_(64).m_20717_(2).m_20719_()
                    .m_20712_("theworldisalive:heart"));

    public static final RegistryObject<EntityType<BloodStainEntity>> BLOOD_STAIN = ENTITIES.register("blood_stain",
            () -> EntityType.Builder.m_20704_(BloodStainEntity::new, MobCategory.MISC)
                    .m_20699_(3.2F, 1.2F).m_20702_(48).m_20717_(20).m_20719_()
                    .m_20712_("theworldisalive:blood_stain"));

    public static final RegistryObject<EntityType<BrainEntity>> BRAIN = ENTITIES.register("brain",
            () -> EntityType.Builder.m_20704_(BrainEntity::new, MobCategory.MISC)
                    .m_20699_(4.5F, 2.85F).m_20702_(96).m_20717_(4).m_20719_()
                    .m_20712_("theworldisalive:brain"));

    /**
     * LAVA_LASER's m_20699_ pair, 8F by 240F, is the largest in this file. Its m_20702_ value of
     * 32 is the smallest here, and only RED_HAND shares it.
     */
    public static final RegistryObject<EntityType<LavaLaserEntity>> LAVA_LASER = ENTITIES.register("lava_laser",
            () -> EntityType.Builder.m_20704_(LavaLaserEntity::new, MobCategory.MISC)
                    .m_20699_(8F, 240F).m_20702_(32).m_20717_(20).m_20719_().m_20698_()
                    .m_20712_("theworldisalive:lava_laser"));

    public static final RegistryObject<EntityType<EyeEntity>> EYE = ENTITIES.register("eye",
            () -> EntityType.Builder.m_20704_(EyeEntity::new, MobCategory.MISC)
                    .m_20699_(1.6F, 1.6F).m_20702_(64).m_20717_(1).m_20719_()
                    .m_20712_("theworldisalive:eye"));

    /**
     * GUTS passes 40 to m_20717_, the largest such value here. It passes 256 to m_20702_, a value
     * it shares only with CATACLYSM.
     */
    public static final RegistryObject<EntityType<GutsEntity>> GUTS = ENTITIES.register("guts",
            () -> EntityType.Builder.m_20704_(GutsEntity::new, MobCategory.MISC)
                    .m_20699_(3F, 2F).m_20702_(256).m_20717_(40).m_20719_()
                    .m_20712_("theworldisalive:guts"));

    public static final RegistryObject<EntityType<RedHandEntity>> RED_HAND = ENTITIES.register("red_hand",
            () -> EntityType.Builder.m_20704_(RedHandEntity::new, MobCategory.MISC)
                    .m_20699_(6F, 24F).m_20702_(32).m_20717_(20).m_20719_().m_20698_()
                    .m_20712_("theworldisalive:red_hand"));

    /**
     * This is the only entry that leaves out m_20719_() and the only one in MobCategory.CREATURE.
     */
    public static final RegistryObject<EntityType<GrassBlockEyesEntity>> GRASS_BLOCK_EYES = ENTITIES.register(
            "grass_block_eyes",
            () -> EntityType.Builder.m_20704_(GrassBlockEyesEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.98F, 0.98F).m_20702_(64).m_20717_(2)
                    .m_20712_("theworldisalive:grass_block_eyes"));

    /**
     * The class only holds static fields, so nothing constructs it.
     */
    private ModEntities() {
    }
}
