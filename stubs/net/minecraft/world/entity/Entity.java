// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() { return destroy; }
        public boolean m_146966_() { return save; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid;
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216335_(java.util.concurrent.ThreadLocalRandom.current().nextLong());

    public int f_19797_;
    public boolean f_19794_;
    public boolean f_19811_;
    public boolean f_19864_;
    public boolean f_19803_ = true;
    public float f_19789_;
    public boolean f_19862_, f_19863_;
    public double f_19854_, f_19855_, f_19856_;
    public float f_19859_, f_19860_;

    private Vec3 position = new Vec3(0, 0, 0);
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private float yRot, xRot;
    private EntityDimensions dimensions;
    private AABB bb;
    private boolean onGround;
    private boolean silent, noGravity, invulnerable;
    private int airSupply = 300;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0, 0, 0);
    }

    // ---- hooks the mod's entities override ----
    protected abstract void m_8097_();
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);

    public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    public void m_7350_(EntityDataAccessor<?> accessor) {}

    // ---- identity ----
    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public Level m_9236_() { return level; }
    public Level level() { return level; }
    public void m_284535_(Level level) { this.level = level; }
    public DamageSources m_269291_() { return level.m_269111_(); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- tags ----
    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }

    // ---- position ----
    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public BlockPos m_20183_() { return blockPosition; }
    public int m_146904_() { return blockPosition.m_123342_(); }
    public ChunkPos m_146902_() { return new ChunkPos(blockPosition); }

    public float m_20192_() { return dimensions.f_20378_ * 0.85F; }
    public double m_20188_() { return position.f_82480_ + m_20192_(); }
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }

    /** The position between the last tick's and this tick's. */
    public Vec3 m_20318_(float partialTick) {
        return new Vec3(f_19854_ + (m_20185_() - f_19854_) * partialTick, f_19855_ + (m_20186_() - f_19855_) * partialTick,
                f_19856_ + (m_20189_() - f_19856_) * partialTick);
    }
    public Vec3 m_20299_(float partialTick) { return m_20318_(partialTick).m_82520_(0, m_20192_(), 0); }

    public void m_20343_(double x, double y, double z) {
        if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.m_274561_(x, y, z);
        }
    }

    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        bb = dimensions.m_20393_(x, y, z);
    }

    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public void m_20219_(Vec3 pos) { m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, m_146908_(), m_146909_()); }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = x; f_19855_ = y; f_19856_ = z;
        // The yaw is stored as given; the game's moveTo takes it modulo 360 first.
        m_146922_(yRot);
        m_146926_(xRot);
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, m_146908_(), m_146909_());
    }

    // ---- rotation ----
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }
    public void m_146926_(float xRot) {
        // Clamps every pitch to [-90, 90]; the game's setter stores a finite pitch unchanged and
        // clamps only in moveTo.
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F));
    }
    public float m_6080_() { return 0.0F; }
    public void m_5616_(float yHeadRot) {}
    public void m_5618_(float yBodyRot) {}

    /** The unit look vector for the pitch and yaw, yaw 0 facing +Z. */
    protected final Vec3 m_20171_(float xRot, float yRot) {
        // Exact Math trigonometry here; the game uses Mth's lookup-table sine and cosine, so
        // results can differ slightly.
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        double cy = Math.cos(yaw), sy = Math.sin(yaw), cp = Math.cos(pitch), sp = Math.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }
    public Vec3 m_20154_() { return m_20252_(1.0F); }
    public Vec3 m_20252_(float partialTick) {
        float x = partialTick == 1.0F ? m_146909_() : f_19860_ + (m_146909_() - f_19860_) * partialTick;
        float y = partialTick == 1.0F ? m_146908_() : f_19859_ + (m_146908_() - f_19859_) * partialTick;
        return m_20171_(x, y);
    }

    public Direction m_6350_() {
        switch (Mth.m_14107_(m_146908_() / 90.0 + 0.5) & 3) {
            case 0: return Direction.SOUTH;
            case 1: return Direction.WEST;
            case 2: return Direction.NORTH;
            default: return Direction.EAST;
        }
    }

    // ---- motion ----
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
    }
    public boolean m_20096_() { return onGround; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public void m_183634_() { f_19789_ = 0.0F; }

    /**
     * Moves by the given amount, stopping at blocks that block motion (unless noPhysics is set).
     * The box is swept axis by axis: Y first, then X, then Z.
     */
    public void m_6478_(MoverType type, Vec3 movement) {
        if (f_19794_) {
            m_6034_(m_20185_() + movement.f_82479_, m_20186_() + movement.f_82480_, m_20189_() + movement.f_82481_);
            return;
        }
        // Only whole block cells are tested, as full cubes, with no stepping up onto ledges, and Y
        // then X then Z in every case; the game collides against each block's real shape, steps up
        // onto low ledges and, after Y, sweeps whichever horizontal axis has the larger movement
        // first.
        AABB box = m_20191_();
        double dy = sweep(box, 1, movement.f_82480_);
        box = box.m_82386_(0, dy, 0);
        double dx = sweep(box, 0, movement.f_82479_);
        box = box.m_82386_(dx, 0, 0);
        double dz = sweep(box, 2, movement.f_82481_);
        f_19862_ = dx != movement.f_82479_ || dz != movement.f_82481_;
        f_19863_ = dy != movement.f_82480_;
        onGround = f_19863_ && movement.f_82480_ < 0;
        m_6034_(m_20185_() + dx, m_20186_() + dy, m_20189_() + dz);
        if (onGround) {
            if (f_19789_ > 0) m_7334_(f_19789_);
            f_19789_ = 0;
        } else if (dy < 0) {
            f_19789_ -= (float) dy;
        }
        Vec3 v = deltaMovement;
        if (dx != movement.f_82479_) v = new Vec3(0, v.f_82480_, v.f_82481_);
        if (dz != movement.f_82481_) v = new Vec3(v.f_82479_, v.f_82480_, 0);
        if (f_19863_) v = new Vec3(v.f_82479_, 0, v.f_82481_);
        deltaMovement = v;
    }

    /** Called when the entity lands after falling the given distance. */
    protected void m_7334_(float distance) {}

    /**
     * Any block that is not air and blocks motion counts as a full cube, so slabs, stairs and
     * fences stop the box at whole-block faces, unlike the game.
     */
    protected boolean solidAt(BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && state.m_280555_();
    }

    private double sweep(AABB box, int axis, double amount) {
        if (amount == 0) return 0;
        double[] min = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] max = {box.f_82291_, box.f_82292_, box.f_82293_};
        int a1 = (axis + 1) % 3, a2 = (axis + 2) % 3;
        int lo1 = Mth.m_14107_(min[a1] + 1.0E-7), hi1 = Mth.m_14107_(max[a1] - 1.0E-7);
        int lo2 = Mth.m_14107_(min[a2] + 1.0E-7), hi2 = Mth.m_14107_(max[a2] - 1.0E-7);
        double result = amount;
        if (amount > 0) {
            int start = Mth.m_14107_(max[axis] - 1.0E-7) + 1, end = Mth.m_14107_(max[axis] + amount);
            for (int c = start; c <= end; c++) {
                if (layerBlocked(axis, c, a1, lo1, hi1, a2, lo2, hi2)) { result = Math.min(result, c - max[axis]); break; }
            }
        } else {
            int start = Mth.m_14107_(min[axis] + 1.0E-7) - 1, end = Mth.m_14107_(min[axis] + amount);
            for (int c = start; c >= end; c--) {
                if (layerBlocked(axis, c, a1, lo1, hi1, a2, lo2, hi2)) { result = Math.max(result, c + 1 - min[axis]); break; }
            }
        }
        return result;
    }

    private boolean layerBlocked(int axis, int c, int a1, int lo1, int hi1, int a2, int lo2, int hi2) {
        int[] p = new int[3];
        p[axis] = c;
        for (int i = lo1; i <= hi1; i++) {
            for (int j = lo2; j <= hi2; j++) {
                p[a1] = i;
                p[a2] = j;
                if (solidAt(new BlockPos(p[0], p[1], p[2]))) return true;
            }
        }
        return false;
    }

    // ---- box and dimensions ----
    public AABB m_20191_() { return bb; }
    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }
    public Pose m_20089_() { return Pose.STANDING; }
    public void m_6210_() {
        dimensions = m_6972_(m_20089_());
        bb = dimensions.m_20393_(m_20185_(), m_20186_(), m_20189_());
    }
    public float m_20205_() { return dimensions.f_20377_; }

    // ---- distances ----
    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public double m_20280_(Entity other) { return m_20238_(other.m_20182_()); }
    public double distanceToSqr(Entity other) { return m_20280_(other); }
    public double distanceToSqr(Vec3 pos) { return m_20238_(pos); }

    // ---- air ----
    public int m_6062_() { return 300; }
    public void m_20301_(int air) { airSupply = air; }

    // ---- flags ----
    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; }
    public boolean m_20067_() { return silent; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_5833_() { return false; }
    public boolean m_6097_() { return true; }
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_20159_() { return false; }
    public boolean m_20069_() { return false; }
    public boolean m_6000_(double camX, double camY, double camZ) {
        double dx = m_20185_() - camX, dy = m_20186_() - camY, dz = m_20189_() - camZ;
        return m_6783_(dx * dx + dy * dy + dz * dz);
    }
    public boolean m_6783_(double distanceSq) {
        // Uses the longest side of the box and no view scale; the game averages the three sides
        // and multiplies by the render distance scale.
        double size = bb == null ? 1.0 : Math.max(bb.f_82291_ - bb.f_82288_, Math.max(bb.f_82292_ - bb.f_82289_, bb.f_82293_ - bb.f_82290_));
        if (Double.isNaN(size)) size = 1.0;
        size *= 64.0;
        return distanceSq < size * size;
    }

    // ---- damage ----
    public boolean m_6673_(DamageSource source) {
        // No creative-player check: in the game, a creative player's damage also gets through
        // invulnerability.
        return m_213877_() || invulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        f_19864_ = true;
        return false;
    }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    // ---- lifetime ----
    public boolean m_6084_() { return !m_213877_(); }
    public boolean m_213877_() { return removalReason != null; }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_142687_(RemovalReason reason) {
        // Only records the reason; the game also dismounts and removes passengers, tells the
        // level's entity callback and invalidates capabilities.
        if (removalReason == null) removalReason = reason;
    }
    /** Clears the removal, as when a player or entity reappears in another level. */
    public void m_146912_() { removalReason = null; }

    public void m_8119_() { m_6075_(); }

    /** The start of every tick: remembers the old position and rotation, checks the world's bottom. */
    public void m_6075_() {
        // Besides the void check, the game's base tick also updates water and lava state, fire,
        // freezing and portal time; none of that happens here.
        f_19854_ = m_20185_();
        f_19855_ = m_20186_();
        f_19856_ = m_20189_();
        f_19860_ = m_146909_();
        f_19859_ = m_146908_();
        if (m_20186_() < level.m_141937_() - 64) m_6088_();
        f_19803_ = false;
    }

    /** Falls out of the world. */
    protected void m_6088_() { m_146870_(); }

    // ---- saving ----
    public CompoundTag m_20240_(CompoundTag tag) {
        // Flat PosX/MotionX-style keys and a plain UUID entry, unlike the game's Pos, Motion and
        // Rotation lists and int-array UUID, so this data does not match the game's save layout,
        // and Fire and PortalCooldown are not written.
        tag.m_128347_("PosX", m_20185_());
        tag.m_128347_("PosY", m_20186_());
        tag.m_128347_("PosZ", m_20189_());
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128350_("Yaw", m_146908_());
        tag.m_128350_("Pitch", m_146909_());
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128362_("UUID", uuid);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (invulnerable) tag.m_128379_("Invulnerable", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("Tag", t);
                list.add(entry);
            }
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    /** Saves with the type id; false when the entity's type is not saved or it is removed without saving. */
    public boolean m_20086_(CompoundTag tag) {
        if (removalReason != null && !removalReason.m_146966_()) return false;
        if (!type.m_20584_()) return false;
        tag.m_128359_("id", type.m_20675_());
        m_20240_(tag);
        return true;
    }

    public void m_20258_(CompoundTag tag) {
        // Motion and position are taken as stored; the game zeroes any motion component above 10
        // in size and rejects a non-finite position or rotation.
        m_20334_(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        m_7678_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        f_19789_ = tag.m_128457_("FallDistance");
        onGround = tag.m_128471_("OnGround");
        if (tag.m_128441_("Air")) airSupply = tag.m_128451_("Air");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        invulnerable = tag.m_128471_("Invulnerable");
        tags.clear();
        ListTag list = tag.m_128437_("Tags", 10);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128728_(i).m_128461_("Tag"));
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
        m_7378_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type.m_20675_() + " #" + id + " " + m_20185_() + ", " + m_20186_() + ", " + m_20189_() + "]";
    }
}
