/*
 * Builds and registers the Brigadier tree for /mana and carries out each branch against per-player
 * data attachments: mana data, spell book and passives. Most executing branches follow one path:
 * resolve the target players, change their attachment data, normalize core capacity, re-apply
 * vessel attributes, sync the client through ModNetwork, then report a translatable message whose
 * count is also the command result. The set, fill, heal and reset branches share that path through
 * apply and applyToPlayers. The cheat, refine and give branches repeat those same steps in their
 * own loops. Bare /mana and info use showStatus and its small formatting helpers, which build a
 * read-only chat readout.
 */
package com.solsaren.command;

import com.solsaren.compat.ExternalCostLine;
import com.solsaren.compat.MagicAdapters;
import com.solsaren.core.CircleTier;
import com.solsaren.core.CoreModel;
import com.solsaren.core.ManaData;
import com.solsaren.core.Refinement;
import com.solsaren.core.Refinements;
import com.solsaren.core.VesselTier;
import com.solsaren.network.ModNetwork;
import com.solsaren.passive.Passive;
import com.solsaren.passive.PassiveData;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.registry.ModRegistries;
import com.solsaren.server.BreakthroughHandler;
import com.solsaren.server.CultivationRules;
import com.solsaren.server.MeditationHandler;
import com.solsaren.server.RefinementHandler;
import com.solsaren.server.TrialHandler;
import com.solsaren.server.VesselStrainHandler;
import com.solsaren.spell.Modifier;
import com.solsaren.spell.Sigil;
import com.solsaren.spell.SpellBook;
import com.solsaren.spell.SpellRecipe;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The {@code /mana} command tree. Bare {@code /mana} shows the caller's own status; every
 * subcommand needs permission level 2.
 * <ul>
 *   <li>{@code info <target>} — status readout of another player.</li>
 *   <li>{@code set capacity|circle|vessel|mana|heat N} — set one value directly.</li>
 *   <li>{@code fill} — restore mana.</li>
 *   <li>{@code heal} — clear the Core Fracture and any Hemorrhage, and zero body heat.</li>
 *   <li>{@code reset} — reset the mana data, ending meditation and any trial.</li>
 *   <li>{@code refine give|remove <refinement>} — grant or strip one refinement (or {@code all}).</li>
 *   <li>{@code sigil give|forget} — hand out a sigil (or {@code all}) or wipe the spell book.</li>
 *   <li>{@code passive give|forget} — hand out a passive (or {@code all}) or wipe them.</li>
 *   <li>{@code cheat all|unlock|spells|modifiers N|cooldowns} — the testing shortcuts.</li>
 *   <li>{@code trial start|stop} — force or abort the guardian trial for the next circle.</li>
 * </ul>
 */
public final class ManaCommands {
    /**
     * Passed to every subcommand's requires predicate. Brigadier drops a node whose requires check
     * fails from both suggestions and execution, so lower-level sources only ever reach bare
     * /mana.
     */
    private static final int OP_LEVEL = 2;

    /**
     * Built once when the class initializes and shared by both refine branches, unlike the sigil
     * and passive suggestion lists, which are rebuilt on every request.
     */
    private static final List<String> REFINEMENT_IDS = refinementIds();
    /**
     * The lambda reads the field when suggestions are requested, so it always sees the list built
     * above.
     */
    private static final SuggestionProvider<CommandSourceStack> REFINEMENT_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.suggest(REFINEMENT_IDS, builder);

    private ManaCommands() {
    }

    /**
     * Puts "all" first, then each refinement id in Refinement.VALUES order, which is the order
     * players see in tab completion.
     */
    private static List<String> refinementIds() {
        List<String> ids = new ArrayList<>();
        ids.add("all");
        for (Refinement refinement : Refinement.VALUES) {
            ids.add(refinement.id());
        }
        // Copied into an unmodifiable list so the shared static list cannot be changed by a
        // caller.
        return List.copyOf(ids);
    }

    /**
     * Called with the command registration event, and registers the whole tree in a single
     * dispatcher.register call. Every leaf that takes targets uses the argument name "targets",
     * because apply, applyToPlayers, cheat, refine, trial and the give methods all read it under
     * that name.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Bare /mana uses getPlayerOrException, so a non-player source such as the console gets a
        // command error there and must use info with a target instead.
        dispatcher.register(Commands.literal("mana")
                .executes(ctx -> showStatus(
                        ctx.getSource(), ctx.getSource().getPlayerOrException()))

                .then(Commands.literal("info")
                        .requires(source -> source.hasPermission(OP_LEVEL))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> showStatus(
                                        ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "target")))))

                .then(Commands.literal("set")
                        .requires(source -> source.hasPermission(OP_LEVEL))
                        .then(circleSetter())
                        .then(doubleSetter("capacity", 1.0, 1_000_000_000_000_000.0,
                                ManaData::setCoreCapacity))
                        .then(intSetter("vessel", 0, VesselTier.maxId(), ManaData::setVesselTier))
                        .then(doubleSetter("mana", 0.0, Double.MAX_VALUE, ManaData::setMana))
                        .then(doubleSetter("heat", 0.0, ManaData.MAX_PERCENT, ManaData::setBodyHeat)))

                .then(Commands.literal("fill")
                        .requires(source -> source.hasPermission(OP_LEVEL))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> apply(ctx, "fill",
                                        data -> data.setMana(data.maxMana())))))

                .then(Commands.literal("heal")
                        .requires(source -> source.hasPermission(OP_LEVEL))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> applyToPlayers(ctx, "heal", (player, data) -> {
                                    // The heal branch clears the fracture countdown and body heat
                                    // on the data, then strips both effects from the entity
                                    // itself. applyToPlayers then normalizes capacity, re-applies
                                    // vessel attributes and syncs the result.
                                    data.setFractureTicks(0);
                                    data.setBodyHeat(0.0);
                                    player.removeEffect(ModRegistries.CORE_FRACTURE);
                                    player.removeEffect(ModRegistries.HEMORRHAGE);
                                }))))

                .then(Commands.literal("reset")
                        .requires(source -> source.hasPermission(OP_LEVEL))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> applyToPlayers(ctx, "reset", (player, data) -> {
                                    // resetAll only touches the data. Meditation and any running
                                    // trial are held by their handlers, so they are released and
                                    // aborted here so they do not keep acting on a freshly reset
                                    // player.
                                    data.resetAll();
                                    MeditationHandler.release(player);
                                    TrialHandler.abort(player);
                                    player.removeEffect(ModRegistries.CORE_FRACTURE);
                                    player.removeEffect(ModRegistries.HEMORRHAGE);
                                }))))

                .then(Commands.literal("refine")
                        .requires(source -> source.hasPermission(OP_LEVEL))
                        .then(Commands.literal("give")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .then(Commands.argument("refinement",
                                                        StringArgumentType.word())
                                                .suggests(REFINEMENT_SUGGESTIONS)
                                                .executes(ctx -> refine(ctx, true)))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .then(Commands.argument("refinement",
                                                        StringArgumentType.word())
                                                .suggests(REFINEMENT_SUGGESTIONS)
                                                .executes(ctx -> refine(ctx, false))))))

                .then(sigilNode())
                .then(cheatNode())
                .then(passiveNode())

                .then(Commands.literal("trial")
                        .requires(source -> source.hasPermission(OP_LEVEL))
                        .then(Commands.literal("start")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(ctx -> trial(ctx, true))))
                        .then(Commands.literal("stop")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(ctx -> trial(ctx, false)))))
        );
    }

    /** Suggests {@code all} and every sigil id. */
    private static final SuggestionProvider<CommandSourceStack> SIGIL_SUGGESTIONS =
            (context, builder) -> {
                // Rebuilt on each suggestion request, with "all" first and then every sigil id in
                // Sigil.VALUES order.
                List<String> ids = new ArrayList<>();
                ids.add("all");
                for (Sigil sigil : Sigil.VALUES) {
                    ids.add(sigil.id());
                }
                return SharedSuggestionProvider.suggest(ids, builder);
            };

    /**
     * Same pattern as the sigil suggestions, listing "all" first and then each passive id.
     */
    private static final SuggestionProvider<CommandSourceStack> PASSIVE_SUGGESTIONS =
            (context, builder) -> {
                // Rebuilt on every request, so the list always matches Passive.VALUES.
                List<String> ids = new ArrayList<>();
                ids.add("all");
                for (Passive passive : Passive.VALUES) {
                    ids.add(passive.id());
                }
                return SharedSuggestionProvider.suggest(ids, builder);
            };

    /**
     * Builds the sigil subtree: give goes to giveSigil, and forget wipes each target's spell book
     * inline.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> sigilNode() {
        return Commands.literal("sigil")
                .requires(source -> source.hasPermission(OP_LEVEL))
                .then(Commands.literal("give")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("sigil", StringArgumentType.word())
                                        .suggests(SIGIL_SUGGESTIONS)
                                        .executes(ManaCommands::giveSigil))))
                .then(Commands.literal("forget")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> {
                                    // Fails through EntityArgument before anything changes if the
                                    // selector cannot be resolved.
                                    Collection<ServerPlayer> targets =
                                            EntityArgument.getPlayers(ctx, "targets");
                                    for (ServerPlayer player : targets) {
                                        SpellBook book = player.getData(
                                                AttachmentRegistries.SPELL_BOOK);
                                        // Each book is synced right after it is wiped, so the
                                        // client never keeps spells the server has removed.
                                        book.forgetAll();
                                        ModNetwork.syncSpells(player, book);
                                    }
                                    // The count is the number of targets, whether or not a book
                                    // held anything, and it is also returned as the command
                                    // result.
                                    int count = targets.size();
                                    ctx.getSource().sendSuccess(
                                            () -> Component.translatable(
                                                    "mana_awakened.command.sigil.forget", count),
                                            true);
                                    return count;
                                })));
    }

    /**
     * {@code /mana cheat} — testing shortcuts for circle, unlocks, spells, modifiers and cooldowns.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> cheatNode() {
        // Every branch funnels into cheat with a mode string. Only modifiers reads the level
        // argument (0 to 99); the others pass 0, which cheat ignores for them.
        return Commands.literal("cheat")
                .requires(source -> source.hasPermission(OP_LEVEL))
                .then(Commands.literal("all")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> cheat(ctx, "all", 0))))
                .then(Commands.literal("unlock")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> cheat(ctx, "unlock", 0))))
                .then(Commands.literal("spells")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> cheat(ctx, "spells", 0))))
                .then(Commands.literal("modifiers")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("level",
                                                com.mojang.brigadier.arguments
                                                        .IntegerArgumentType.integer(0, 99))
                                        .executes(ctx -> cheat(ctx, "modifiers",
                                                com.mojang.brigadier.arguments
                                                        .IntegerArgumentType.getInteger(ctx,
                                                        "level"))))))
                .then(Commands.literal("cooldowns")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> cheat(ctx, "cooldowns", 0))));
    }

    /**
     * Applies one testing mode to each target. The "all" mode runs the circle, vessel and capacity
     * setup, unlock, spells and cooldowns steps, but not modifiers, which needs an explicit level.
     * The steps run in a fixed order: unlock comes before spells, so in "all" mode the spells step
     * can see sigils unlocked in the same pass. Run alone, "spells" only makes spells for sigils
     * that were already unlocked.
     */
    private static int cheat(CommandContext<CommandSourceStack> ctx, String what, int level)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Resolved once up front, and the same collection supplies the count reported at the end.
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        boolean all = what.equals("all");
        for (ServerPlayer player : targets) {
            // Both attachments are fetched for every mode, because the final sync and
            // normalization steps run for every target whatever the mode.
            ManaData data = player.getData(AttachmentRegistries.MANA_DATA);
            SpellBook book = player.getData(AttachmentRegistries.SPELL_BOOK);

            if (all) {
                // The circle goes to the top tier, and capacity to the minimum entry capacity for
                // that tier, so the pair starts at a consistent entry point before normalization.
                data.setCircle(CircleTier.MAX_CIRCLE);
                data.setCoreCapacity(CultivationRules.minimumEntryCapacity(CircleTier.MAX_CIRCLE));
                // VesselTier.maxId() is also the upper bound of the set vessel command, so this
                // picks the highest vessel that command accepts.
                data.setVesselTier(VesselTier.maxId());
            }
            if (all || what.equals("unlock")) {
                for (Sigil sigil : Sigil.VALUES) {
                    book.unlock(sigil);
                }
                // Unlocking also teaches every passive.
                PassiveData passives = player.getData(AttachmentRegistries.PASSIVES);
                for (Passive passive : Passive.VALUES) {
                    passives.learn(passive);
                }
                // Passives have their own sync channel, so they are pushed here rather than by the
                // spell or mana sync at the end.
                ModNetwork.syncPassives(player, passives);
                // Refinements are granted through RefinementHandler rather than set on the data.
                for (Refinement refinement : Refinement.VALUES) {
                    RefinementHandler.grant(player, data, refinement);
                }
            }
            if (all || what.equals("spells")) {
                // One spell for each unlocked sigil that has none yet, while the book has room.
                for (Sigil sigil : Sigil.VALUES) {
                    // Scans the whole spell list without breaking early. One match is enough to
                    // skip creating a spell for this sigil.
                    boolean has = false;
                    for (SpellRecipe recipe : book.spells()) {
                        has |= recipe.sigil() == sigil;
                    }
                    // canCreate is checked again for each sigil, so once the book is full the
                    // remaining sigils are skipped silently.
                    if (!has && book.isUnlocked(sigil) && book.canCreate()) {
                        book.create(sigil, null);
                    }
                }
            }
            if (what.equals("modifiers")) {
                // Sets each modifier on every spell, capped by the circle's limit; level 0 clears
                // them all regardless of the circle.
                for (SpellRecipe recipe : book.spells()) {
                    for (Modifier modifier : Modifier.VALUES) {
                        // The range modifier is skipped at every level, including 0.
                        if (modifier == Modifier.RANGE) {
                            continue; // Range is left untouched.
                        }
                        // For example, level 7 with a cap of 3 at the current circle writes 3. A
                        // modifier whose minCircle is above the player's circle is skipped unless
                        // the level is 0, in which case it is still written with min(0, cap).
                        if (level == 0 || data.circle() >= modifier.minCircle()) {
                            recipe.setLevel(modifier,
                                    Math.min(level, modifier.cap(data.circle())));
                        }
                    }
                }
            }
            if (all || what.equals("cooldowns")) {
                for (SpellRecipe recipe : book.spells()) {
                    // Clears the cooldown on every existing spell, keyed by the spell's id.
                    book.setCooldown(recipe.id(), 0);
                }
            }

            // Marked dirty and synced for every mode, even ones that did not touch the book, such
            // as a plain unlock with no spells.
            book.markDirty();
            ModNetwork.syncSpells(player, book);
            // Normalization and attribute refresh run after all the data changes in this pass, so
            // they see the final circle, capacity, vessel and refinements together.
            CultivationRules.normalizeCapacity(data);
            // Re-apply the vessel attributes so they match the changed data.
            VesselStrainHandler.applyVesselAttributes(player, data);
            if (all) {
                // The fill comes after normalization and the attribute refresh, so maxMana is read
                // from the capacity as it was finally left.
                data.setMana(data.maxMana());
            }
            // Sent last, so the client gets the mana data after every change above, including the
            // fill.
            ModNetwork.syncNow(player, data);
        }
        // Counts targets, not players that actually changed, and the mode name picks the message
        // key, for example mana_awakened.command.cheat.spells.
        int count = targets.size();
        ctx.getSource().sendSuccess(
                () -> Component.translatable("mana_awakened.command.cheat." + what, count), true);
        return count;
    }

    /**
     * Gives one sigil or all of them to each target and tallies how each give call turned out. The
     * id is lowercased with Locale.ROOT, so "ALL" or "Fire" match the lowercase ids regardless of
     * the server's locale.
     */
    private static int giveSigil(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        String id = StringArgumentType.getString(ctx, "sigil").toLowerCase(java.util.Locale.ROOT);
        boolean all = id.equals("all");
        Sigil chosen = all ? null : Sigil.byId(id);
        // An unknown id is rejected before the target selector is resolved, and returns 0, so
        // nothing is changed and the command reports failure.
        if (!all && chosen == null) {
            ctx.getSource().sendFailure(
                    Component.translatable("mana_awakened.command.sigil.unknown", id));
            return 0;
        }
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        // One counter per SpellBook.Given outcome, indexed by ordinal and summed over every player
        // and sigil pair handled below.
        int[] given = new int[SpellBook.Given.values().length];
        for (ServerPlayer player : targets) {
            SpellBook book = player.getData(AttachmentRegistries.SPELL_BOOK);
            for (Sigil sigil : Sigil.VALUES) {
                if (all || sigil == chosen) {
                    // The result of each give call picks which counter goes up.
                    given[book.give(sigil).ordinal()]++;
                }
            }
            // Synced once per player after all of that player's sigils are handled.
            ModNetwork.syncSpells(player, book);
        }
        // chosen is only null here in "all" mode, because unknown ids have already returned. That
        // mode reports a single message with the target count and ignores the per-outcome tallies.
        if (chosen == null) {
            Component everything = Component.translatable("mana_awakened.command.sigil.everything");
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("mana_awakened.command.sigil.give", everything,
                            targets.size()), true);
        } else {
            // One message per outcome, each counting the players it applied to.
            Component label = chosen.displayName();
            // For example, three targets where two newly unlock the sigil and one already had it
            // produce a give message counting 2 and an already message counting 1. The spell_made
            // message is skipped because its count is 0.
            reportGiven(ctx, "mana_awakened.command.sigil.give", label,
                    given[SpellBook.Given.UNLOCKED.ordinal()]);
            reportGiven(ctx, "mana_awakened.command.sigil.spell_made", label,
                    given[SpellBook.Given.SPELL_MADE.ordinal()]);
            reportGiven(ctx, "mana_awakened.command.sigil.already", label,
                    given[SpellBook.Given.ALREADY.ordinal()]);
        }
        // Returns the target count even when every player already had the sigil.
        return targets.size();
    }

    /**
     * Sends nothing for a zero count, so only outcomes that actually happened show up in chat.
     */
    private static void reportGiven(CommandContext<CommandSourceStack> ctx, String key,
            Component label, int players) {
        if (players > 0) {
            // Passing true broadcasts the feedback to other operators as well as the caller.
            ctx.getSource().sendSuccess(() -> Component.translatable(key, label, players), true);
        }
    }

    /**
     * Builds the passive subtree, mirroring sigilNode: give goes to givePassive, and forget wipes
     * each target's passives inline.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> passiveNode() {
        return Commands.literal("passive")
                .requires(source -> source.hasPermission(OP_LEVEL))
                .then(Commands.literal("give")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("passive", StringArgumentType.word())
                                        .suggests(PASSIVE_SUGGESTIONS)
                                        .executes(ManaCommands::givePassive))))
                .then(Commands.literal("forget")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> {
                                    Collection<ServerPlayer> targets =
                                            EntityArgument.getPlayers(ctx, "targets");
                                    for (ServerPlayer player : targets) {
                                        PassiveData data =
                                                player.getData(AttachmentRegistries.PASSIVES);
                                        // Each player's passives are synced right after the wipe
                                        // so the client drops them too.
                                        data.forgetAll();
                                        ModNetwork.syncPassives(player, data);
                                    }
                                    int count = targets.size();
                                    ctx.getSource().sendSuccess(
                                            () -> Component.translatable(
                                                    "mana_awakened.command.passive.forget", count),
                                            true);
                                    // Returns the number of targets, which is also the count shown
                                    // in the message.
                                    return count;
                                })));
    }

    /**
     * Same id handling as giveSigil, lowercased with Locale.ROOT and rejected before target
     * resolution. Unlike giveSigil, it does not track per-outcome results and sends one message
     * whatever learn did.
     */
    private static int givePassive(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        String id = StringArgumentType.getString(ctx, "passive")
                .toLowerCase(java.util.Locale.ROOT);
        boolean all = id.equals("all");
        Passive chosen = all ? null : Passive.byId(id);
        if (!all && chosen == null) {
            ctx.getSource().sendFailure(
                    Component.translatable("mana_awakened.command.passive.unknown", id));
            return 0;
        }
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        for (ServerPlayer player : targets) {
            PassiveData data = player.getData(AttachmentRegistries.PASSIVES);
            for (Passive passive : Passive.VALUES) {
                // In "all" mode every passive is learned, otherwise only the one equal to chosen.
                if (all || passive == chosen) {
                    data.learn(passive);
                }
            }
            // Synced once per player after the learn loop.
            ModNetwork.syncPassives(player, data);
        }
        // chosen is null only in "all" mode, which gets the generic "everything" label instead of
        // a display name.
        Component label = chosen == null
                ? Component.translatable("mana_awakened.command.passive.everything")
                : chosen.displayName();
        ctx.getSource().sendSuccess(
                () -> Component.translatable("mana_awakened.command.passive.give", label,
                        targets.size()), true);
        return targets.size();
    }

    /**
     * The circle value is limited by Brigadier to CircleTier.MORTAL through MAX_CIRCLE. Without a
     * fullness argument, the branch passes -1.0, which placeOnPath takes as "leave history alone".
     * With one, the value lies between 0 and 1. Both branches then go through apply, so
     * normalization, attributes and sync follow.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> circleSetter() {
        // set circle <targets> <0..10> [fullness 0..1] — with a fullness, every circle below the
        // target is recorded as left at that fullness before the threshold is recomputed.
        return Commands.literal("circle")
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("value", IntegerArgumentType.integer(CircleTier.MORTAL, CircleTier.MAX_CIRCLE))
                                .executes(ctx -> apply(ctx, "set.circle",
                                        data -> placeOnPath(data,
                                                IntegerArgumentType.getInteger(ctx, "value"),
                                                -1.0)))
                                .then(Commands.argument("fullness",
                                                DoubleArgumentType.doubleArg(0.0, 1.0))
                                        .executes(ctx -> apply(ctx, "set.circle",
                                                data -> placeOnPath(data,
                                                        IntegerArgumentType.getInteger(ctx, "value"),
                                                        DoubleArgumentType.getDouble(ctx, "fullness")))))));
    }

    /**
     * Puts a player on {@code circle}. A negative {@code fullness} leaves the fullness history
     * untouched; otherwise every lower circle is recorded as left at {@code fullness}. The
     * threshold is then recomputed from the history and the core capacity set to the entry
     * capacity.
     */
    public static void placeOnPath(ManaData data, int circle, double fullness) {
        // The circle is clamped again here because this method is public and can be called without
        // the command's argument bounds.
        int target = CircleTier.clamp(circle);
        if (fullness >= 0) {
            // The loop is bounded by both the target and CoreModel.CIRCLES, so it never records
            // more entries than the model has circles. For example, target 4 with fullness 0.8
            // records circles 0, 1, 2 and 3 as left at 0.8, and target 0 records nothing.
            for (int left = 0; left < Math.min(target, CoreModel.CIRCLES); left++) {
                data.recordLeaving(left, fullness, false);
            }
        }
        // The circle is stored before the threshold is computed, so the data is in its new circle
        // when thresholdFromHistory runs with the same target.
        data.setCircle(target);
        // The threshold is rebuilt from the fullness history, which, when fullness is negative, is
        // the player's existing history rather than one written above.
        data.setThreshold(CoreModel.thresholdFromHistory(
                CoreModel.configured(), data.fullnessHistory(), target));
        // Set last, after circle and threshold are stored, because entryCapacity is given the
        // whole data object and so sees the updated fields.
        data.setCoreCapacity(CultivationRules.entryCapacity(data));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> intSetter(
            String name, int min, int max, IntSetter setter) {
        return Commands.literal(name)
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("value", IntegerArgumentType.integer(min, max))
                                .executes(ctx -> {
                                    // Read once before the per-player loop and captured by the
                                    // lambda, so every target gets the same value.
                                    int value = IntegerArgumentType.getInteger(ctx, "value");
                                    return apply(ctx, "set." + name,
                                            data -> setter.set(data, value));
                                })));
    }

    /**
     * Double counterpart of intSetter. Every set branch except circle uses it or intSetter, and
     * each set value still passes through applyToPlayers' normalizeCapacity afterwards.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> doubleSetter(
            String name, double min, double max, DoubleSetter setter) {
        return Commands.literal(name)
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(min, max))
                                .executes(ctx -> {
                                    // Read once outside the loop, so all targets receive the
                                    // identical value.
                                    double value = DoubleArgumentType.getDouble(ctx, "value");
                                    return apply(ctx, "set." + name,
                                            data -> setter.set(data, value));
                                })));
    }

    /**
     * Adapts a change that only needs the mana data into the player-aware form applyToPlayers
     * expects, discarding the player.
     */
    private static int apply(CommandContext<CommandSourceStack> ctx, String action,
                             DataAction change) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return applyToPlayers(ctx, action, (player, data) -> change.apply(data));
    }

    /**
     * The shared path for set, fill, heal, reset and circle. For each target it runs the change,
     * normalizes capacity, re-applies vessel attributes and syncs, in that order. The sync comes
     * last so the client receives the data after normalization has adjusted it. The action name is
     * appended to mana_awakened.command. to form the message key.
     */
    private static int applyToPlayers(CommandContext<CommandSourceStack> ctx, String action,
                                      BiConsumer<ServerPlayer, ManaData> change)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        for (ServerPlayer player : targets) {
            ManaData data = player.getData(AttachmentRegistries.MANA_DATA);
            change.accept(player, data);
            // Runs after every change, so values set directly can be adjusted by the cultivation
            // rules before anything is synced.
            CultivationRules.normalizeCapacity(data);
            VesselStrainHandler.applyVesselAttributes(player, data);
            ModNetwork.syncNow(player, data);
        }
        // The count is the number of targets, returned as the command result and shown in the
        // message.
        int count = targets.size();
        ctx.getSource().sendSuccess(
                () -> Component.translatable("mana_awakened.command." + action, count), true);
        return count;
    }

    /**
     * Grants or removes one refinement, or all of them, for each target. It handles its own loop
     * rather than using applyToPlayers because the message needs the refinement label. It still
     * repeats the same normalize, attributes and sync steps afterwards.
     */
    private static int refine(CommandContext<CommandSourceStack> ctx, boolean give)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        String id = StringArgumentType.getString(ctx, "refinement")
                .toLowerCase(java.util.Locale.ROOT);
        boolean all = id.equals("all");
        // Unknown ids fail and return 0 before the targets are resolved, as in giveSigil.
        Refinement chosen = all ? null : Refinement.byId(id);
        if (!all && chosen == null) {
            ctx.getSource().sendFailure(
                    Component.translatable("mana_awakened.command.refine.unknown", id));
            return 0;
        }
        // The label is built once, before the loop, because it only depends on the chosen id.
        Component label = chosen == null
                ? Component.translatable("mana_awakened.command.refine.everything")
                : chosen.displayName();
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        for (ServerPlayer player : targets) {
            ManaData data = player.getData(AttachmentRegistries.MANA_DATA);
            for (Refinement refinement : Refinement.VALUES) {
                if (all || refinement == chosen) {
                    // Granting goes through the handler; removing only revokes it on the data.
                    if (give) {
                        RefinementHandler.grant(player, data, refinement);
                    } else {
                        // Removal only revokes the refinement on the data. Anything a grant set up
                        // through the handler is left to the normalization and attribute refresh
                        // that follow.
                        data.revoke(refinement);
                    }
                }
            }
            // Refinements can change capacity rules and vessel attributes, so both are refreshed
            // before the sync.
            CultivationRules.normalizeCapacity(data);
            VesselStrainHandler.applyVesselAttributes(player, data);
            ModNetwork.syncNow(player, data);
        }
        int count = targets.size();
        ctx.getSource().sendSuccess(
                () -> Component.translatable(
                        give ? "mana_awakened.command.refine.give"
                                : "mana_awakened.command.refine.remove", label, count),
                true);
        return count;
    }

    /**
     * Starts or stops a forced guardian trial per target and returns how many players it acted on,
     * not how many were targeted. Players that cannot be acted on get their own failure message
     * and are skipped without ending the loop.
     */
    private static int trial(CommandContext<CommandSourceStack> ctx, boolean start)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Counts only players where a trial actually started or was aborted.
        int done = 0;
        for (ServerPlayer player : EntityArgument.getPlayers(ctx, "targets")) {
            ManaData data = player.getData(AttachmentRegistries.MANA_DATA);
            if (start) {
                // A transcendent player has no next circle, and an already active trial would be
                // replaced, so both are refused.
                if (data.isTranscendent() || TrialHandler.isActive(player)) {
                    ctx.getSource().sendFailure(Component.translatable(
                            "mana_awakened.command.trial.cannot",
                            player.getDisplayName()));
                    continue;
                }
                // Any pending breakthrough is cancelled before the forced trial starts, so the two
                // flows are never active together. Passing null as the last argument is kept as
                // is.
                BreakthroughHandler.cancel(player, data, null);
                // The trial is for the circle after the current one, for example circle 3 starts
                // the trial for circle 4.
                if (TrialHandler.startForced(player, data.circle() + 1)) {
                    done++;
                } else {
                    ctx.getSource().sendFailure(Component.translatable(
                            "mana_awakened.command.trial.failed",
                            player.getDisplayName()));
                }
            } else if (TrialHandler.isActive(player)) {
                TrialHandler.abort(player);
                done++;
            }
            // Every target is synced, even skipped or failed ones, so the client matches the
            // server state after the attempt.
            ModNetwork.syncNow(player, data);
        }
        // Copied into a local that is never reassigned, because the message supplier below can
        // only capture effectively final variables and done is incremented in the loop.
        int count = done;
        if (count == 0) {
            // A failed start has already reported each player's reason, so only stop adds the
            // general "none" failure.
            if (!start) {
                ctx.getSource().sendFailure(
                        Component.translatable("mana_awakened.command.trial.none"));
            }
            // Returning 0 marks the whole command as failed when nothing was done.
            return 0;
        }
        ctx.getSource().sendSuccess(
                () -> Component.translatable(
                        start ? "mana_awakened.command.trial.start"
                                : "mana_awakened.command.trial.stop", count),
                true);
        // Returns the number of players acted on, which matches the count in the message.
        return done;
    }

    /**
     * Prints the status readout to the source without broadcasting, since each sendSuccess passes
     * false. It always returns 1. The target's capacity is normalized first, so the readout shows
     * the normalized value. That normalization changes the stored data but no sync is sent here.
     */
    private static int showStatus(CommandSourceStack source, ServerPlayer player) {
        ManaData data = player.getData(AttachmentRegistries.MANA_DATA);
        CultivationRules.normalizeCapacity(data);

        source.sendSuccess(() -> Component.translatable("mana_awakened.status.header",
                        player.getDisplayName())
                .withStyle(ChatFormatting.DARK_AQUA), false);
        source.sendSuccess(() -> Component.translatable("mana_awakened.status.circle",
                CircleTier.label(data.circle()),
                data.vessel().displayName().withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.translatable("mana_awakened.status.mana",
                manaText(data)), false);
        // perfectClears is counted as set bits, so a mask of 0b1011 shows 3.
        source.sendSuccess(() -> Component.translatable("mana_awakened.status.purity_heat",
                number(data.purity()), number(ManaData.MAX_PURITY),
                number(data.refinementPurity()),
                Integer.bitCount(data.perfectClears()), percent(data.bodyHeat())), false);
        // Each line is built inside a supplier and sent as its own chat message, in this fixed
        // order.
        source.sendSuccess(() -> breakthroughLine(player, data), false);
        // The guardian count line only appears while a trial is running for this player.
        if (TrialHandler.isActive(player)) {
            source.sendSuccess(() -> Component.translatable(
                            "mana_awakened.status.trial_active",
                            TrialHandler.guardiansLeft(player))
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
        // Always sent, even with no refinements, in which case it shows the "none" note.
        source.sendSuccess(() -> refinementLine(data), false);
        // Training rate and growth multiplier.
        source.sendSuccess(() -> Component.translatable("mana_awakened.status.growth",
                        String.format(Locale.ROOT, "%.3f", CultivationRules.trainingRate(data)),
                        String.format(Locale.ROOT, "%.2f", CultivationRules.growthMultiplier(data)))
                .withStyle(ChatFormatting.AQUA), false);
        // Transcendent players have no next threshold, so the threshold line is left out for them.
        if (!data.isTranscendent()) {
            source.sendSuccess(() -> thresholdLine(data).withStyle(ChatFormatting.AQUA), false);
        }

        // The tempering line only appears when at least one of health, armor or toughness is above
        // zero.
        if (Refinements.health(data) > 0.0 || Refinements.armor(data) > 0.0
                || Refinements.toughness(data) > 0.0) {
            source.sendSuccess(() -> Component.translatable("mana_awakened.status.tempering",
                            number(Refinements.health(data)), number(Refinements.armor(data)),
                            number(Refinements.toughness(data)))
                    .withStyle(ChatFormatting.GOLD), false);
        }
        // Exactly one of the fractured line, with the remaining time, or the stable line is sent.
        source.sendSuccess(() -> data.isFractured()
                ? Component.translatable("mana_awakened.status.core_fractured",
                        clock(data.fractureTicks()))
                        .withStyle(ChatFormatting.RED)
                : Component.translatable("mana_awakened.status.core_stable")
                        .withStyle(ChatFormatting.GREEN), false);

        // Lists the mods currently sharing the mana pool.
        if (MagicAdapters.isEnabled()) {
            // The names of the sharing mods are joined with ", " into one argument for the
            // translation.
            String mods = String.join(", ", MagicAdapters.sharing());
            source.sendSuccess(() -> Component.translatable(
                    "mana_awakened.status.unified", mods).withStyle(ChatFormatting.DARK_PURPLE), false);
        }

        // Cost line from other magic mods, when there is one.
        net.minecraft.network.chat.Component externalCost = ExternalCostLine.line(data);
        // A null result means no external cost line applies, and the line is skipped.
        if (externalCost != null) {
            // The line is copied before styling so the color goes on a fresh component rather than
            // on the one ExternalCostLine returned.
            source.sendSuccess(() -> externalCost.copy().withStyle(ChatFormatting.DARK_PURPLE), false);
        }
        // The result is always 1, no matter how many lines were sent.
        return 1;
    }

    /** Count of held refinements and their names, or a "none" note when there are none. */
    private static net.minecraft.network.chat.MutableComponent refinementLine(ManaData data) {
        // Starts empty and grows in Refinement.VALUES order.
        net.minecraft.network.chat.MutableComponent names =
                net.minecraft.network.chat.Component.empty();
        int count = 0;
        for (Refinement refinement : Refinement.VALUES) {
            if (data.has(refinement)) {
                // A comma separator goes before every name except the first, so three held
                // refinements read "A, B, C".
                if (count > 0) {
                    names.append(net.minecraft.network.chat.Component.literal(", ")
                            .withStyle(ChatFormatting.GRAY));
                }
                // Each name is colored by the color of its refinement kind.
                names.append(refinement.displayName().withStyle(refinement.kind().color()));
                count++;
            }
        }
        // With nothing held, the empty builder is replaced by the "none" note, while the count
        // stays 0.
        if (count == 0) {
            names = net.minecraft.network.chat.Component
                    .translatable("mana_awakened.status.refinements_none")
                    .withStyle(ChatFormatting.DARK_GRAY);
        }
        // Shows count out of the total, for example 2 of Refinement.VALUES.length, followed by the
        // names or the note.
        return net.minecraft.network.chat.Component.translatable("mana_awakened.status.refinements",
                count, Refinement.VALUES.length, names).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Picks one breakthrough line by checking, in order: transcendent, the vessel unable to hold
     * the next circle, ready, then waiting. The first case that matches wins, so a weak vessel
     * hides the chance and readiness.
     */
    private static net.minecraft.network.chat.MutableComponent breakthroughLine(ServerPlayer player,
                                                                                ManaData data) {
        if (data.isTranscendent()) {
            return net.minecraft.network.chat.Component
                    .translatable("mana_awakened.status.breakthrough_max")
                    .withStyle(ChatFormatting.YELLOW);
        }
        // The next circle is current plus one, which is only reached for non-transcendent players.
        int target = data.circle() + 1;
        if (!CultivationRules.vesselCanHold(data, target)) {
            return net.minecraft.network.chat.Component
                    .translatable("mana_awakened.status.breakthrough_vessel", CircleTier.roman(target))
                    .withStyle(ChatFormatting.DARK_RED);
        }
        // The success chance is shown as a whole percent, for example 0.42 becomes "42%".
        String chance = String.format(Locale.ROOT, "%.0f%%",
                CultivationRules.successChance(data) * 100.0);
        CultivationRules.Readiness readiness = CultivationRules.readiness(data);
        if (readiness == CultivationRules.Readiness.READY) {
            // Readiness alone does not decide the wording. TrialHandler chooses whether the ready
            // line mentions a required trial.
            boolean trial = TrialHandler.isRequired(player, data);
            String key = trial ? "mana_awakened.status.breakthrough_ready_trial"
                    : "mana_awakened.status.breakthrough_ready";
            return net.minecraft.network.chat.Component.translatable(key, chance)
                    .withStyle(ChatFormatting.GOLD);
        }
        // The waiting line shows readiness's own message together with the chance.
        return net.minecraft.network.chat.Component.translatable(
                        "mana_awakened.status.breakthrough_waiting", readiness.message(), chance)
                .withStyle(ChatFormatting.GRAY);
    }

    /**
     * Threshold, ceiling, leaving fullness, training bonus and the next threshold, as one line.
     */
    public static net.minecraft.network.chat.MutableComponent thresholdLine(ManaData data) {
        // The threshold and next threshold are rounded up, and the ceiling is rounded down, before
        // being formatted as whole numbers. For example, a threshold of 1234.2 shows "1,235".
        // Leaving fullness is shown as a whole percent, and the training bonus with two decimals.
        return net.minecraft.network.chat.Component.translatable("mana_awakened.status.threshold",
                whole(Math.ceil(data.threshold())),
                whole(Math.floor(CultivationRules.ceiling(data))),
                String.format(Locale.ROOT, "%.0f", CultivationRules.leavingFullness(data) * 100.0),
                String.format(Locale.ROOT, "%.2f", CultivationRules.trainingBonus(data)),
                whole(Math.ceil(CultivationRules.nextThreshold(data))));
    }

    /**
     * The double-to-long cast drops any fraction and clamps values beyond the long range, so
     * callers round first. For example, 1234567.0 formats as "1,234,567".
     */
    private static String whole(double value) {
        // The ROOT locale keeps the comma grouping the same on every server.
        return String.format(Locale.ROOT, "%,d", (long) value);
    }

    /**
     * The player's mana as text, or {@code ∞} for a transcendent body.
     */
    public static String manaText(ManaData data) {
        // Transcendent players get the infinity sign in place of numbers.
        if (data.isTranscendent()) {
            // Returned as is, so callers get no numbers for a transcendent body.
            return "∞";
        }
        // Mana and maximum are floored to whole numbers.
        return String.format(Locale.ROOT, "%,d / %,d (%.0f%%)",
                (long) Math.floor(data.mana()), (long) Math.floor(data.maxMana()),
                data.manaFraction() * 100.0);
    }

    /**
     * The value is taken as already a percentage. For example, 12.34 becomes "12.3%".
     */
    private static String percent(double value) {
        // Formatted with the ROOT locale, so the decimal point is always a dot.
        return String.format(Locale.ROOT, "%.1f%%", value);
    }

    /**
     * Whole values print without a decimal and others with one, for example 7.0 gives "7" and 2.5
     * gives "2.5".
     */
    private static String number(double value) {
        return value == Math.rint(value)
                ? String.format(Locale.ROOT, "%.0f", value)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Turns ticks into minutes and seconds at 20 ticks per second, rounding up.
     */
    private static String clock(int ticks) {
        // Adding 19 rounds up to whole seconds, so 1 tick shows 0:01 and 0 shows 0:00. For
        // example, 1250 ticks is 63 seconds, shown as "1:03".
        int seconds = (ticks + 19) / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Lets intSetter take method references such as ManaData::setVesselTier with a primitive int,
     * so no boxing is needed.
     */
    @FunctionalInterface
    private interface IntSetter {
        /**
         * Receives the value already checked against intSetter's bounds.
         */
        void set(ManaData data, int value);
    }

    /**
     * The double counterpart, used for capacity, mana and heat.
     */
    @FunctionalInterface
    private interface DoubleSetter {
        /**
         * Receives the value already checked against doubleSetter's bounds.
         */
        void set(ManaData data, double value);
    }

    /**
     * A change that needs only the mana data. apply wraps it for applyToPlayers.
     */
    @FunctionalInterface
    private interface DataAction {
        /**
         * Mutates the data in place, and any return value would be ignored.
         */
        void apply(ManaData data);
    }
}
