/*
 * Registers the client-side "/bet" chat command and its "/b" twin as Brigadier trees whose
 * branches do one of three things: edit a field of the shared Config and save it, pass the typed
 * argument text to a betting subsystem's command method and echo the string it returns, or open a
 * screen on the client thread. register() must run first, because it stores EC3Client.CONFIG in a
 * static field that every branch reads when it executes, and only then hooks the event that builds
 * both trees. Most tab completion filters fixed option lists against the lowercased typed text.
 * The helpers below the tree parse amounts and durations, match a typed player name against the
 * tab list, and print the status, settings, session and game summaries that several branches
 * share.
 */
package net.fc.ec3.bet;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client-side chat commands for betting: {@code /bet} and its {@code /b} alias,
 * working on the live {@link Config} taken in {@link #register()}.
 */
public final class BetCommands {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private BetCommands() {}

    /**
     * Null until register() runs. Every command lambda and screen supplier reads this field when
     * it executes, not when the tree is built.
     */
    private static Config config;

    /**
     * Call this once during client setup, before any "/bet" command can run. A second call would
     * add a second listener to the registration event.
     */
    public static void register() {
        // Assigned before the event hook, so the field is set by the time the dispatcher builds or
        // runs any branch.
        config = EC3Client.CONFIG;

        // The callback hands over the dispatcher to fill. Its second argument, registry access,
        // goes unused because every argument here is a plain string or integer type.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> registerBet(dispatcher));
    }

    /// `/bet` and `/b` register the same tree, each with the pay form
    /// `/bet <player> <amount>` under it.
    private static void registerBet(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Built once per root name — a literal node can't carry two names.
        // `b` does nothing `bet` doesn't: same function, shorter word.
        dispatcher.register(betSubtree().then(betPayForm()));
        // Each call builds new builder objects, so the two roots share no nodes and both always
        // match what betSubtree and betPayForm produce. Brigadier prefers a literal child whose
        // name matches the next word, so "/bet on 5m" reaches the "on" literal, not the pay form
        // with a player named "on".
        dispatcher.register(betSubtree("b").then(betPayForm()));
    }

    /// Opens a screen on the client thread.
    private static void open(CommandContext<FabricClientCommandSource> c, java.util.function.Supplier<Screen> screen) {
        // The command source already carries the client instance, so no global lookup is needed.
        Minecraft client = c.getSource().getClient();
        // The Supplier call and setScreenAndShow both run inside the scheduled task. The screen is
        // therefore built and shown on the client thread after the command returns, not while the
        // command is executing.
        client.execute(() -> client.setScreenAndShow(screen.get()));
    }

    /// All the `bet` commands, under one root name: `/bet` and its `/b` share
    /// this tree verbatim, and a literal node can't carry both names itself —
    /// so it's built once per name instead.
    private static LiteralArgumentBuilder<FabricClientCommandSource> betSubtree() {
        // Root named "bet"; registerBet adds the "b" root through the one-argument overload.
        return betSubtree("bet");
    }

    /**
     * Builds the whole subcommand tree under the given literal. It is called twice per
     * registration, once for each root name.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> betSubtree(String root) {
        // Every branch returns 1, Brigadier's success count, even when its feedback reports an
        // error. Branches that change a setting write the Config field, call config.save() and
        // then echo the new value. For example, "/bet mult 2.5x" strips x or X and clamps to
        // 0.5..1000; on an unparsable number it skips both the write and the save but still echoes
        // the unchanged multiplier. The top-level "g" and "a" literals do exactly what "mode
        // gamble" and "mode auction" do. Bare "/bet" opens GamblingScreen.
        return ClientCommands.literal(root)
                .executes(c -> { open(c, () -> new net.fc.ec3.ui.GamblingScreen(config)); return 1; })
                .then(ClientCommands.literal("on").executes(c -> { EC3Client.setBettingEnabled(true); betStatus(c); return 1; }))
                .then(ClientCommands.literal("off").executes(c -> { EC3Client.setBettingEnabled(false); betStatus(c); return 1; }))
                // Mode — gamble or auction, with one-letter short forms.
                .then(ClientCommands.literal("mode")
                        .then(ClientCommands.literal("gamble").executes(c -> { config.bettingMode = "GAMBLE"; config.save(); betStatus(c); return 1; }))
                        .then(ClientCommands.literal("auction").executes(c -> { config.bettingMode = "AUCTION"; config.save(); betStatus(c); return 1; }))
                        .then(ClientCommands.literal("g").executes(c -> { config.bettingMode = "GAMBLE"; config.save(); betStatus(c); return 1; }))
                        .then(ClientCommands.literal("a").executes(c -> { config.bettingMode = "AUCTION"; config.save(); betStatus(c); return 1; })))
                .then(ClientCommands.literal("g").executes(c -> { config.bettingMode = "GAMBLE"; config.save(); betStatus(c); return 1; }))
                .then(ClientCommands.literal("a").executes(c -> { config.bettingMode = "AUCTION"; config.save(); betStatus(c); return 1; }))
                // Fresh ledger: new session, or wipe the lifetime records too.
                .then(ClientCommands.literal("reset")
                        .executes(c -> { net.fc.ec3.betting.Betting.resetSession(); return 1; })
                        .then(ClientCommands.literal("session").executes(c -> { net.fc.ec3.betting.Betting.resetSession(); return 1; }))
                        .then(ClientCommands.literal("all").executes(c -> {
                            // Wipes both the session and the lifetime records. Unlike the plain
                            // "reset" and "reset session" forms, this branch sends its own
                            // confirmation line.
                            net.fc.ec3.betting.Betting.resetAll();
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Betting §8· §7wiped everything §8· §7session AND all-time are now empty"));
                            return 1;
                        })))
                // Sessions — list them; `new` starts the next one now.
                .then(ClientCommands.literal("session")
                        .executes(c -> { betSessions(c); return 1; })
                        .then(ClientCommands.literal("new")
                                .executes(c -> { net.fc.ec3.betting.Betting.resetSession(); return 1; })
                                .then(ClientCommands.argument("name", StringArgumentType.greedyString()).executes(c -> {
                                    // The greedy argument takes everything after "new", spaces
                                    // included, as the new session's name. Bare "new" calls the
                                    // no-name overload instead.
                                    net.fc.ec3.betting.Betting.resetSession(StringArgumentType.getString(c, "name"));
                                    return 1;
                                })))
                        // Name the CURRENT session.
                        .then(ClientCommands.literal("name")
                                .then(ClientCommands.argument("name", StringArgumentType.greedyString()).executes(c -> {
                                    // Greedy as well, so the whole rest of the line becomes the
                                    // name.
                                    String nm = StringArgumentType.getString(c, "name");
                                    net.fc.ec3.betting.Betting.nameCurrentSession(nm);
                                    // session() is read after naming, so the echo shows the number
                                    // of the session that was just named.
                                    c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Betting §8· §7session §f#" + net.fc.ec3.betting.Betting.session() + " §7named §f" + nm));
                                    return 1;
                                }))))
                .then(ClientCommands.literal("sessions").executes(c -> { betSessions(c); return 1; }))
                // How many rows the in-game HUD lineup shows.
                .then(ClientCommands.literal("lineup")
                        .then(ClientCommands.argument("n", IntegerArgumentType.integer(1, 30)).executes(c -> {
                            // Brigadier rejects values outside 1..30 before this lambda runs, so
                            // the stored row count always lies in that range.
                            config.bettingHudRows = IntegerArgumentType.getInteger(c, "n");
                            config.save();
                            // Prints singular "bet" for exactly 1 and "bets" for any other count.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6HUD lineup §8· §7showing §f" + config.bettingHudRows + " §7bet" + (config.bettingHudRows == 1 ? "" : "s")));
                            return 1;
                        })))
                // Stream-delay window, clamped to 0-120 seconds.
                .then(ClientCommands.literal("delay")
                        .then(ClientCommands.argument("secs", StringArgumentType.word()).executes(c -> {
                            // "0" turns the window off. Other seconds go through betSeconds first, which
                            // returns 5..86400 or 120 for unreadable input. The 0..120 clamp then caps the
                            // result: "2m" → 120, "45" → 45, "x" → 120, "1" → 5.
                            String secs = StringArgumentType.getString(c, "secs");
                            // Only the exact text "0" turns the window off. "0s" or "00" go
                            // through betSeconds, parse to 0 and come back raised to 5; for "0s"
                            // the s is stripped, 0 is parsed, and max(5, …) gives 5.
                            config.bettingStreamDelaySeconds = secs.equals("0") ? 0 : Math.max(0, Math.min(120, betSeconds(secs)));
                            // Saved before the echo, so the message reads back the stored value.
                            config.save();
                            // With the window at 0 the message adds the off note. Otherwise it
                            // says whether late bids are auto-refunded or kept, read from
                            // bettingAutoRefund.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Stream-delay window §8· §f" + config.bettingStreamDelaySeconds + "s §8· §7bids in this window still win" + (config.bettingStreamDelaySeconds == 0 ? " §8(off — lock at 0:00)" : "; later ones " + (config.bettingAutoRefund ? "§7auto-refund" : "§7kept"))));
                            return 1;
                        })))
                .then(ClientCommands.literal("shop")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.ShopLog.open())); return 1; }))
                // Power settings — bare shows a summary, args change them.
                .then(ClientCommands.literal("battery")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetPower.summary())); return 1; })
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString()).suggests((c, b) -> {
                            // Suggestions are whole phrases measured from the start of the
                            // argument, so accepting one replaces everything typed after "battery
                            // ". Only the lowercased typed side is compared, against phrases that
                            // are already lowercase.
                            String rem = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
                            for (String v : new String[]{"on", "off", "when unfocused", "when always", "quiet 10", "auction 30", "wake 4", "wake off", "input on", "input off", "stream full", "stream save", "ease on", "ease off", "pause hide", "pause show", "reset"})
                                if (v.startsWith(rem)) b.suggest(v);
                            // All matches were added synchronously, so the returned future is
                            // already complete.
                            return b.buildFuture();
                        }).executes(c -> {
                            // The raw, un-lowercased argument text goes to BetPower.command, and
                            // its returned string is sent back as one feedback line. Bare
                            // "battery" shows BetPower.summary() instead.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetPower.command(StringArgumentType.getString(c, "args"))));
                            return 1;
                        })))
                // Remote betting — bare shows the status, args run a sub-command.
                .then(ClientCommands.literal("remote")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.RemoteBet.status())); return 1; })
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString()).suggests((c, b) -> {
                            // Same prefix filter as battery. Entries ending in a space, such as
                            // "join " or "approve over ", stop where the user still has to type a
                            // value, so accepting one leaves the cursor ready for it.
                            String rem = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
                            for (String v : new String[]{"host", "join ", "allow ", "off", "hide all", "show all", "hide card", "hide stage", "hide sounds", "hide lines", "hide overlays", "hide keys", "show card", "show stage", "show sounds", "show lines", "show overlays", "show keys", "chat on", "chat off", "layout host", "layout mine", "layout keep", "undo", "approve", "approve off", "approve big", "approve smart", "approve every", "approve over ", "approve gifts ", "approve multiplier 5", "approve day ", "approve picky relaxed", "approve picky normal", "approve picky strict", "approve sound on", "approve sound off", "approve trust ", "approve untrust ", "approve check ", "approve test"})
                                if (v.startsWith(rem)) b.suggest(v);
                            return b.buildFuture();
                        }).executes(c -> {
                            // RemoteBet.command parses the whole argument line itself; this branch
                            // only relays its reply.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.RemoteBet.command(StringArgumentType.getString(c, "args"))));
                            return 1;
                        })))
                // Auto-refund late stream-delay bids, as a toggle.
                .then(ClientCommands.literal("refund")
                        .then(ClientCommands.literal("on").executes(c -> { config.bettingAutoRefund = true; config.save(); c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Auto-refund §aON §8· §7late bids paid straight back (exact amount)")); return 1; }))
                        .then(ClientCommands.literal("off").executes(c -> { config.bettingAutoRefund = false; config.save(); c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Auto-refund §cOFF §8· §7late bids kept + counted towards the item")); return 1; }))
                        // Refund the last bid, or a player's.
                        .then(ClientCommands.literal("last").executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.refundCommand(null))); return 1; }))
                        .then(ClientCommands.argument("player", StringArgumentType.word()).executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.refundCommand(StringArgumentType.getString(c, "player")))); return 1; })))
                // The betting HUD layout screen.
                .then(ClientCommands.literal("move").executes(c -> { open(c, () -> new net.fc.ec3.ui.BetHudMoveScreen(config)); return 1; }))
                // HUD color.
                .then(ClientCommands.literal("color")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetTheme.colorCommand(""))); return 1; })
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString()).executes(c -> {
                            // Bare "color" calls the same method with an empty string, so
                            // BetTheme.colorCommand decides what no arguments means.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetTheme.colorCommand(StringArgumentType.getString(c, "args"))));
                            return 1;
                        })))
                // Preference commands.
                .then(prefCmd("pace", net.fc.ec3.betting.BetPrefs::paceCommand, net.fc.ec3.betting.BetPrefs.PACE_HINTS))
                .then(prefCmd("group", net.fc.ec3.betting.BetPrefs::groupCommand, net.fc.ec3.betting.BetPrefs.GROUP_HINTS))
                .then(prefCmd("card", net.fc.ec3.betting.BetPrefs::cardCommand, net.fc.ec3.betting.BetPrefs.CARD_HINTS))
                // One-command setup; undo puts it all back.
                .then(ClientCommands.literal("nachosetup")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.NachoSetup.apply(config))); return 1; })
                        .then(ClientCommands.literal("undo").executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.NachoSetup.undo(config))); return 1; })))
                // The games card; move drags it anywhere.
                .then(ClientCommands.literal("gamescard")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.GamesCard.command(""))); return 1; })
                        .then(ClientCommands.literal("move").executes(c -> { open(c, () -> new net.fc.ec3.ui.BetHudMoveScreen(config, net.fc.ec3.betting.GamesCard.SPOT)); return 1; }))
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString()).suggests((c, b) -> {
                            // Filtering is left to GamesCard.suggest, which gets the remaining
                            // text in its original case. Whatever it returns is offered unchanged.
                            for (String v : net.fc.ec3.betting.GamesCard.suggest(b.getRemaining())) b.suggest(v);
                            return b.buildFuture();
                        }).executes(c -> {
                            // A first word of exactly "move" matches the literal sibling instead,
                            // which opens the move screen for GamesCard.SPOT, so that word never
                            // reaches this handler.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.GamesCard.command(StringArgumentType.getString(c, "args"))));
                            return 1;
                        })))
                .then(prefCmd("auction", net.fc.ec3.betting.BetPrefs::auctionCommand, net.fc.ec3.betting.BetPrefs.AUCTION_HINTS))
                // Auction stage: bare opens its screen, args go to the loaded stage.
                .then(ClientCommands.literal("stage")
                        .executes(c -> { open(c, () -> new net.fc.ec3.ui.AuctionStageScreen(config)); return 1; })
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString()).suggests((c, b) -> {
                            // Complete only the LAST word, so a completion keeps
                            // the words before it.
                            String rem = b.getRemaining();
                            // Index just past the last space, or 0 when there is none. For "lot 5
                            // ma" the last space sits at index 5, so cut is 6 and only "ma" is
                            // being completed.
                            int cut = rem.lastIndexOf(' ') + 1;
                            // Moving the builder's start by cut makes the client replace only the
                            // last word when a suggestion is accepted.
                            com.mojang.brigadier.suggestion.SuggestionsBuilder sb = b.createOffset(b.getStart() + cut);
                            // AuctionStage.suggest gets the whole remaining text and returns
                            // full-line candidates. Each one has its first cut characters dropped
                            // so it fits the shifted range, and Math.min turns a candidate shorter
                            // than cut into an empty string instead of throwing. With cut 6, "lot
                            // 5 market" becomes "market".
                            for (String v : net.fc.ec3.betting.AuctionStage.suggest(rem))
                                sb.suggest(v.substring(Math.min(cut, v.length())));
                            // Built from the offset builder, not the original, so the client
                            // receives the shifted range.
                            return sb.buildFuture();
                        }).executes(c -> {
                            // Read once into a local so the null check and the call see the same
                            // object. A null INSTANCE is reported as the auction screen not being
                            // loaded.
                            net.fc.ec3.betting.AuctionStage st = net.fc.ec3.betting.AuctionStage.INSTANCE;
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(st == null ? "§cAuction screen isn't loaded" : st.command(StringArgumentType.getString(c, "args"))));
                            return 1;
                        })))
                // Worth gate.
                .then(ClientCommands.literal("worth")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.worthCommand(""))); return 1; })
                        .then(ClientCommands.argument("amount", StringArgumentType.word()).executes(c -> {
                            // The amount is a single word, so "worth 2 mil" fails to parse.
                            // worthCommand gets the word as typed, and bare "worth" passes an
                            // empty string.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.worthCommand(StringArgumentType.getString(c, "amount"))));
                            return 1;
                        })))
                // Item cost.
                .then(ClientCommands.literal("cost")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.costCommand(""))); return 1; })
                        .then(ClientCommands.argument("kind", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // The five kinds are offered only when they start with the
                                    // lowercased text typed so far.
                                    for (String v : new String[]{"paid", "free", "reauction", "undo", "back"})
                                        if (v.startsWith(b.getRemainingLowerCase())) b.suggest(v);
                                    return b.buildFuture();
                                })
                                .executes(c -> {
                                    // costCommand receives the kind word as typed, not lowercased.
                                    // The suggestions guide input but don't limit which words are
                                    // accepted.
                                    c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.costCommand(StringArgumentType.getString(c, "kind"))));
                                    return 1;
                                })))
                // Name the current item.
                .then(ClientCommands.literal("itemname")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.itemNameCommand(""))); return 1; })
                        .then(ClientCommands.argument("name", StringArgumentType.greedyString()).executes(c -> {
                            // Greedy, so a multi-word item name arrives whole.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.itemNameCommand(StringArgumentType.getString(c, "name"))));
                            return 1;
                        })))
                // Which HUD elements render, and at what size.
                .then(ClientCommands.literal("modules")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetHudParts.command(config, ""))); return 1; })
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString()).suggests((c, b) -> {
                            // Lowercased once, so every candidate comparison below ignores case on
                            // the typed side.
                            String rem = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
                            // Each part key from BetHudParts.keys() gets three forms: "<key> on",
                            // "<key> off" and "<key> size " with a trailing space for the number.
                            for (String k : net.fc.ec3.betting.BetHudParts.keys())
                                for (String v : new String[]{k + " on", k + " off", k + " size "})
                                    if (v.startsWith(rem)) b.suggest(v);
                            // Whole-HUD forms, offered after the per-key ones under the same
                            // prefix filter.
                            for (String v : new String[]{"all on", "all off", "reset"})
                                if (v.startsWith(rem)) b.suggest(v);
                            return b.buildFuture();
                        }).executes(c -> {
                            // The raw argument line and the config go to BetHudParts.command,
                            // which returns the reply text.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetHudParts.command(config, StringArgumentType.getString(c, "args"))));
                            return 1;
                        })))
                // The HUD boxes' edges, by number.
                .then(ClientCommands.literal("bounds")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetHudParts.boundsCommand(config, ""))); return 1; })
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString()).suggests((c, b) -> {
                            // The only completion is "reset". It is offered while the typed text
                            // is a prefix of it, including when nothing is typed yet.
                            if ("reset".startsWith(b.getRemaining().toLowerCase(java.util.Locale.ROOT))) b.suggest("reset");
                            return b.buildFuture();
                        }).executes(c -> {
                            // Bounds edits go through BetHudParts.boundsCommand with the config;
                            // bare "bounds" passes an empty string.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetHudParts.boundsCommand(config, StringArgumentType.getString(c, "args"))));
                            return 1;
                        })))
                // The HUD coin.
                .then(ClientCommands.literal("coin")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BettingHud.coinCommand(config, ""))); return 1; })
                        .then(ClientCommands.argument("args", StringArgumentType.word()).executes(c -> {
                            // The argument is one word, so coin takes a single token; a second
                            // word makes the whole command fail to parse.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BettingHud.coinCommand(config, StringArgumentType.getString(c, "args"))));
                            return 1;
                        })))
                // HUD text size.
                .then(ClientCommands.literal("size")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetTheme.sizeCommand(""))); return 1; })
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString()).executes(c -> {
                            // Greedy argument, handed as typed to BetTheme.sizeCommand.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetTheme.sizeCommand(StringArgumentType.getString(c, "args"))));
                            return 1;
                        })))
                // Marker settings; an empty reply stays silent.
                .then(ClientCommands.literal("marker")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetMarker.command(config, ""))); return 1; })
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString()).executes(c -> {
                            // The reply is held in a local so it can be checked before anything is
                            // sent.
                            String r = net.fc.ec3.betting.BetMarker.command(config, StringArgumentType.getString(c, "args"));
                            // An empty reply sends nothing on this path. The bare "marker" form
                            // sends its reply without that check.
                            if (!r.isEmpty()) c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(r));
                            return 1;
                        })))
                // Notices, and their move screen.
                .then(ClientCommands.literal("notices")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetNotices.command(config, ""))); return 1; })
                        .then(ClientCommands.literal("move").executes(c -> { open(c, () -> new net.fc.ec3.ui.BetNoticeMoveScreen(config)); return 1; }))
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString()).executes(c -> {
                            // A first word of exactly "move" goes to the literal sibling and opens
                            // BetNoticeMoveScreen instead.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.BetNotices.command(config, StringArgumentType.getString(c, "args"))));
                            return 1;
                        })))
                // Stream overlays — bare opens their move screen.
                .then(ClientCommands.literal("overlays")
                        .executes(c -> { open(c, () -> new net.fc.ec3.ui.OverlayMoveScreen(config)); return 1; })
                        .then(ClientCommands.argument("args", StringArgumentType.greedyString()).suggests((c, b) -> {
                            // Lowercased, so every startsWith check below compares lowercase text
                            // against lowercase candidates.
                            String in = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
                            // After "bold": complete the bold parts of the
                            // panel being named.
                            if (in.matches("(top|given|bal) bold.*")) {
                                // The regex has already guaranteed one of the three panel words
                                // followed by " bold". This line picks which word it was and maps
                                // it to the StreamOverlays.Id whose bold parts are listed. For
                                // "bal bold n" it yields w = "bal" and Id.BAL, and offers "bal
                                // bold <part> on" and "off" for the parts starting with n.
                                String w = in.startsWith("top") ? "top" : in.startsWith("bal") ? "bal" : "given";
                                for (String p : net.fc.ec3.betting.StreamOverlays
                                        .boldParts(w.equals("top") ? net.fc.ec3.betting.StreamOverlays.Id.TOP : w.equals("bal") ? net.fc.ec3.betting.StreamOverlays.Id.BAL : net.fc.ec3.betting.StreamOverlays.Id.GIVEN))
                                    for (String o : new String[]{w + " bold " + p + " on", w + " bold " + p + " off"})
                                        if (o.startsWith(in)) b.suggest(o);
                                // Panel-wide bold switches and the bold reset, under the same
                                // prefix filter.
                                for (String o : new String[]{w + " bold all on", w + " bold all off", w + " bold reset"})
                                    if (o.startsWith(in)) b.suggest(o);
                                // Returning here keeps the flat option lists below from being
                                // offered as well.
                                return b.buildFuture();
                            }
                            // The flat trees share words — complete under
                            // the panel you're naming.
                            String[] opts = in.startsWith("top ")
                                    ? new String[]{"top stream", "top alltime", "top both", "top on", "top off",
                                            "top size ", "top titlesize ", "top opacity ", "top rows ", "top bold ", "top color "}
                                    : in.startsWith("given ")
                                            ? new String[]{"given both", "given total", "given stream", "given on", "given off",
                                                    "given size ", "given labelsize ", "given numsize ", "given opacity ",
                                                    "given bold ", "given color ", "given headstart "}
                                            : in.startsWith("bal ")
                                                    ? new String[]{"bal on", "bal off", "bal size ", "bal namesize ", "bal numsize ",
                                                            "bal opacity ", "bal name on", "bal name off", "bal heads on", "bal heads off", "bal headsize ",
                                                            "bal layout stacked", "bal layout inline", "bal full on", "bal full off",
                                                            "bal dollar on", "bal dollar off", "bal change off", "bal change fade", "bal change float",
                                                            "bal flash on", "bal flash off", "bal roll ", "bal poll ",
                                                            "bal hidereplies on", "bal hidereplies off", "bal hideboard on", "bal hideboard off",
                                                            "bal refresh", "bal headside left", "bal headside right",
                                                            "bal headpos top", "bal headpos middle", "bal headpos bottom", "bal headgap ", "bal dollargap ",
                                                            "bal changesize ", "bal changegap ", "bal text ",
                                                            "bal align left", "bal align right", "bal align center",
                                                            "bal bold ", "bal color "}
                                                    : new String[]{"top", "given", "bal"};
                            // Until a panel word and a space are typed, only the three panel names
                            // are candidates. "gi" offers "given", and "top" offers "top" until a
                            // space is typed, after which the top list applies. Entries ending in
                            // a space wait for a value.
                            for (String o : opts)
                                if (o.startsWith(in)) b.suggest(o);
                            return b.buildFuture();
                        }).executes(c -> {
                            // The argument line goes to the StreamOverlays.INSTANCE singleton; the
                            // bare form opens OverlayMoveScreen instead.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.StreamOverlays.INSTANCE.command(StringArgumentType.getString(c, "args"))));
                            return 1;
                        })))
                // Mark the current bet won or lost.
                .then(ClientCommands.literal("win").executes(c -> { net.fc.ec3.betting.Betting.markWin(net.minecraft.client.Minecraft.getInstance()); return 1; }))
                .then(ClientCommands.literal("lose").executes(c -> { net.fc.ec3.betting.Betting.markLose(); return 1; }))
                // WIN behavior: type /pay in chat for you to send, or pay instantly.
                .then(ClientCommands.literal("winkey")
                        .executes(c -> { betWinKeyFeedback(c); return 1; })
                        .then(ClientCommands.literal("chat").executes(c -> { config.bettingWinAutoPay = false; config.save(); betWinKeyFeedback(c); return 1; }))
                        .then(ClientCommands.literal("pay").executes(c -> { config.bettingWinAutoPay = true; config.save(); betWinKeyFeedback(c); return 1; })))
                // List the games — same thing bare /bet game shows.
                .then(ClientCommands.literal("games").executes(c -> { betGames(c); return 1; }))
                // Games — add, exact, tag, add-on, HUD, rename, remove.
                .then(ClientCommands.literal("game")
                        .executes(c -> { betGames(c); return 1; })
                        .then(ClientCommands.literal("add")
                                .then(ClientCommands.argument("amount", StringArgumentType.word())
                                        .then(ClientCommands.argument("name", StringArgumentType.greedyString()).executes(c -> {
                                            // The amount word goes through parsePayAmount, so
                                            // forms such as "2m" or "2mil" work. Because the
                                            // argument is a single word, "2 mil" would not parse
                                            // as one amount.
                                            long amt = parsePayAmount(StringArgumentType.getString(c, "amount"));
                                            String nm = StringArgumentType.getString(c, "name");
                                            // setGameFee returns an error message, or null on
                                            // success. The error text is shown as the reason the
                                            // game wasn't added.
                                            String err = net.fc.ec3.betting.Betting.setGameFee(nm, amt);
                                            if (err != null)
                                                c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§cGame not added §8· §7" + err));
                                            else {
                                                // The lookup name is normalised the same way as in
                                                // the exact and tag branches: commas, colons and
                                                // pipes become spaces, the ends are stripped and
                                                // whitespace runs collapse to one space. So "
                                                // Coin:Flip ," becomes "Coin Flip". If nothing
                                                // matches, the typed name is echoed instead.
                                                net.fc.ec3.betting.Betting.GameFee gf = net.fc.ec3.betting.Betting.gameNamed(nm.replaceAll("[,:|]", " ").strip().replaceAll("\\s+", " "));
                                                // Echoes the stored name and the formatted fee as an
                                                // extra to pay after the bet.
                                                c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Game §8· §f" + (gf != null ? gf.name() : nm) + " §8= §f+" + net.fc.ec3.betting.Betting.fmt(amt) + " §8· §7pay this SEPARATELY after the bet to play it · refunded either way"));
                                            }
                                            return 1;
                                        }))))
                        // A fixed-amount game, shown on the card as its exact phrase.
                        .then(ClientCommands.literal("exact")
                                .then(ClientCommands.argument("amount", StringArgumentType.word())
                                        .then(ClientCommands.argument("name", StringArgumentType.greedyString()).executes(c -> {
                                            long amt = parsePayAmount(StringArgumentType.getString(c, "amount"));
                                            String nm = StringArgumentType.getString(c, "name");
                                            // Registers the game through setGame's boolean form.
                                            // The reply follows the same error-or-null contract as
                                            // setGameFee.
                                            String err = net.fc.ec3.betting.Betting.setGame(nm, amt, true);
                                            if (err != null)
                                                c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§cGame not added §8· §7" + err));
                                            else {
                                                net.fc.ec3.betting.Betting.GameFee gf = net.fc.ec3.betting.Betting.gameNamed(nm.replaceAll("[,:|]", " ").strip().replaceAll("\\s+", " "));
                                                // Shows how the game will read on the card:
                                                // GamesCard.phraseText of the stored entry, or "BET
                                                // <amount>" when the lookup finds nothing.
                                                c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Game §8· §f" + (gf != null ? gf.name() : nm) + " §8· §7on the card: §f" + (gf != null ? net.fc.ec3.betting.GamesCard.phraseText(gf) : "BET " + net.fc.ec3.betting.Betting.fmt(amt))));
                                            }
                                            return 1;
                                        }))))
                        // A tag game — raises the bet by its tag value.
                        .then(ClientCommands.literal("tag")
                                .then(ClientCommands.argument("amount", StringArgumentType.word())
                                        .then(ClientCommands.argument("name", StringArgumentType.greedyString()).executes(c -> {
                                            long amt = parsePayAmount(StringArgumentType.getString(c, "amount"));
                                            String nm = StringArgumentType.getString(c, "name");
                                            // Stores the game as Kind.TAG. A null result means
                                            // success, as in the other add forms.
                                            String err = net.fc.ec3.betting.Betting.setGame(nm, amt, net.fc.ec3.betting.Betting.Kind.TAG);
                                            if (err != null)
                                                c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§cGame not added §8· §7" + err));
                                            else {
                                                net.fc.ec3.betting.Betting.GameFee gf = net.fc.ec3.betting.Betting.gameNamed(nm.replaceAll("[,:|]", " ").strip().replaceAll("\\s+", " "));
                                                // The current tag step, either set with "/bet
                                                // tagstep" or derived when that setting is 0.
                                                long step = net.fc.ec3.betting.Betting.tagStep();
                                                // The game's own tag value, falling back to one step
                                                // when the lookup misses.
                                                long tv = gf != null ? net.fc.ec3.betting.Betting.tagValue(gf) : step;
                                                // show a sensible round bet for the example
                                                long example = Math.max(config.bettingMinBet, step * 50L);
                                                // Rounds the example down to a whole multiple of ten
                                                // steps. With a 100k step and a 7.3m min bet:
                                                // max(7.3m, 5m) = 7.3m, and 7.3m minus (7.3m mod 1m)
                                                // leaves 7m, so the echo reads 7m → 7m plus the tag
                                                // value. With a 1m min bet the 5m floor wins, and it
                                                // is already round.
                                                example -= example % (step * 10L);
                                                // The add-on note comes from the stored game's
                                                // AddOn.says, or reads "refunded either way" when
                                                // the lookup misses.
                                                c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Game §8· §f" + (gf != null ? gf.name() : nm) + " §8= §f+" + net.fc.ec3.betting.Betting.fmtTag(tv) + " on the bet §8· §7e.g. §f" + net.fc.ec3.betting.Betting.fmt(example) + " §7→ §f" + net.fc.ec3.betting.Betting.fmt(example + tv) + " §8· §7add-on " + (gf == null ? "refunded either way" : gf.addOn().says)));
                                            }
                                            return 1;
                                        }))))
                        .then(ClientCommands.literal("refund")
                                .then(ClientCommands.argument("name", StringArgumentType.greedyString()).suggests((c, b) -> { String rem = b.getRemainingLowerCase(); for (net.fc.ec3.betting.Betting.GameFee f : net.fc.ec3.betting.Betting.gameFees()) if (!f.exact() && f.name().toLowerCase(java.util.Locale.ROOT).startsWith(rem)) b.suggest(f.name()); return b.buildFuture(); }).executes(c -> { betAddOn(c, StringArgumentType.getString(c, "name"), null); return 1; })))
                        // What a game's add-on does: refund, keep or stake.
                        .then(ClientCommands.literal("addon")
                                .then(ClientCommands.literal("refund")
                                        .then(ClientCommands.argument("name", StringArgumentType.greedyString()).suggests((c, b) -> { String rem = b.getRemainingLowerCase(); for (net.fc.ec3.betting.Betting.GameFee f : net.fc.ec3.betting.Betting.gameFees()) if (!f.exact() && f.name().toLowerCase(java.util.Locale.ROOT).startsWith(rem)) b.suggest(f.name()); return b.buildFuture(); }).executes(c -> { betAddOn(c, StringArgumentType.getString(c, "name"), net.fc.ec3.betting.Betting.AddOn.REFUND); return 1; })))
                                .then(ClientCommands.literal("keep")
                                        .then(ClientCommands.argument("name", StringArgumentType.greedyString()).suggests((c, b) -> { String rem = b.getRemainingLowerCase(); for (net.fc.ec3.betting.Betting.GameFee f : net.fc.ec3.betting.Betting.gameFees()) if (!f.exact() && f.name().toLowerCase(java.util.Locale.ROOT).startsWith(rem)) b.suggest(f.name()); return b.buildFuture(); }).executes(c -> { betAddOn(c, StringArgumentType.getString(c, "name"), net.fc.ec3.betting.Betting.AddOn.KEEP); return 1; })))
                                .then(ClientCommands.literal("stake")
                                        .then(ClientCommands.argument("name", StringArgumentType.greedyString()).suggests((c, b) -> { String rem = b.getRemainingLowerCase(); for (net.fc.ec3.betting.Betting.GameFee f : net.fc.ec3.betting.Betting.gameFees()) if (!f.exact() && f.name().toLowerCase(java.util.Locale.ROOT).startsWith(rem)) b.suggest(f.name()); return b.buildFuture(); }).executes(c -> { betAddOn(c, StringArgumentType.getString(c, "name"), net.fc.ec3.betting.Betting.AddOn.STAKE); return 1; }))))
                        // Toggle a game on the HUD.
                        .then(ClientCommands.literal("hud")
                                .then(ClientCommands.argument("name", StringArgumentType.greedyString()).suggests((c, b) -> { String rem = b.getRemainingLowerCase(); for (net.fc.ec3.betting.Betting.GameFee f : net.fc.ec3.betting.Betting.gameFees()) if (f.name().toLowerCase(java.util.Locale.ROOT).startsWith(rem)) b.suggest(f.name()); return b.buildFuture(); }).executes(c -> {
                                    String nm = StringArgumentType.getString(c, "name");
                                    // Passing null leaves the new state for setGameHud to choose.
                                    // A null return means no game has that name; otherwise the
                                    // Boolean is the HUD state after the call.
                                    Boolean on = net.fc.ec3.betting.Betting.setGameHud(nm, null);
                                    c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(on == null ? "§cNo game called §f" + nm + " §8· §7/bet games lists them" : "§6" + nm + " §8· §7" + (on ? "§ashown on the HUD" : "§chidden from the HUD")));
                                    return 1;
                                })))
                        // Rename — `/bet game rename <old> > <new>`; the `>` splits.
                        .then(ClientCommands.literal("rename")
                                .then(ClientCommands.argument("names", StringArgumentType.greedyString()).executes(c -> {
                                    // Splits at the first ">" only, so any later ">" stays inside
                                    // the new name: "Old > New>2" gives "Old " and " New>2".
                                    String[] p = StringArgumentType.getString(c, "names").split(">", 2);
                                    // With no ">" at all, the expected form is shown and
                                    // renameGame is not called.
                                    if (p.length < 2) { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§7/bet game rename <old name> > <new name>")); return 1; }
                                    // Both halves are passed unstripped; renameGame returns an
                                    // error message or null.
                                    String err = net.fc.ec3.betting.Betting.renameGame(p[0], p[1]);
                                    // The success line strips the new name for display only.
                                    c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(err != null ? "§cGame not saved §8· §7" + err : "§6Game renamed §8· §f" + p[1].strip()));
                                    return 1;
                                })))
                        .then(ClientCommands.literal("remove")
                                .then(ClientCommands.argument("name", StringArgumentType.greedyString()).suggests((c, b) -> { String rem = b.getRemainingLowerCase(); for (net.fc.ec3.betting.Betting.GameFee f : net.fc.ec3.betting.Betting.gameFees()) if (f.name().toLowerCase(java.util.Locale.ROOT).startsWith(rem)) b.suggest(f.name()); return b.buildFuture(); }).executes(c -> {
                                    String nm = StringArgumentType.getString(c, "name");
                                    // removeGameFee's boolean picks between the removed message
                                    // and the no-such-game message. The removed message notes that
                                    // bets already tagged keep their fee.
                                    boolean ok = net.fc.ec3.betting.Betting.removeGameFee(nm);
                                    c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(ok ? "§6Game removed §8· §f" + nm + " §8· §7bets already tagged keep their fee" : "§cNo game called §f" + nm + " §8· §7/bet games lists them"));
                                    return 1;
                                }))))
                // Tag games: the per-step amount — "auto" (0) derives it from the min bet.
                .then(ClientCommands.literal("tagstep")
                        .executes(c -> {
                            // A bettingTagStep at 0 or below means the step is derived, and that
                            // is when the "(auto from the min bet)" note appears.
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Tag step §8· §f"
                                    + net.fc.ec3.betting.Betting.fmtTag(net.fc.ec3.betting.Betting.tagStep())
                                    + (config.bettingTagStep > 0 ? "" : " §7(auto from the min bet)")
                                    + " §8· §f/bet tagstep <amount|auto>"));
                            return 1;
                        })
                        .then(ClientCommands.argument("a", StringArgumentType.word()).executes(c -> {
                            String a = StringArgumentType.getString(c, "a");
                            // "auto" in any case stores 0. Anything else is parsed as an amount
                            // and clamped at 0, so an amount that parses to 0 or below is also
                            // stored as 0 and then reported as auto.
                            config.bettingTagStep = a.equalsIgnoreCase("auto") ? 0 : Math.max(0, parsePayAmount(a));
                            // Saved before the echo, so tagStep() already reflects the new setting
                            // when it is read below.
                            config.save();
                            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Tag step §8· §f"
                                    + net.fc.ec3.betting.Betting.fmtTag(net.fc.ec3.betting.Betting.tagStep())
                                    + (config.bettingTagStep > 0 ? "" : " §7(auto from the min bet)")));
                            return 1;
                        })))
                // Bet settings — min/max/multiplier/title and what WIN does.
                .then(ClientCommands.literal("settings").executes(c -> { betSettings(c); return 1; }))
                // Name autofill — commands and recipes; edit opens the editor.
                .then(ClientCommands.literal("autofill")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.NameAutofill.command(""))); return 1; })
                        .then(ClientCommands.literal("edit").executes(c -> { open(c, () -> new net.fc.ec3.ui.AutofillScreen(null)); return 1; })) // the editor
                        .then(ClientCommands.argument("cmd", StringArgumentType.word())
                                .suggests((c, b) -> { for (net.fc.ec3.betting.NameAutofill.Cmd k : net.fc.ec3.betting.NameAutofill.Cmd.values()) if (k.key.startsWith(b.getRemainingLowerCase())) b.suggest(k.key); return b.buildFuture(); })
                                .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.NameAutofill.command(StringArgumentType.getString(c, "cmd")))); return 1; })
                                .then(ClientCommands.argument("recipe", StringArgumentType.greedyString())
                                        .suggests((c, b) -> net.fc.ec3.betting.NameAutofill.suggestRecipe(b))
                                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.NameAutofill.command(StringArgumentType.getString(c, "cmd") + " " + StringArgumentType.getString(c, "recipe")))); return 1; }))))
                // No-doubling rules: on/off, window, doubles and close.
                .then(ClientCommands.literal("nodouble")
                        .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.noDoublingCommand(""))); return 1; })
                        .then(ClientCommands.literal("on").executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.noDoublingCommand("on"))); return 1; }))
                        .then(ClientCommands.literal("off").executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.noDoublingCommand("off"))); return 1; }))
                        .then(ClientCommands.literal("window").then(ClientCommands.argument("min", StringArgumentType.word()).executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.noDoublingCommand("window " + StringArgumentType.getString(c, "min")))); return 1; })))
                        .then(ClientCommands.literal("doubles")
                                .then(ClientCommands.literal("refund").executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.noDoublingCommand("doubles refund"))); return 1; }))
                                .then(ClientCommands.literal("keep").executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.noDoublingCommand("doubles keep"))); return 1; }))
                                .then(ClientCommands.argument("from", StringArgumentType.word()).then(ClientCommands.argument("to", StringArgumentType.word()).executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.noDoublingCommand("doubles " + StringArgumentType.getString(c, "from") + " " + StringArgumentType.getString(c, "to")))); return 1; }))))
                        .then(ClientCommands.literal("close")
                                .then(ClientCommands.literal("refund").executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.noDoublingCommand("close refund"))); return 1; }))
                                .then(ClientCommands.literal("keep").executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.noDoublingCommand("close keep"))); return 1; }))
                                .then(ClientCommands.argument("from", StringArgumentType.word()).then(ClientCommands.argument("to", StringArgumentType.word()).executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(net.fc.ec3.betting.Betting.noDoublingCommand("close " + StringArgumentType.getString(c, "from") + " " + StringArgumentType.getString(c, "to")))); return 1; })))))
                // HUD title.
                .then(ClientCommands.literal("title").then(ClientCommands.argument("t", StringArgumentType.greedyString())
                        .executes(c -> { config.bettingTitle = StringArgumentType.getString(c, "t"); config.save(); c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6HUD title §8· §f" + config.bettingTitle)); return 1; })))
                .then(ClientCommands.literal("min").then(ClientCommands.argument("a", StringArgumentType.word())
                        .executes(c -> { config.bettingMinBet = Math.max(0, net.fc.ec3.betting.Betting.parseAmount(StringArgumentType.getString(c, "a"))); config.save(); int dead = 0; for (net.fc.ec3.betting.Betting.GameFee f : net.fc.ec3.betting.Betting.gameFees()) if (!net.fc.ec3.betting.Betting.feeActive(f)) dead++; c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§7Min bet §8· §f" + net.fc.ec3.betting.Betting.fmt(config.bettingMinBet) + " §8(below → donation)" + (dead > 0 ? " §c· " + dead + " game fee" + (dead == 1 ? " is" : "s are") + " no longer under it — inactive until fixed" : ""))); return 1; })))
                .then(ClientCommands.literal("max").then(ClientCommands.argument("a", StringArgumentType.word())
                        .executes(c -> { config.bettingMaxBet = Math.max(0, net.fc.ec3.betting.Betting.parseAmount(StringArgumentType.getString(c, "a"))); config.save(); c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§7Max bet §8· §f" + net.fc.ec3.betting.Betting.fmt(config.bettingMaxBet) + " §8(above → split into even bets)")); return 1; })))
                .then(ClientCommands.literal("mult").then(ClientCommands.argument("n", StringArgumentType.word())
                        .executes(c -> { try { config.bettingMultiplier = Math.max(0.5, Math.min(1000, Double.parseDouble(StringArgumentType.getString(c, "n").replace("x", "").replace("X", "")))); config.save(); } catch (Exception ignored) {} c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Payout multiplier §8· §fx" + config.bettingMultiplier)); return 1; })))
                // Start an auction: the config's defaults, or `start <secs> <min> <inc>`.
                .then(ClientCommands.literal("start")
                        .executes(c -> {
                            // If betting is off, it is switched on before the auction starts.
                            if (!config.bettingEnabled) EC3Client.setBettingEnabled(true);
                            // Bare "start" uses the configured length, minimum bid and increment.
                            net.fc.ec3.betting.Betting.startAuction(config.bettingAuctionSeconds, config.bettingAuctionMinBid, config.bettingAuctionIncrement);
                            return 1;
                        })
                        .then(ClientCommands.argument("secs", StringArgumentType.word()) // seconds, or with an s/m suffix
                                .then(ClientCommands.argument("min", StringArgumentType.word())
                                        .then(ClientCommands.argument("inc", StringArgumentType.word()).executes(c -> {
                                            if (!config.bettingEnabled) EC3Client.setBettingEnabled(true);
                                            // Seconds as betSeconds reads them: "90" → 90, "2m" →
                                            // 120, "1.5m" → 90, "3" → 5, and unreadable text →
                                            // 120.
                                            int secs = betSeconds(StringArgumentType.getString(c, "secs"));
                                            long min = net.fc.ec3.betting.Betting.parseAmount(StringArgumentType.getString(c, "min"));
                                            // A zero or negative increment is raised to 1. The
                                            // minimum bid above is passed as parsed.
                                            long inc = Math.max(1, net.fc.ec3.betting.Betting.parseAmount(StringArgumentType.getString(c, "inc")));
                                            // Length, minimum and increment go straight to
                                            // startAuction; nothing in this branch is saved to the
                                            // config.
                                            net.fc.ec3.betting.Betting.startAuction(secs, min, inc);
                                            return 1;
                                        })))))
                // Stop the auction.
                .then(ClientCommands.literal("stop").executes(c -> { net.fc.ec3.betting.Betting.stopAuction(false); return 1; }));
    }

    /** A preference command: bare shows its state, args run it, {@code hints} complete it. */
    private static LiteralArgumentBuilder<FabricClientCommandSource> prefCmd(
            String name, java.util.function.Function<String, String> run, String[] hints) {
        // Shared shape for pace, group, card and auction. A bare call runs with an empty string,
        // the greedy argument passes the typed line, and hints are offered by prefix.
        return ClientCommands.literal(name)
                .executes(c -> { c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(run.apply(""))); return 1; })
                .then(ClientCommands.argument("args", StringArgumentType.greedyString()).suggests((c, b) -> {
                    // The typed side is lowercased, so hints match regardless of the case typed as
                    // long as the hints themselves are lowercase.
                    String rem = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
                    for (String v : hints) if (v.startsWith(rem)) b.suggest(v);
                    return b.buildFuture();
                }).executes(c -> {
                    // run's returned string is sent as feedback whether or not it is empty.
                    c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(run.apply(StringArgumentType.getString(c, "args"))));
                    return 1;
                }));
    }

    /** The pay form — /bet <player> <amount>: pays them and logs it as a
        tribute. Player and amount are arguments, so this stays out of the
        subcommand namespace. */
    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<FabricClientCommandSource, String> betPayForm() {
        // The player slot is one word, with suggestions from suggestPayeeNames. The amount after
        // it is greedy, so "/bet name 2 mil" reaches doBetPay with "2 mil".
        return ClientCommands.argument("player", StringArgumentType.word())
                .suggests((c, b) -> suggestPayeeNames(b))
                .executes(c -> {
                    // A player with no amount only prints the usage line; nothing is paid.
                    c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§7Usage §8· §f/bet <player> <amount> §8· §7pays them and logs it as a tribute"));
                    return 1;
                })
                .then(ClientCommands.argument("amount", StringArgumentType.greedyString())
                        .executes(c -> doBetPay(c,
                                StringArgumentType.getString(c, "player"),
                                StringArgumentType.getString(c, "amount"))));
    }

    /** Pays the resolved player the typed amount and logs it as a tribute. */
    private static int doBetPay(com.mojang.brigadier.context.CommandContext<FabricClientCommandSource> c, String rawName, String rawAmount) {
        // The amount is parsed before the name is resolved, so a bad amount fails without reading
        // the tab list. Zero or negative counts as unreadable, and the hint shows the "2m" form
        // with the typed name.
        long amt = parsePayAmount(rawAmount);
        if (amt <= 0) {
            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§cCouldn't read that amount §8· §7try §f/bet " + rawName + " 2m"));
            return 1;
        }
        // The word is trimmed and matched against online players; with no match it goes out as
        // typed.
        String name = resolveName(rawName.trim());
        // tribute reports whether the payment was sent. On false the feedback changes its opening
        // wording, but it still shows the amount and the net figure read after the call.
        boolean sent = net.fc.ec3.betting.Betting.tribute(name, amt);
        c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(
                (sent ? "§a✓ Paid §f" : "§eNot connected — nothing sent §f") + name + " §7" + net.fc.ec3.betting.Betting.fmt(amt) + " §8· §7tribute logged §8· §7net now §f" + net.fc.ec3.betting.Betting.fmtSigned(net.fc.ec3.betting.Betting.netProfit(true))));
        return 1;
    }

    /** Payee suggestions from the name autofill, over the whole typed word. */
    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestPayeeNames(com.mojang.brigadier.suggestion.SuggestionsBuilder b) {
        // The range runs from the start of the player word to the end of the input, so an accepted
        // name replaces the whole partial word.
        com.mojang.brigadier.context.StringRange range = com.mojang.brigadier.context.StringRange.between(b.getStart(), b.getInput().length());
        // NameAutofill.betPayees builds Suggestion objects for that range itself, given the
        // lowercased partial name.
        java.util.List<com.mojang.brigadier.suggestion.Suggestion> out = net.fc.ec3.betting.NameAutofill.betPayees(range, b.getRemainingLowerCase());
        // Wrapped directly rather than built through the builder, because the suggestions already
        // carry their range.
        return java.util.concurrent.CompletableFuture.completedFuture(new com.mojang.brigadier.suggestion.Suggestions(range, out));
    }

    /** Current tab list, as names — tolerant of a missing connection. */
    private static java.util.List<String> onlineNames() {
        // Always returns a list, possibly empty, never null.
        java.util.List<String> out = new java.util.ArrayList<>();
        // Any Throwable while reading the connection or the profiles is swallowed, and names
        // gathered before it are kept.
        try {
            net.minecraft.client.multiplayer.ClientPacketListener conn = net.minecraft.client.Minecraft.getInstance().getConnection();
            // With no connection the list is empty, so resolveName falls back to the typed text.
            if (conn == null) return out;
            for (net.minecraft.client.multiplayer.PlayerInfo info : conn.getOnlinePlayers()) {
                // Only non-null, non-blank profile names are collected.
                String n = info.getProfile().name();
                if (n != null && !n.isBlank()) out.add(n);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** The online player's exact name for what was typed. Exact name wins,
        then a case-insensitive match, then exactly one case-insensitive
        prefix match; anything ambiguous goes out as typed. */
    private static String resolveName(String typed) {
        // Match order is exact, then case-insensitive, then a unique prefix. With "Ann" and "anna"
        // online: typed "ann" gives "Ann" on the case-insensitive pass, typed "an" prefixes both
        // and comes back as "an", and typed "anna" matches exactly.
        java.util.List<String> names = onlineNames();
        for (String n : names) if (n.equals(typed)) return n;
        for (String n : names) if (n.equalsIgnoreCase(typed)) return n;
        // Holds the single prefix match found so far.
        String hit = null;
        for (String n : names) {
            // Names that don't start with the typed text, ignoring case, are skipped.
            if (!n.toLowerCase().startsWith(typed.toLowerCase())) continue;
            if (hit != null) return typed; // two candidates — don't guess
            hit = n;
        }
        // One prefix match returns that name; none returns the typed text unchanged.
        return hit != null ? hit : typed;
    }

    /** Amounts the way people type them: "2m", "2 mil", "3k", "2 thousand" —
        words shrink to their k/m/b/t forms first, full words before the
        short ones. */
    private static long parsePayAmount(String raw) {
        // Null reads as 0, which doBetPay treats as unreadable.
        if (raw == null) return 0;
        // Commas and dollar signs drop out, so "$2,000,000" becomes "2000000".
        String s = raw.toLowerCase(java.util.Locale.ROOT).trim().replace(",", "").replace("$", "");
        // Full words go first because replacing "mil" inside "million" would leave "mlion". "2
        // million" becomes "2 m".
        s = s.replace("thousand", "k").replace("million", "m").replace("billion", "b").replace("trillion", "t");
        // "bill" is replaced before "bil" so that "bill" doesn't become "bl"; "1.5 bil" becomes
        // "1.5 b".
        s = s.replace("bill", "b").replace("mil", "m").replace("bil", "b");
        // Spaces are removed last, so "2 m" reaches parseAmount as "2m".
        s = s.replace(" ", "");
        // What each suffix means, and any rounding, is left to Betting.parseAmount.
        return net.fc.ec3.betting.Betting.parseAmount(s);
    }

    /** A time for the command form: bare or "s" = seconds, "m" = minutes;
        clamped to 5s-1 day, 120 when unreadable. */
    private static int betSeconds(String raw) {
        // Null reads as empty text, which fails to parse below and yields 120.
        String s = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT);
        double mult = 1;
        // A trailing m means minutes; a trailing s is simply stripped. Only one suffix is removed,
        // so "5ms" loses the s, leaves "5m", fails to parse and gives 120.
        if (s.endsWith("m")) { mult = 60; s = s.substring(0, s.length() - 1); }
        else if (s.endsWith("s")) { s = s.substring(0, s.length() - 1); }
        // The result is rounded, then clamped to 5..86400, one day. "1.5m" → 90, "2s" → 5,
        // "100000" → 86400.
        try { return Math.max(5, Math.min(86400, (int) Math.round(Double.parseDouble(s) * mult))); }
        catch (Exception e) { return 120; }
    }

    /** The session list — current marked, with names, bet counts and profit. */
    private static void betSessions(com.mojang.brigadier.context.CommandContext<FabricClientCommandSource> c) {
        // Each listed session number is looked up again for its start time, name, bet count and
        // profit.
        java.util.List<Integer> sessions = net.fc.ec3.betting.Betting.knownSessions();
        // The current session's number is used to mark its row with ▶ and "(current)".
        int cur = net.fc.ec3.betting.Betting.session();
        c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Betting sessions §8· §7newest first §8· §7/bet session new [name] starts one"));
        for (int s : sessions) {
            long start = net.fc.ec3.betting.Betting.sessionStart(s);
            // An empty name is left out of the line.
            String nm = net.fc.ec3.betting.Betting.sessionName(s);
            int n = net.fc.ec3.betting.Betting.betCountOfSession(s);
            // The session's profit, formatted with its sign by fmtSigned.
            String prof = net.fc.ec3.betting.Betting.fmtSigned(net.fc.ec3.betting.Betting.profitOfSession(s));
            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(
                    (s == cur ? "§e▶ §f#" : "§8  §7#") + s
                            + " §8· §7" + net.fc.ec3.betting.Betting.fmtStamp(start)
                            + (nm.isEmpty() ? "" : " §8· §f" + nm)
                            + " §8· §7" + n + " bet" + (n == 1 ? "" : "s")
                            + " §8· §7profit §f" + prof
                            + (s == cur ? " §8(current)" : "")));
        }
    }

    /** One-line feedback for the WIN-key mode. */
    private static void betWinKeyFeedback(com.mojang.brigadier.context.CommandContext<FabricClientCommandSource> c) {
        // Reads bettingWinAutoPay when called, which is after any change has been saved. Each line
        // names the command that switches to the other mode.
        c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(
                config.bettingWinAutoPay
                        ? "§6→ WIN §8· §cpays instantly §8· §7no chat step §8· §f/bet winkey chat §7to go back"
                        : "§6→ WIN §8· §atypes /pay in chat §8· §7you press enter §8· §f/bet winkey pay §7to send instantly"));
    }

    /** Sets a game's add-on and shows, on an example bet, what a win and a
        loss pay. */
    private static void betAddOn(com.mojang.brigadier.context.CommandContext<FabricClientCommandSource> c, String nm, net.fc.ec3.betting.Betting.AddOn mode) {
        // Looked up before anything is changed, only to catch exact games.
        net.fc.ec3.betting.Betting.GameFee gf = net.fc.ec3.betting.Betting.gameNamed(nm);
        // An exact game has no add-on to set — say WHY before trying, or
        // setGameAddOn's generic null reads as "no game called ..." and points
        // at a game that exists.
        if (gf != null && gf.exact()) {
            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§c" + gf.name() + " §7is an exact game §8· §7it has no add-on"));
            return;
        }
        // setGameAddOn returns the resulting AddOn, or null when it finds no such game. The "game
        // refund <name>" form passes a null mode, and setGameAddOn decides what that selects.
        net.fc.ec3.betting.Betting.AddOn ao = net.fc.ec3.betting.Betting.setGameAddOn(nm, mode);
        if (ao == null) {
            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§cNo game called §f" + nm + " §8· §7/bet games lists them"));
            return;
        }
        // Re-read after the change so the example uses the updated entry.
        gf = net.fc.ec3.betting.Betting.gameNamed(nm);
        // Example: the min bet (or 10m) plus the game's extra — its tag value
        // for a tag game, its fee otherwise.
        long add = gf == null ? 0 : (gf.tag() ? net.fc.ec3.betting.Betting.tagValue(gf) : gf.amount());
        // The example stake is the min bet, or 10,000,000 when no min is set.
        long base = config.bettingMinBet > 0 ? config.bettingMinBet : 10_000_000L;
        if (gf != null && gf.tag()) { // tag games snap to the tag-step grid to keep the example round
            // Rounds down to a multiple of ten tag steps: with a 100k step, a 2.5m base becomes
            // 2m.
            base -= base % (net.fc.ec3.betting.Betting.tagStep() * 10);
            // A base below ten steps rounds to 0, and fifty steps is used instead; a 500k min bet
            // with a 100k step shows a 5m example.
            if (base <= 0) base = net.fc.ec3.betting.Betting.tagStep() * 50;
        }
        // The payout multiplier used for the win figures below.
        double m = net.fc.ec3.betting.Betting.multiplier();
        String eg;
        String baseText = net.fc.ec3.betting.Betting.fmt(base), addText = net.fc.ec3.betting.Betting.fmtTag(add);
        // A switch expression over an enum with no default must cover every constant, so AddOn has
        // exactly these three.
        eg = switch (ao) {
            // REFUND: a win pays the bet times the multiplier, evened by roundEven, plus the
            // add-on; a loss returns just the add-on. With base 10m, add-on 1m and x2, a win shows
            // roundEven(20m) + 1m.
            case REFUND -> "win pays " + net.fc.ec3.betting.Betting.fmt(net.fc.ec3.betting.Betting.roundEven(Math.round(base * m)) + add) + ", lose: " + net.fc.ec3.betting.Betting.fmtTag(add) + " back";
            // KEEP: the add-on doesn't raise the winnings, and a loss is shown as keeping base
            // plus add-on.
            case KEEP -> "win pays " + net.fc.ec3.betting.Betting.fmt(net.fc.ec3.betting.Betting.roundEven(Math.round(base * m))) + ", lose: you keep " + net.fc.ec3.betting.Betting.fmt(base + add);
            // STAKE: the add-on rides with the bet, so the multiplier applies to base + add-on;
            // base 10m, add-on 1m and x2 give roundEven(22m) on a win.
            case STAKE -> "win pays " + net.fc.ec3.betting.Betting.fmt(net.fc.ec3.betting.Betting.roundEven(Math.round((base + add) * m))) + ", lose: you keep " + net.fc.ec3.betting.Betting.fmt(base + add);
        };
        // Puts the base and add-on amounts in front of the win and loss text.
        eg = baseText + " + " + addText + " → " + eg;
        // §b (aqua) marks refund; keep and stake both show in §6 (gold).
        String col = ao == net.fc.ec3.betting.Betting.AddOn.REFUND ? "§b" : "§6";
        // Names the game by its stored name when found, otherwise as typed.
        c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6" + (gf != null ? gf.name() : nm) + " §8· " + col + "add-on " + ao.says + " §8· §7" + eg));
    }

    /** The games roster: what each costs on top of a bet, what's live vs hidden. */
    private static void betGames(com.mojang.brigadier.context.CommandContext<FabricClientCommandSource> c) {
        // The fee list is read once; the header and every entry line below come from it.
        java.util.List<net.fc.ec3.betting.Betting.GameFee> fees = net.fc.ec3.betting.Betting.gameFees();
        // The header line, with the min bet, tag step and command forms, is sent even when there
        // are no games.
        c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§6Games §8· §7min bet §f" + net.fc.ec3.betting.Betting.fmt(config.bettingMinBet) + " §8· §7tag step §f" + net.fc.ec3.betting.Betting.fmtTag(net.fc.ec3.betting.Betting.tagStep()) + " §8· §7/bet game add|exact|tag <amount> <name> §8· §7/bet game hud|refund|remove <name> §8· §7/bet game addon refund|keep|stake <name> §8· §7order + own card: §f/bet gamescard"));
        // With no games, only the header and this note are sent.
        if (fees.isEmpty()) {
            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal("§8  none yet — every bet is the base game"));
            return;
        }
        // The kind is checked in the order exact, tag, then active or inactive, so only plain-fee
        // games go through feeActive. Exact games also skip the add-on label.
        for (net.fc.ec3.betting.Betting.GameFee f : fees)
            c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(
                    "§8  · §f" + f.name() + " §8· §f" + net.fc.ec3.betting.GamesCard.phraseText(f)
                            + (f.exact() ? " §8exact"
                            : f.tag() ? " §8tag"
                            : net.fc.ec3.betting.Betting.feeActive(f) ? " §8extra"
                            : " §c· hidden: not under the min bet")
                            + (f.exact() ? "" : " §8· add-on " + f.addOn().label.toLowerCase(java.util.Locale.ROOT))
                            + (f.hud() ? "" : " §8· hidden from HUD")));
    }

    /**
     * Combined view sent as separate feedback lines: the status line, then min, max, payout,
     * lineup and title (a min or max of 0 shows as none), then the WIN-key mode and the games
     * list.
     */
    private static void betSettings(com.mojang.brigadier.context.CommandContext<FabricClientCommandSource> c) {
        betStatus(c);
        c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(
                "§7Min §f" + (config.bettingMinBet > 0 ? net.fc.ec3.betting.Betting.fmt(config.bettingMinBet) : "none")
                        + " §8· §7Max §f" + (config.bettingMaxBet > 0 ? net.fc.ec3.betting.Betting.fmt(config.bettingMaxBet) : "none")
                        + " §8· §7Payout §fx" + config.bettingMultiplier
                        + " §8· §7Lineup §f" + config.bettingHudRows
                        + " §8· §7Title §f" + config.bettingTitle));
        betWinKeyFeedback(c);
        betGames(c);
    }

    /**
     * The mode comes from Betting.mode(), not config.bettingMode, so the line shows what the
     * betting code reports.
     */
    private static void betStatus(com.mojang.brigadier.context.CommandContext<FabricClientCommandSource> c) {
        boolean auction = net.fc.ec3.betting.Betting.mode() == net.fc.ec3.betting.Betting.Mode.AUCTION;
        // Delay and auto-refund state are appended only in auction mode; the profit shown is
        // profit(true).
        c.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(
                (config.bettingEnabled ? "§6Betting ON" : "§7Betting off")
                        + " §8· §7" + (auction ? "auction" : "gamble") + " mode"
                        + " §8· §7session §f#" + net.fc.ec3.betting.Betting.session()
                        + " §8· §7profit §f" + net.fc.ec3.betting.Betting.fmtSigned(net.fc.ec3.betting.Betting.profit(true))
                        + (auction ? " §8· §7delay §f" + config.bettingStreamDelaySeconds + "s"
                                + " §8· §7refund " + (config.bettingAutoRefund ? "§aon" : "§coff") : "")
                        + " §8· §7GUI §f/bet"));
    }
}
