package net.fc.ec3.betting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Item autofill for the item-picking commands: the auction house
 *  (/ah, /auction, /auctionhouse) and buy orders (/orders, /order).
 *  It puts its own suggestions above whatever the server sends, in
 *  this order:
 *
 *  1. items you carry (hand first, then by count),
 *  2. player names, for the first word only (see NameAutofill),
 *  3. the market server's live list, most traded first, with the
 *     current price in the tooltip,
 *  4. every item name from the registry, once something is typed,
 *     with no tooltip.
 *
 *  The server's own suggestions follow, minus any duplicates. */
public final class ItemAutofill {

    private ItemAutofill() {}

    /** Where the market server runs; the entityculling3.market setting points it elsewhere. */
    private static final String MARKET_URL = System.getProperty("entityculling3.market", "https://market.example");

    /** The full item list fallback, resolved once on first use. */
    public static volatile Supplier<List<String>> allNames = ItemAutofill::registryNames;
    /**
     * Filled on the first lookup that has typed words, from allNames. It is never reset, so
     * replacing allNames after that has no effect. A throwing supplier leaves it null, and the
     * next call tries again.
     */
    private static volatile List<String> namesCache;

    // market refresh cadence; the fetch runs in the background, never on the tick
    private static final long REFRESH_MS = 5_000;
    /** how long a successful fetch stays eligible for the live list */
    private static final long SHOW_MS = 20_000;
    /** how far the newest tape entry may lag the server clock before
     *  the market data is treated as stale */
    private static final long TAPE_MAX_AGE_MS = 10 * 60_000;

    /**
     * One market row. Volume orders the live list; price only feeds the tooltip.
     */
    private record Pop(String name, double volume, double price) {}

    /**
     * Display names are de-duplicated case-insensitively, and the first spelling met in registry
     * order wins. The list comes back sorted alphabetically, ignoring case.
     */
    private static List<String> registryNames() {
        Set<String> seen = new HashSet<>();
        List<String> out = new ArrayList<>();
        for (Item it : BuiltInRegistries.ITEM) {
            if (it == Items.AIR) continue;
            String n = new ItemStack(it).getHoverName().getString();
            if (seen.add(n.toLowerCase(Locale.ROOT))) out.add(n);
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    private static final HttpClient CLIENT =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    private static volatile List<Pop> popular = List.of();
    private static volatile long fetchedAt;
    private static volatile long goodAt;
    private static volatile boolean fetching;

    /** Starts the market fetch when due. Async; safe to call every tick
     *  or keystroke, since it gates itself. */
    public static void refresh() {
        long now = System.currentTimeMillis();
        // never start a second request while one is in flight
        if (fetching || now - fetchedAt < REFRESH_MS) return;
        fetching = true;
        // fetchedAt marks the attempt, not a success, so a failed fetch is retried only after
        // REFRESH_MS. goodAt alone records the last accepted data.
        fetchedAt = now; // claim the slot before the round trip
        HttpRequest req = HttpRequest.newBuilder(URI.create(MARKET_URL + "/api/market"))
                .timeout(Duration.ofSeconds(20)).GET().build();
        CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((r, t) -> {
            try {
                // When the request failed, r is null, so the status check must stay behind t ==
                // null. If parse throws, popular keeps its previous list, but goodAt does not
                // move, so augment hides that list once SHOW_MS has passed.
                List<Pop> p = (t == null && r.statusCode() == 200) ? parse(r.body()) : null;
                if (p != null) {
                    popular = p;
                    goodAt = System.currentTimeMillis();
                } else {
                    // never serve data that failed or was rejected as stale
                    popular = List.of();
                }
            } catch (Throwable ignored) {
            } finally {
                // Runs even when parsing throws; otherwise fetching would stay true and no fetch
                // would ever start again.
                fetching = false;
            }
        });
    }

    /** null when the market data is missing, frozen or stale */
    private static List<Pop> parse(String body) {
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        // A missing, null or non-numeric field reads as 0, and the check below rejects it.
        double serverMs = num(o, "server_ms"), tapeHi = num(o, "tape_hi");
        if (o.has("frozen") && o.get("frozen").getAsBoolean()) return null;
        if (serverMs <= 0 || tapeHi <= 0) return null;
        // Both times come from the server's clock, so local clock drift doesn't matter. For
        // example, a newest tape entry 11 minutes behind server_ms is rejected.
        if (serverMs - tapeHi > TAPE_MAX_AGE_MS) return null;
        // case variants ("Diamond" + "diamond") are one item: keep the
        // higher-volume row, spelled as that row spells it
        Map<String, Pop> best = new LinkedHashMap<>();
        for (JsonElement e : o.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            if (!it.has("name") || it.get("name").isJsonNull()) continue;
            String n = it.get("name").getAsString().strip();
            if (n.isEmpty()) continue;
            double v = num(it, "volume"), p = num(it, "price");
            Pop old = best.get(n.toLowerCase(Locale.ROOT));
            // On equal volume the row seen first is kept.
            if (old == null || v > old.volume) best.put(n.toLowerCase(Locale.ROOT), new Pop(n, v, p));
        }
        List<Pop> out = new ArrayList<>(best.values());
        // List.sort is stable, so rows with equal volume keep the server's order.
        out.sort((a, b) -> Double.compare(b.volume, a.volume));
        return List.copyOf(out);
    }

    /**
     * Missing, null or unreadable values all give 0, never an exception.
     */
    private static double num(JsonObject o, String k) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0; }
        catch (Throwable t) { return 0; }
    }

    // the item-picking commands: "/ah x", "/auction x", "/orders x"
    private static final Pattern CMD = Pattern.compile(
            "^/(ah|auction|auctionhouse|orders|order)\\s+(.*)$", Pattern.CASE_INSENSITIVE);

    /** Keeps the background refresh going while the chat screen is open,
     *  even when no suggestions are being requested. */
    public static void tick(Minecraft mc) {
        if (mc != null && mc.gui.screen() instanceof ChatScreen) {
            refresh();
        }
    }

    /**
     * Only the text before the cursor is matched. It returns server untouched (possibly null) when
     * the text isn't an item-picking command or nothing of ours matches.
     */
    public static Suggestions augment(String text, int cursor, Suggestions server) {
        Matcher m = CMD.matcher(text.substring(0, cursor));
        if (!m.matches()) return server;
        String rest = m.group(2);
        // "/ah sell ..." is left to the server's suggestions
        if (m.group(1).toLowerCase(Locale.ROOT).startsWith("a")
                && rest.toLowerCase(Locale.ROOT).startsWith("sell ")) return server;
        refresh();

        String[] q = rest.toLowerCase(Locale.ROOT).trim().split("\\s+");
        // Splitting an empty string gives one empty word; that becomes "no query", which matches
        // everything.
        if (q.length == 1 && q[0].isEmpty()) q = new String[0];
        // The range covers everything after the command word, so picking a suggestion replaces the
        // whole query. For "/ah dia sw" with the cursor at 10, rest has 6 characters and the range
        // is 4..10.
        StringRange range = StringRange.between(cursor - rest.length(), cursor);
        List<Suggestion> out = new ArrayList<>();
        // Holds lowercased names across all sections, so the earliest section keeps a name that
        // appears in several.
        Set<String> seen = new HashSet<>();
        // Rank keeps counting across sections, which fixes their order: carried, players, market,
        // registry.
        int rank = 0;

        // 1. carried items
        for (Map.Entry<String, String> h : carried()) {
            if (hit(h.getKey(), q) && seen.add(h.getKey().toLowerCase(Locale.ROOT)))
                out.add(new RankedSuggestion(range, h.getKey(), rank++,
                        Component.literal(h.getValue())));
        }

        // 2. player names, for the first word only
        if (q.length <= 1) {
            NameAutofill.Cmd nameCmd = m.group(1).toLowerCase(Locale.ROOT).startsWith("a")
                    ? NameAutofill.Cmd.AH : NameAutofill.Cmd.ORDERS;
            Set<String> serverNames = new HashSet<>();
            if (server != null) for (Suggestion s : server.getList()) serverNames.add(s.getText());
            String typed = q.length == 0 ? "" : q[0];
            for (NameAutofill.Pick p : NameAutofill.ranked(nameCmd, serverNames))
                if (NameAutofill.typedMatch(p.name(), typed) && seen.add(p.name().toLowerCase(Locale.ROOT)))
                    out.add(new RankedSuggestion(range, p.name(), rank++,
                            Component.literal("§bplayer §8· " + p.why())));
        }

        // 3. the live market list, most traded first, only while the
        //    last good fetch is recent
        List<Pop> pop = System.currentTimeMillis() - goodAt <= SHOW_MS ? popular : List.of();
        // The #N shown is the position in the whole market list, not among the matches, so the
        // first match shown may read #5.
        for (int i = 0; i < pop.size(); i++) {
            Pop p = pop.get(i);
            if (!hit(p.name, q)) continue;
            if (!seen.add(p.name.toLowerCase(Locale.ROOT))) continue;
            out.add(new RankedSuggestion(range, p.name, rank++,
                    Component.literal("§a#" + (i + 1) + " most traded §8· §7~$" + money(p.price) + " §8· live")));
        }

        // 4. all item names, no tooltip, once something has been typed
        if (q.length > 0) {
            try {
                List<String> names = namesCache;
                if (names == null) namesCache = names = allNames.get();
                for (String n : names) {
                    // The cap counts every suggestion added so far, not just registry names. When
                    // earlier sections already reached 300, none are added here.
                    if (rank >= 300) break;
                    if (!hit(n, q)) continue;
                    if (seen.add(n.toLowerCase(Locale.ROOT))) out.add(new RankedSuggestion(range, n, rank++));
                }
            } catch (Throwable ignored) {
                // a failing name source must never break the command
            }
        }

        // Server suggestions are only merged in when we added something of our own.
        if (out.isEmpty()) return server;
        // the server's own suggestions follow, without duplicates
        if (server != null)
            for (Suggestion s : server.getList())
                if (!seen.contains(s.getText().toLowerCase(Locale.ROOT))) out.add(s);
        // The server's range may start elsewhere, so the result must span both ranges.
        StringRange full = (server != null && !server.isEmpty())
                ? StringRange.encompassing(range, server.getRange()) : range;
        return new Suggestions(full, out);
    }

    /** what you're carrying: items in your hands first, the rest by
     *  count, each with its total count */
    private static List<Map.Entry<String, String>> carried() {
        List<Map.Entry<String, String>> out = new ArrayList<>();
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return out;
        Inventory inv = p.getInventory();
        // base name -> total count over the main inventory and offhand
        Map<String, Integer> count = new LinkedHashMap<>();
        List<ItemStack> all = new ArrayList<>();
        // Only slots 0–35 are read, so armour isn't counted. The main-hand stack lies among them
        // already.
        for (int i = 0; i < 36; i++) all.add(inv.getItem(i));
        all.add(p.getOffhandItem());
        for (ItemStack st : all)
            if (!st.isEmpty()) count.merge(baseName(st), st.getCount(), Integer::sum);
        Set<String> hand = new LinkedHashSet<>();
        // Main hand comes before offhand. The set keeps one entry when both hold the same item.
        for (ItemStack st : new ItemStack[] { p.getMainHandItem(), p.getOffhandItem() })
            if (!st.isEmpty()) hand.add(baseName(st));
        // The count shown is the total carried, not just the stack in hand.
        for (String n : hand) out.add(Map.entry(n, "§ain your hand §7· §f" + count.getOrDefault(n, 0)));
        List<Map.Entry<String, Integer>> rest = new ArrayList<>(count.entrySet());
        // Subtraction can't overflow with stack counts. Ties keep slot order, since the map keeps
        // insertion order and the sort is stable.
        rest.sort((x, y) -> y.getValue() - x.getValue());
        for (Map.Entry<String, Integer> e : rest)
            if (!hand.contains(e.getKey()))
                out.add(Map.entry(e.getKey(), "§ain your inventory §7· §f" + e.getValue()));
        return out;
    }

    /** the item's default name, ignoring any custom name on the stack */
    private static String baseName(ItemStack st) {
        return new ItemStack(st.getItem()).getHoverName().getString();
    }

    /**
     * Every query word must start some word of the name, and underscores count as spaces. For
     * example, "dia sw" matches "Diamond Sword", but "mond" doesn't match it. An empty query
     * matches every name.
     */
    private static boolean hit(String name, String[] q) {
        String s = " " + name.toLowerCase(Locale.ROOT).replace('_', ' ') + " ";
        for (String w : q) if (!s.contains(" " + w)) return false;
        return true;
    }

    /**
     * For example, 4_900_000 gives "4.9M" and 123_456 gives "123K".
     */
    private static String money(double v) {
        if (v >= 1e9) return trim(v / 1e9) + "B";
        if (v >= 1e6) return trim(v / 1e6) + "M";
        if (v >= 1e3) return trim(v / 1e3) + "K";
        return trim(v);
    }

    private static String trim(double v) {
        // At 100 and above there are no decimals; below it, one decimal with ".0" dropped. So 2.0
        // gives "2" and 12.34 gives "12.3".
        String s = String.format(Locale.ROOT, v >= 100 ? "%.0f" : "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }
}
