package com.solsaren.block;

import com.solsaren.config.ManaConfig;
import com.solsaren.network.CondenserSettingsPayload;
import com.solsaren.network.CondenserStatePayload;
import com.solsaren.registry.ModRegistries;
import com.solsaren.world.ManaField;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Mana Condenser: an FE buffer that, while it holds enough power, spends its per-tick rate and
 * registers a mana source with the {@link ManaField} over its radius. Rate and radius are tuned from the
 * block's own screen.
 *
 * <p>The energy buffer is <em>public</em>; cables (and other mods' FE) fill it through {@link #storage},
 * which cannot be extracted from. Once it can't afford a tick, the source is removed until power returns.
 * Only the settings are sent to the client with block updates.
 */
public final class ManaCondenserBlockEntity extends BlockEntity {
    public static final int CAPACITY = 400_000;
    /** Slider / spend precision: rate is kept a multiple of 10 FE/t. */
    public static final int RATE_STEP = 10;
    public static final int MIN_RADIUS = 4;
    private static final int MAX_RECEIVE = 20_000;
    private static final double REACH = 8.0;
    /** Client-side set of loaded condensers. */
    private static final Set<ManaCondenserBlockEntity> CLIENT = Collections.newSetFromMap(new IdentityHashMap<>());

    public static int maxRate() { return ManaConfig.SERVER.condenserMaxEnergy.get(); }
    /**
     * Never below MIN_RADIUS, so clampRadius always gets a lower bound that is not above its upper
     * bound.
     */
    public static int maxRadius() { return Math.max(MIN_RADIUS, ManaConfig.SERVER.condenserMaxRadius.get()); }
    public static int defaultRate() { return clampRate(ManaConfig.SERVER.condenserFePerTick.get()); }
    public static int defaultRadius() { return clampRadius(ManaConfig.SERVER.condenserRadius.get()); }
    /**
     * Rounds to the nearest multiple of RATE_STEP, then bounds it to [0, maxRate()]. Examples:
     * 1234 becomes 1230, and 1235 becomes 1240 because round(123.5) is 124.
     */
    public static int clampRate(int r) { return Mth.clamp(Math.round(r / (float) RATE_STEP) * RATE_STEP, 0, maxRate()); }
    public static int clampRadius(int r) { return Mth.clamp(r, MIN_RADIUS, maxRadius()); }

    /**
     * Ambient added at the centre for this rate and radius, scaled against the configured default rate,
     * power and radius. Clamped so it can't climb past the ambient cap. {@code 0} keeps it passive.
     */
    public static double peakFor(int rate, int radius) {
        double p = ManaConfig.SERVER.condenserPower.get();
        double w = ManaConfig.SERVER.condenserFePerTick.get();
        if (p <= 0 || rate <= 0) return 0;
        double ratio = (double) radius / ManaConfig.SERVER.condenserRadius.get();
        // Peak scales with rate and falls with the square of the radius ratio. With a default of
        // 100 FE/t, power 2 and rate 200 at the default radius, the peak is 4; at twice that
        // radius it is 1.
        double peak = (rate / (w / p)) / (ratio * ratio);
        // Capped at maxAmbient - 1 and never negative, even when maxAmbient is below 1.
        return Math.min(peak, Math.max(0, ManaConfig.SERVER.maxAmbient.get() - 1));
    }

    /** True if this rate × radius would push ambient past the cap (epsilon absorbs float round-trip). */
    public static boolean isCapped(int rate, int radius) {
        double p = ManaConfig.SERVER.condenserPower.get();
        if (p <= 0 || rate <= 0) return false;
        double ratio = (double) radius / ManaConfig.SERVER.condenserRadius.get();
        double peak = (rate / (ManaConfig.SERVER.condenserFePerTick.get() / p)) / (ratio * ratio);
        // Uses the same formula as peakFor but without the cap, so it reports when peakFor would
        // clamp.
        return peak > ManaConfig.SERVER.maxAmbient.get() - 1 + 1e-9;
    }

    private int energy;
    /** Tuned per-tick FE + radius: {@code -1} = never set yet → fall back to the configured defaults. */
    private int rate = -1;
    private int radius = -1;
    /** Whether the area is shown on the settings screen (persisted). */
    private boolean showArea;
    /** Server-only: whether the condenser is currently running. */
    private boolean active;
    /** Server-only: whether a source is registered with {@link ManaField} at the current settings. */
    private boolean registered;

    /** Receive-only FE buffer exposed as a capability. */
    public final IEnergyStorage storage = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            // Accepts at most MAX_RECEIVE per call and no more than the remaining space. A
            // negative request accepts 0.
            int accepted = Math.max(0, Math.min(Math.min(toReceive, MAX_RECEIVE), CAPACITY - energy));
            if (!simulate && accepted > 0) {
                energy += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return CAPACITY;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    public ManaCondenserBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.MANA_CONDENSER_BE.get(), pos, state);
    }

    public boolean isActive() { return active; }
    public int energy() { return energy; }
    /** Sets the stored energy, clamped to the capacity. */
    public void setEnergy(int fe) { this.energy = Math.max(0, Math.min(CAPACITY, fe)); setChanged(); }

    public int rate() { return rate < 0 ? defaultRate() : clampRate(rate); }
    public int radius() { return radius < 0 ? defaultRadius() : clampRadius(radius); }
    public boolean showArea() { return showArea; }

    /** Retune from the screen; returns whether anything changed. */
    public boolean apply(int newRate, int newRadius, boolean show) {
        newRate = clampRate(newRate);
        newRadius = clampRadius(newRadius);
        // Compares against the effective values, so resubmitting unchanged settings does not force
        // a re-register or a block update.
        if (newRate == rate() && newRadius == radius() && show == showArea) return false;
        this.rate = newRate;
        this.radius = newRadius;
        this.showArea = show;
        this.registered = false;   // re-register at the new settings next tick
        setChanged();
        sync();
        return true;
    }

    public CondenserStatePayload state() {
        return new CondenserStatePayload(worldPosition, rate(), radius(), showArea, energy, active,
                maxRate(), maxRadius());
    }

    private void sync() {
        if (level != null && !level.isClientSide) {
            BlockState s = getBlockState();
            // Flag 3 notifies neighbours and sends the update packet, which carries getUpdateTag
            // to clients.
            level.sendBlockUpdated(worldPosition, s, s, 3);
        }
    }

    /** Applies a settings set from a player standing within reach, then pushes the authoritative state. */
    public static void handleSettings(ServerPlayer player, CondenserSettingsPayload payload) {
        Level level = player.level();
        BlockPos pos = payload.pos();
        // Ignores unloaded positions and players more than REACH blocks from the block centre. The
        // check compares squared distances.
        if (!level.isLoaded(pos) || player.distanceToSqr(Vec3.atCenterOf(pos)) > REACH * REACH) return;
        if (!(level.getBlockEntity(pos) instanceof ManaCondenserBlockEntity be)) return;
        // When apply is false, the payload only asks for the current state, which is still echoed
        // back.
        if (payload.apply()) be.apply(payload.rate(), payload.radius(), payload.show());
        PacketDistributor.sendToPlayer(player, be.state());   // echo clamps + live energy/active
    }

    /** Client read-only view of every loaded condenser. */
    public static Collection<ManaCondenserBlockEntity> clientInstances() { return CLIENT; }

    public static void clearClientInstances() { CLIENT.clear(); }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && level.isClientSide) CLIENT.add(this);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ManaCondenserBlockEntity be) {
        int cost = be.rate();
        // Runs only if a full tick's cost is stored; a partial amount is kept, not spent. A rate
        // of 0 always leaves it off.
        boolean on = cost > 0 && be.energy >= cost;
        if (on) {
            be.energy -= cost;
            be.setChanged();
        }
        boolean changed = on != be.active;
        // Update on change; re-register a source that wasn't live (load, or just retuned).
        if (changed || (on && !be.registered)) {
            be.active = on;
            if (on) {
                int r = be.radius();
                ManaField.setSource(level, pos, r, peakFor(cost, r));
                be.registered = true;
            } else {
                ManaField.removeSource(level, pos);
                be.registered = false;
            }
            if (changed) {
                // flip the lit state so the block glows only while it runs
                level.setBlock(pos, state.setValue(ManaCondenserBlock.LIT, on), 3);
            }
            be.sync();   // push settings to clients
        }
    }

    @Override
    public void setRemoved() {
        // Only the server tracks sources, and only a registered source is removed.
        if (level != null && !level.isClientSide && registered) {
            ManaField.removeSource(level, worldPosition);
            registered = false;
        }
        CLIENT.remove(this);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("energy", energy);
        if (rate >= 0) tag.putInt("rate", rate);
        if (radius >= 0) tag.putInt("radius", radius);
        tag.putBoolean("show_area", showArea);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Loaded values are bounded here; rate is not re-rounded because rate() and radius() clamp
        // whenever they are read.
        energy = Math.max(0, Math.min(CAPACITY, tag.getInt("energy")));
        rate = tag.contains("rate") ? Math.max(0, tag.getInt("rate")) : -1;
        radius = tag.contains("radius") ? Math.max(MIN_RADIUS, tag.getInt("radius")) : -1;
        showArea = tag.getBoolean("show_area");
        registered = false;   // server tick re-registers next tick
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only settings travel with block updates; energy and active reach the screen through
        // CondenserStatePayload.
        CompoundTag tag = new CompoundTag();
        tag.putInt("rate", rate());
        tag.putInt("radius", radius());
        tag.putBoolean("show_area", showArea);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
