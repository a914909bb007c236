/*
 * Defines a motionless entity whose shape and timing are described only by synced data: size,
 * roll, a strand path, an attack start tick and a tree-attack rig tag with its own age. Static
 * factories fill that data for plain pieces, strands, tentacles, attack organs and tree, wood or
 * organ attackers. Later setters replace parts of the rig. Each rig setter copies the current tag,
 * edits it and sets it back, so the change replaces the synced value. Long.MIN_VALUE and
 * Integer.MIN_VALUE mark an unset start tick or tree age; save and load keep those markers by
 * leaving or finding the keys absent.
 */
package com.ixreria.theworldisalive.entity;

import com.ixreria.theworldisalive.registry.ModEntities;
import com.ixreria.theworldisalive.registry.ModSounds;
import com.ixreria.theworldisalive.util.TreeAttackMotion;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class GutsEntity extends Entity
{
    /**
     * Synced values are registered once per class; the defaults in m_8097_ double as the "unset"
     * markers tested elsewhere.
     */
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.m_135353_(GutsEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.m_135353_(GutsEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<CompoundTag> STRAND = SynchedEntityData.m_135353_(GutsEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Long> ATTACK_BORN = SynchedEntityData.m_135353_(GutsEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<CompoundTag> TREE_ATTACK = SynchedEntityData.m_135353_(
        GutsEntity.class,
        EntityDataSerializers.f_135042_
    );
    private static final EntityDataAccessor<Integer> TREE_AGE = SynchedEntityData.m_135353_(GutsEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> TREE_MOVING = SynchedEntityData.m_135353_(GutsEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Builds a strand that is not grounded.
     */
    public static GutsEntity strand(ServerLevel level, List<Vec3> points, float radius)
    {
        return strand(level, points, radius, false);
    }

    /**
     * Fewer than 2 or more than 64 points throws before anything is built. The entity stands at
     * the first point and every node is stored relative to it, so the first node is always 0,0,0.
     * Example: points (10,64,5) and (12,65,5) give nodes (0,0,0) and (2,1,0).
     */
    public static GutsEntity strand(ServerLevel level, List<Vec3> points, float radius, boolean grounded)
    {
        if (points.size() < 2 || points.size() > 64) {
            throw new IllegalArgumentException("Strand points");
        }

        GutsEntity entity = new GutsEntity(ModEntities.GUTS.get(), level);
        entity.m_146884_(points.get(0));
        CompoundTag data = new CompoundTag();
        ListTag path = new ListTag();
        for (Vec3 point : points) {
            Vec3 p = point.m_82546_(points.get(0));
            CompoundTag node = new CompoundTag();
            node.m_128347_("X", p.f_82479_);
            node.m_128347_("Y", p.f_82480_);
            node.m_128347_("Z", p.f_82481_);
            path.add(node);
        }
        data.m_128365_("Points", path);
        data.m_128350_("Radius", radius);
        data.m_128379_("Grounded", grounded);
        entity.f_19804_.m_135381_(STRAND, data);
        return entity;
    }

    public CompoundTag strandData()
    {
        return f_19804_.m_135370_(STRAND);
    }

    public CompoundTag treeAttackData()
    {
        return f_19804_.m_135370_(TREE_ATTACK);
    }

    /**
     * Pins are stored as offsets from the entity's current position, so the entity should already
     * be placed when this is called.
     */
    public void setTreePins(Vec3 pinA, Vec3 pinB)
    {
        // Editing a copy and setting it back gives the data store a different object to compare
        // with the old one, so the change is flagged for syncing; editing the returned tag in
        // place would not be.
        CompoundTag rig = treeAttackData().m_6426_();
        rig.m_128347_("PinAX", pinA.f_82479_ - m_20185_());
        rig.m_128347_("PinAY", pinA.f_82480_ - m_20186_());
        rig.m_128347_("PinAZ", pinA.f_82481_ - m_20189_());
        rig.m_128347_("PinBX", pinB.f_82479_ - m_20185_());
        rig.m_128347_("PinBY", pinB.f_82480_ - m_20186_());
        rig.m_128347_("PinBZ", pinB.f_82481_ - m_20189_());
        f_19804_.m_135381_(TREE_ATTACK, rig);
    }

    /**
     * Any key in the rig counts, so a rig holding only pins still makes this true.
     */
    public boolean isTreeAttacker()
    {
        return !treeAttackData().m_128456_();
    }

    public void setHangingPins(ListTag pins)
    {
        CompoundTag rig = treeAttackData().m_6426_();
        rig.m_128365_("HangingPins", pins.m_6426_());
        rig.m_128405_("HangingVersion", 1);
        f_19804_.m_135381_(TREE_ATTACK, rig);
    }

    /**
     * Only the hanging pins are cleared here; other layouts already in the rig stay.
     */
    public void setVisceraRig(CompoundTag suspension)
    {
        CompoundTag rig = treeAttackData().m_6426_();
        rig.m_128473_("HangingPins");
        rig.m_128365_("VisceraRig", suspension.m_6426_());
        rig.m_128405_("HangingVersion", 3);
        f_19804_.m_135381_(TREE_ATTACK, rig);
    }

    /**
     * Clears the other suspension layouts so the rig carries only this one, and resets the delay
     * to zero.
     */
    public void setBellySuspension(CompoundTag suspension)
    {
        CompoundTag rig = treeAttackData().m_6426_();
        rig.m_128473_("HangingPins");
        rig.m_128473_("VisceraRig");
        rig.m_128473_("NotchStrands");
        rig.m_128473_("ReferenceOrgan");
        rig.m_128365_("BellySuspension", suspension.m_6426_());
        rig.m_128405_("Delay", 0);
        rig.m_128405_("HangingVersion", 12);
        f_19804_.m_135381_(TREE_ATTACK, rig);
    }

    public void setNotchStrands(CompoundTag suspension)
    {
        setNotchStrands(suspension, 0);
    }

    /**
     * A negative start tick is stored as 0.
     */
    public void setNotchStrands(CompoundTag suspension, int startTick)
    {
        CompoundTag rig = treeAttackData().m_6426_();
        rig.m_128473_("HangingPins");
        rig.m_128473_("VisceraRig");
        rig.m_128473_("BellySuspension");
        rig.m_128473_("ReferenceOrgan");
        rig.m_128365_("NotchStrands", suspension.m_6426_());
        rig.m_128405_("Delay", Math.max(0, startTick));
        rig.m_128405_("HangingVersion", 16);
        f_19804_.m_135381_(TREE_ATTACK, rig);
    }

    /**
     * Removes all four other layout keys in one loop before storing this one, with no delay.
     */
    public void setReferenceOrgan(CompoundTag suspension)
    {
        CompoundTag rig = treeAttackData().m_6426_();
        for (String key : List.of("HangingPins", "VisceraRig", "BellySuspension", "NotchStrands")) {
            rig.m_128473_(key);
        }
        rig.m_128365_("ReferenceOrgan", suspension.m_6426_());
        rig.m_128405_("Delay", 0);
        rig.m_128405_("HangingVersion", 15);
        f_19804_.m_135381_(TREE_ATTACK, rig);
    }

    /**
     * A tree attacker with a set age uses the synced age, plus the partial tick only while moving,
     * so a paused rig renders frozen. Otherwise the age is counted from the game time against the
     * attack start tick.
     */
    public double attackAge(float partial)
    {
        if (isTreeAttacker() && f_19804_.m_135370_(TREE_AGE) != Integer.MIN_VALUE) {
            return f_19804_.m_135370_(TREE_AGE) + (f_19804_.m_135370_(TREE_MOVING) ? partial : 0.0);
        }
        return (double) (m_9236_().m_46467_() - f_19804_.m_135370_(ATTACK_BORN)) + partial;
    }

    /**
     * The previous age is read before overwriting so effects fire only when the age actually
     * changes.
     */
    public void setTreeAttackAge(int age, boolean moving)
    {
        int previous = f_19804_.m_135370_(TREE_AGE);
        f_19804_.m_135381_(TREE_AGE, age);
        f_19804_.m_135381_(TREE_MOVING, moving);

        // Effects need all four conditions: moving, a new age, a "wood" rig and an age that
        // TreeAttackMotion marks as an impact.
        if (!moving || age == previous || !"wood".equals(treeAttackData().m_128461_("Kind")) || !TreeAttackMotion.woodImpact(age)) {
            return;
        }
        if (m_9236_() instanceof ServerLevel server) {
            CompoundTag rig = treeAttackData();
            for (ServerPlayer viewer : server.m_6907_()) {
                // Compares squared distances, so the sound reaches players closer than 128 blocks
                // (16384 squared).
                if (viewer.m_20182_().m_82557_(m_20182_()) < 128.0 * 128.0) {
                    viewer.m_6330_(ModSounds.BREAKING_TREE.get(), SoundSource.BLOCKS, 0.7F, 1.0F);
                }
            }
            // Particles burst at the contact point, whose X/Y/Z offsets were stored relative to
            // the entity by treeAttacker: 24 particles spread 1.2, 1.5 and 1.2 at speed 0.12.
            server.m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50504_.m_49966_()),
                m_20185_() + rig.m_128459_("X"),
                m_20186_() + rig.m_128459_("Y"),
                m_20189_() + rig.m_128459_("Z"),
                24,
                1.2,
                1.5,
                1.2,
                0.12
            );
        }
    }

    /**
     * The age starts at minus the delay and is marked moving, so a delay of 20 gives age -20. The
     * old age is the unset marker, so this first call always counts as a change.
     */
    public static GutsEntity woodenAttacker(ServerLevel level, Vec3 base, Vec3 contact, Vec3 outward, float width, int delay)
    {
        GutsEntity entity = treeAttacker(level, base, contact, outward, width, delay);
        CompoundTag rig = entity.treeAttackData().m_6426_();
        rig.m_128359_("Kind", "wood");
        rig.m_128405_("Delay", delay);
        entity.f_19804_.m_135381_(TREE_ATTACK, rig);
        entity.setTreeAttackAge(-delay, true);
        return entity;
    }

    /**
     * The contact point sits straight above the landing spot by the drop height and the outward
     * direction is fixed at -Z. The drop height is also stored for later use.
     */
    public static GutsEntity expelledOrgan(
        ServerLevel level,
        Vec3 landing,
        float size,
        float height,
        int delay
    ) {
        GutsEntity entity = treeAttacker(
            level,
            landing,
            landing.m_82520_(0.0, height, 0.0),
            new Vec3(0.0, 0.0, -1.0),
            size,
            delay
        );
        CompoundTag rig = entity.treeAttackData().m_6426_();
        rig.m_128359_("Kind", "organ");
        rig.m_128405_("Delay", delay);
        rig.m_128350_("DropHeight", height);
        entity.f_19804_.m_135381_(TREE_ATTACK, rig);
        entity.setTreeAttackAge(-delay, true);
        return entity;
    }

    /**
     * Sets the position, size and a start tick offset by the delay, then a fresh rig. The contact
     * point is kept relative to the base: base (0,60,0) and contact (1,63,2) store X 1, Y 3, Z 2.
     * Only the X and Z of the outward vector are kept.
     */
    public static GutsEntity treeAttacker(ServerLevel level, Vec3 base, Vec3 contact, Vec3 outward, float width, int delay)
    {
        GutsEntity entity = new GutsEntity(ModEntities.GUTS.get(), level);
        entity.m_146884_(base);
        entity.f_19804_.m_135381_(SIZE, width);
        entity.f_19804_.m_135381_(ATTACK_BORN, level.m_46467_() + delay);
        CompoundTag rig = new CompoundTag();
        Vec3 end = contact.m_82546_(base);
        rig.m_128347_("X", end.f_82479_);
        rig.m_128347_("Y", end.f_82480_);
        rig.m_128347_("Z", end.f_82481_);
        rig.m_128347_("OutX", outward.f_82479_);
        rig.m_128347_("OutZ", outward.f_82481_);
        rig.m_128350_("Width", width);
        entity.f_19804_.m_135381_(TREE_ATTACK, rig);
        return entity;
    }

    /**
     * True once a start tick has been set, since the default is Long.MIN_VALUE.
     */
    public boolean isAttackOrgan()
    {
        return f_19804_.m_135370_(ATTACK_BORN) != Long.MIN_VALUE;
    }

    /**
     * Ticks since the start tick are scaled over 140 ticks, clamped to 0..1 and eased with
     * smoothstep. Example: 35 ticks gives 0.25, then 0.0625 × 2.5 = 0.15625; 70 ticks gives 0.5.
     */
    public float attackProgress(float partial)
    {
        if (!isAttackOrgan()) {
            return 1.0F;
        }
        // Before the start tick the raw value is negative and clamps to 0, so a delayed organ
        // stays unseen at zero progress.
        float value = Mth.m_14036_((m_9236_().m_46467_() - f_19804_.m_135370_(ATTACK_BORN) + partial) / 140.0F, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Lies flat with zero pitch and roll, unlike the plain create overload.
     */
    public static GutsEntity attackOrgan(ServerLevel level, BlockPos root, float yaw, float size, int delayTicks)
    {
        GutsEntity entity = create(level, root, yaw, 0.0F, 0.0F, size);
        entity.f_19804_.m_135381_(ATTACK_BORN, level.m_46467_() + delayTicks);
        return entity;
    }

    /**
     * Builds a plain strand and then adds tentacle fields: a birth tick offset by the delay and a
     * fixed 160 growth ticks.
     */
    public static GutsEntity tentacle(ServerLevel level, List<Vec3> points, float radius, int delayTicks)
    {
        GutsEntity entity = strand(level, points, radius, false);
        CompoundTag data = entity.strandData().m_6426_();
        data.m_128379_("Tentacle", true);
        data.m_128356_("Born", level.m_46467_() + delayTicks);
        data.m_128405_("GrowthTicks", 160);
        entity.f_19804_.m_135381_(STRAND, data);
        return entity;
    }

    /**
     * Sets two base Entity flags on every instance, including those the game builds when loading
     * or spawning on the client.
     */
    public GutsEntity(EntityType<? extends GutsEntity> type, Level level)
    {
        super(type, level);
        f_19794_ = true;
        f_19811_ = true;
    }

    /**
     * Uses pitch 90 and no roll.
     */
    public static GutsEntity create(ServerLevel level, BlockPos where, float yaw, float size)
    {
        return create(level, where, yaw, 90.0F, 0.0F, size);
    }

    public static GutsEntity create(ServerLevel level, BlockPos where, float yaw, float pitch, float roll, float size)
    {
        GutsEntity guts = new GutsEntity(ModEntities.GUTS.get(), level);
        // Centers the entity on the block and lifts it 0.035 above the block's base.
        guts.m_7678_(where.m_123341_() + 0.5, where.m_123342_() + 0.035, where.m_123343_() + 0.5, yaw, pitch);
        guts.f_19804_.m_135381_(SIZE, size);
        guts.f_19804_.m_135381_(ROLL, roll);
        return guts;
    }

    public float size()
    {
        return f_19804_.m_135370_(SIZE);
    }

    public float roll()
    {
        return f_19804_.m_135370_(ROLL);
    }

    /**
     * No per-tick logic, so the entity never moves or changes on its own; all change comes from
     * the setters.
     */
    @Override
    public void m_8119_()
    {
    }

    @Override
    protected void m_8097_()
    {
        f_19804_.m_135372_(SIZE, 1.0F);
        f_19804_.m_135372_(ROLL, 0.0F);
        f_19804_.m_135372_(STRAND, new CompoundTag());
        f_19804_.m_135372_(ATTACK_BORN, Long.MIN_VALUE);
        f_19804_.m_135372_(TREE_ATTACK, new CompoundTag());
        f_19804_.m_135372_(TREE_AGE, Integer.MIN_VALUE);
        f_19804_.m_135372_(TREE_MOVING, false);
    }

    /**
     * A missing size falls back to 1. A missing start tick or tree age falls back to its unset
     * marker, so a saved plain piece loads as plain again.
     */
    @Override
    protected void m_7378_(CompoundTag tag)
    {
        f_19804_.m_135381_(SIZE, tag.m_128441_("Size")
            ? tag.m_128457_("Size")
            : 1.0F);
        f_19804_.m_135381_(ROLL, tag.m_128457_("Roll"));
        f_19804_.m_135381_(STRAND, tag.m_128469_("Strand"));
        f_19804_.m_135381_(ATTACK_BORN, tag.m_128441_("AttackBorn")
            ? tag.m_128454_("AttackBorn")
            : Long.MIN_VALUE);
        f_19804_.m_135381_(TREE_ATTACK, tag.m_128469_("TreeAttack"));
        f_19804_.m_135381_(TREE_AGE, tag.m_128441_("TreeAge") ? tag.m_128451_("TreeAge") : Integer.MIN_VALUE);
        // Motion is never restored from disk; the age stays paused until setTreeAttackAge is
        // called with moving set.
        f_19804_.m_135381_(TREE_MOVING, false);
    }

    @Override
    protected void m_7380_(CompoundTag tag)
    {
        tag.m_128350_("Size", size());
        tag.m_128350_("Roll", roll());
        tag.m_128365_("Strand", strandData());
        // Optional keys are written only when set, matching the fallbacks in m_7378_.
        if (isAttackOrgan()) {
            tag.m_128356_("AttackBorn", f_19804_.m_135370_(ATTACK_BORN));
        }
        if (isTreeAttacker()) {
            tag.m_128365_("TreeAttack", treeAttackData());
        }
        if (f_19804_.m_135370_(TREE_AGE) != Integer.MIN_VALUE) {
            tag.m_128405_("TreeAge", f_19804_.m_135370_(TREE_AGE));
        }
    }

    /**
     * Returning true for every distance keeps the entity rendered however far the viewer is.
     */
    @Override
    public boolean m_6783_(double distance)
    {
        return true;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_()
    {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
