package net.fc.ec3.betting;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;

/**
 * Small betting preference groups, each stored as one raw {@code key=value;...} config string.
 *
 * <p>Each group is a {@link Bound}: its fields are read from that string when it changes and written back on
 * {@link Bound#save()}. The commands below edit the same objects and report their state as a status line.
 */
public final class BetPrefs {

  private BetPrefs() {}

  private static Config cfg() {
    return EC3Client.CONFIG;
  }

  // ---- the wire format --------------------------------------------------------------------------

  /** {@code "m=1;f=0;t=1"} → {@code {m:"1", f:"0", t:"1"}}. Order is whatever the last writer put there; lookups only. */
  static Map<String, String> parse(String raw) {
    Map<String, String> m = new LinkedHashMap<>();
    if (raw == null) return m;
    for (String kv : raw.split(";")) {
      int e = kv.indexOf('=');
      // Entries with no '=' or an empty key (e == 0) are skipped. A repeated key keeps its last
      // value: "m=1;;=3;x;m=2" gives {m:"2"}.
      if (e > 0) m.put(kv.substring(0, e).strip(), kv.substring(e + 1).strip());
    }
    return m;
  }

  /** Int field: missing or unparseable → {@code def}; a parsed value is always clamped to {@code lo..hi}. */
  static int i(Map<String, String> m, String k, int def, int lo, int hi) {
    try {
      // A missing key parses "" + def and comes back as def, clamped like any value. An
      // unparseable value returns def unclamped. With gap 0..3000: "gap=9000" gives 3000,
      // "gap=abc" gives 350.
      return Math.max(lo, Math.min(hi, Integer.parseInt(m.getOrDefault(k, "" + def))));
    } catch (Exception e) {
      return def;
    }
  }

  static boolean on(String v) {
    v = v.toLowerCase(java.util.Locale.ROOT);
    // Any other word, including "off", reads as false.
    return v.equals("on") || v.equals("1") || v.equals("yes") || v.equals("true") || v.equals("shown");
  }

  /**
   * A group of fields backed by one raw config string. {@link #sync()} re-parses only when the string changed, so mutating a
   * field and calling {@link #save()} keeps the object's state.
   */
  public abstract static class Bound {
    private String loaded;

    abstract String raw();

    abstract void store(String v);

    abstract void decode(Map<String, String> m);

    abstract String encode();

    /**
     * The first call with a null raw string matches the null loaded value and skips decode, so the
     * field initializers, which equal the decode defaults, stand.
     */
    final void sync() {
      String r = raw();
      if (!Objects.equals(r, loaded)) {
        decode(parse(r));
        loaded = r;
      }
    }

    /** Encodes every field into the config string and saves the config. */
    public final void save() {
      String v = encode();
      store(v);
      // Recording the encoded string stops the next sync from re-decoding what was just written.
      // With no config, store keeps nothing and raw() returns "", so the next sync resets every
      // field to its default.
      loaded = v;
      if (cfg() != null) cfg().save();
    }
  }

  // ---- command pacing — the gap between commands, their auto-retry and the resend line ----------

  public static final class Pace extends Bound {
    public boolean on = true;
    public int gap = 350;
    public boolean retry = true;
    public int tries = 3;
    public boolean hide = true;
    public boolean line = false;

    @Override
    String raw() {
      return cfg() == null ? "" : cfg().betPace;
    }

    @Override
    void store(String v) {
      if (cfg() != null) cfg().betPace = v;
    }

    @Override
    void decode(Map<String, String> m) {
      on = i(m, "on", 1, 0, 1) == 1;
      gap = i(m, "gap", 350, 0, 3000);
      retry = i(m, "re", 1, 0, 1) == 1;
      tries = i(m, "tr", 3, 1, 10);
      hide = i(m, "hd", 1, 0, 1) == 1;
      line = i(m, "ln", 0, 0, 1) == 1;
    }

    @Override
    String encode() {
      return "on=" + (on ? 1 : 0) + ";gap=" + gap + ";re=" + (retry ? 1 : 0) + ";tr=" + tries + ";hd=" + (hide ? 1 : 0) + ";ln=" + (line ? 1 : 0);
    }
  }

  private static final Pace PACE = new Pace();

  /** The live pacing settings, re-read from config only when they changed. Callers mutate the returned object and call {@link Bound#save()}. */
  public static Pace pace() {
    PACE.sync();
    return PACE;
  }

  /** {@code /bet pace …} — edits {@link Pace} and returns its status line, or the usage line on bad input. */
  public static String paceCommand(String args) {
    Pace p = pace();
    String[] t = split(args);
    String usage = "§c/bet pace on|off · gap <ms> · retry on|off · tries <n> · hide on|off · line on|off · reset";
    try {
      // A missing argument makes t[1] throw an index error, which is caught below and returns
      // usage.
      switch (t[0]) {
        case "" -> {}
        case "on", "off" -> p.on = t[0].equals("on");
        case "gap" -> p.gap = Math.max(0, Math.min(3000, num(t, 1)));
        case "retry" -> p.retry = on(t[1]);
        case "tries" -> p.tries = Math.max(1, Math.min(10, num(t, 1)));
        case "hide" -> p.hide = on(t[1]);
        case "line" -> p.line = on(t[1]);
        case "reset" -> {
          // Clearing the string and syncing resets the fields to the decode defaults. The empty
          // string, not encoded defaults, is what the config then saves.
          if (cfg() != null) cfg().betPace = "";
          PACE.sync();
        }
        default -> {
          return usage;
        }
      }
    } catch (Exception e) {
      return usage;
    }
    // Only a real edit encodes and saves. Reset saves the config without encoding, so the stored
    // string stays empty.
    if (!t[0].isEmpty() && !t[0].equals("reset")) p.save();
    else if (t[0].equals("reset") && cfg() != null) cfg().save();
    // Re-syncing reads back what was saved, or the defaults after reset, so the status line shows
    // the stored state.
    p = pace();
    return "§6Command pacing §8· " + (p.on ? "§aON" : "§7off")
        + " §8· §7gap §f" + p.gap + "ms §8· §7retry " + (p.retry ? "§f" + p.tries + "×" : "§7off")
        + " §8· §7cooldown lines " + (p.hide ? "hidden" : "shown") + " §8· §7resend line " + (p.line ? "on" : "off");
  }

  // ---- multi-bets — how repeated bets are grouped and labelled ----------------------------------

  public static final class Group extends Bound {
    /** 0 off, 1 only in a row, 2 bunch them up. */
    public int mode = 1;
    public int style = 0;
    public int where = 0;
    public boolean each = false;
    public boolean total = true;
    public int head = 1;
    public int min = 2;
    public boolean bold = true;
    public boolean chip = true;
    public boolean gameColor = true;
    public boolean splits = true;

    @Override
    String raw() {
      return cfg() == null ? "" : cfg().betGroup;
    }

    @Override
    void store(String v) {
      if (cfg() != null) cfg().betGroup = v;
    }

    @Override
    void decode(Map<String, String> m) {
      mode = i(m, "m", 1, 0, 2);
      style = i(m, "f", 0, 0, 3);
      where = i(m, "w", 0, 0, 2);
      // strings without "v" predate the each/total keys and keep the total-only default
      boolean versioned = m.containsKey("v");
      each = versioned && i(m, "e", 0, 0, 1) == 1;
      total = !versioned || i(m, "t", 1, 0, 1) == 1;
      head = i(m, "h", 1, 0, 2);
      min = i(m, "n", 2, 2, 10);
      bold = i(m, "b", 1, 0, 1) == 1;
      chip = i(m, "c", 1, 0, 1) == 1;
      gameColor = i(m, "gc", 1, 0, 1) == 1;
      splits = i(m, "sp", 1, 0, 1) == 1;
    }

    @Override
    String encode() {
      return "v=2;m=" + mode + ";f=" + style + ";w=" + where + ";e=" + (each ? 1 : 0) + ";t=" + (total ? 1 : 0)
          + ";h=" + head + ";n=" + min + ";b=" + (bold ? 1 : 0) + ";c=" + (chip ? 1 : 0) + ";gc=" + (gameColor ? 1 : 0) + ";sp=" + (splits ? 1 : 0);
    }

    /** How a group's amount reads: the total, the amount each, both, or a single bet's amount. */
    public String money(long unit, int n) {
      // A single bet shows its own amount whatever the mode. With unit 100 and n 5: total only
      // gives fmt(500), each only gives "100 EACH", both gives "100 EACH = 500", and neither gives
      // fmt(100).
      if (n <= 1) return Betting.fmt(unit);
      if (total && !each) return Betting.fmt(unit * n);
      if (each && !total) return Betting.fmt(unit) + " EACH";
      if (each) return Betting.fmt(unit) + " EACH = " + Betting.fmt(unit * n);
      return Betting.fmt(unit);
    }

    public int amountMode() {
      // 0 total only, 1 each only, 2 both, 3 neither. setAmountMode is the inverse, and 3 clears
      // both flags.
      return total && !each ? 0 : each && !total ? 1 : each ? 2 : 3;
    }

    public void setAmountMode(int i) {
      total = i == 0 || i == 2;
      each = i == 1 || i == 2;
    }

    public String count(int n) {
      // Style 0 and any out-of-range value render as "×5". GROUP_STYLES lists the same four forms
      // in index order.
      return switch (style) {
        case 1 -> n + "×";
        case 2 -> "x" + n;
        case 3 -> n + " BETS";
        default -> "×" + n;
      };
    }
  }

  private static final Group GROUP = new Group();

  public static Group group() {
    GROUP.sync();
    return GROUP;
  }

  // ---- the betting card — padding, the line gap and the side bar --------------------------------

  public static final class Card extends Bound {
    public int pad = 12, top = 11, bottom = 8, gap = 0;
    public boolean stripe = true;

    @Override
    String raw() {
      return cfg() == null ? "" : cfg().betCardLook;
    }

    @Override
    void store(String v) {
      if (cfg() != null) cfg().betCardLook = v;
    }

    @Override
    void decode(Map<String, String> m) {
      pad = i(m, "p", 12, 2, 40);
      top = i(m, "t", 11, 2, 40);
      bottom = i(m, "b", 8, 2, 40);
      gap = i(m, "g", 0, 0, 16);
      stripe = i(m, "s", 1, 0, 1) == 1;
    }

    @Override
    String encode() {
      return "p=" + pad + ";t=" + top + ";b=" + bottom + ";g=" + gap + ";s=" + (stripe ? 1 : 0);
    }
  }

  private static final Card CARD = new Card();

  public static Card card() {
    CARD.sync();
    return CARD;
  }

  public static final String[] CARD_HINTS = {"pad 12", "top 11", "bottom 8", "gap 0", "stripe on", "stripe off", "outline on", "outline off", "reset"};

  /** {@code /bet card …} — edits {@link Card} and the HUD outline, and returns their status line. */
  public static String cardCommand(String args) {
    Card c = card();
    String[] t = split(args);
    String usage = "§c/bet card pad <px> · top <px> · bottom <px> · gap <px> · stripe on|off · outline on|off · reset";
    try {
      switch (t[0]) {
        case "" -> {}
        case "pad" -> c.pad = Math.max(2, Math.min(40, num(t, 1)));
        case "top" -> c.top = Math.max(2, Math.min(40, num(t, 1)));
        case "bottom" -> c.bottom = Math.max(2, Math.min(40, num(t, 1)));
        case "gap" -> c.gap = Math.max(0, Math.min(16, num(t, 1)));
        case "stripe" -> c.stripe = on(t[1]);
        case "outline" -> {
          // The outline lives directly on the config, outside the card string. It is saved with
          // the config by c.save(), and reset leaves it unchanged.
          if (cfg() != null) cfg().hudOutline = on(t[1]);
        }
        case "reset" -> {
          if (cfg() != null) cfg().betCardLook = "";
          CARD.sync();
        }
        default -> {
          return usage;
        }
      }
    } catch (Exception e) {
      return usage;
    }
    if (!t[0].isEmpty() && !t[0].equals("reset")) c.save();
    else if (t[0].equals("reset") && cfg() != null) cfg().save();
    c = card();
    return "§6Betting card §8· §7padding §f" + c.pad + "px §8· §7top §f" + c.top + " §7bottom §f" + c.bottom
        + " §8· §7line gap §f" + c.gap + "px §8· §7edge bar " + (c.stripe ? "§aon" : "§7off")
        + " §8· §7outline " + (cfg() != null && cfg().hudOutline ? "§aon" : "§7off");
  }

  public static final String[] GROUP_STYLES = {"×5", "5×", "x5", "5 BETS"};

  /** {@code /bet group …} — edits {@link Group} and returns its status line, or the usage line on bad input. */
  public static String groupCommand(String args) {
    Group g = group();
    String[] t = split(args);
    String usage = "§c/bet group off|row|bunch · style ×5|5×|x5|bets · where name|amount|front · amount total|each|both|one"
        + " · each|total on|off · head off|count|more · min <n> · bold|chip|gamecolor|splits on|off · reset";
    try {
      switch (t[0]) {
        case "" -> {}
        case "off" -> g.mode = 0;
        case "on", "row", "inarow", "line" -> g.mode = 1;
        case "together", "pull", "bunch" -> g.mode = 2;
        case "style" -> {
          String v = t[1];
          // Checks run in order: "bets" → 3, anything starting 'x' → 2, anything ending in '×' or
          // 'x' such as "5x" → 1, and otherwise 0, the "×5" form.
          g.style = v.startsWith("b") ? 3 : v.startsWith("x") ? 2 : (v.endsWith("×") || v.endsWith("x")) ? 1 : 0;
        }
        // "amount" or 'r…' → 1, "front" or 'b…' → 2, and any other word → the name (0).
        case "where" -> g.where = t[1].startsWith("a") || t[1].startsWith("r") ? 1 : t[1].startsWith("f") || t[1].startsWith("b") ? 2 : 0;
        case "each" -> g.each = on(t[1]);
        case "total" -> g.total = on(t[1]);
        case "amount" -> g.setAmountMode(t[1].startsWith("t") ? 0 : t[1].startsWith("e") ? 1 : t[1].startsWith("b") ? 2 : 3);
        // "off" → 0, but "on" is excluded so it means a count. "more" or 'l…' → 2, and anything
        // else, such as "count", → 1.
        case "head", "nowup" -> g.head = t[1].startsWith("o") && !t[1].equals("on") ? 0 : t[1].startsWith("m") || t[1].startsWith("l") ? 2 : 1;
        case "min" -> g.min = Math.max(2, Math.min(10, num(t, 1)));
        case "bold" -> g.bold = on(t[1]);
        case "chip" -> g.chip = on(t[1]);
        case "gamecolor", "gamecolour" -> g.gameColor = on(t[1]);
        case "splits" -> g.splits = on(t[1]);
        case "reset" -> {
          if (cfg() != null) {
            cfg().betGroup = "";
            // Unlike the other commands, reset saves here itself, and the shared save below is
            // skipped for it.
            cfg().save();
          }
          GROUP.sync();
        }
        default -> {
          return usage;
        }
      }
    } catch (Exception e) {
      return usage;
    }
    if (!t[0].isEmpty() && !t[0].equals("reset")) g.save();
    g = group();
    return "§6Multi-bets §8· " + (g.mode == 0 ? "§7off" : g.mode == 1 ? "§aonly in a row" : "§abunch them up")
        + " §8· §7looks like §f" + g.count(5)
        + " §8· §7at " + (g.where == 0 ? "the name" : g.where == 1 ? "the amount" : "the front")
        + " §8· §7NOW UP " + (g.head == 0 ? "no count" : g.head == 1 ? g.count(5) : "4 MORE")
        + " §8· §7from §f" + g.min + " §7bets";
  }

  // ---- auctions — whether a bid has to beat the top by the increment, and how leftovers are paid

  public static final class Auction extends Bound {
    public int raise = 0; // 0 just-higher, 1 beat-the-top-by-increment
    public int shortBids = 0; // 0 tip, 1 refund
    public int outbid = 0; // 0 keep, 1 refund

    @Override
    String raw() {
      return cfg() == null ? "" : cfg().betAuction;
    }

    @Override
    void store(String v) {
      if (cfg() != null) cfg().betAuction = v;
    }

    @Override
    void decode(Map<String, String> m) {
      raise = i(m, "r", 0, 0, 1);
      shortBids = i(m, "s", 0, 0, 1);
      outbid = i(m, "o", 0, 0, 1);
    }

    @Override
    String encode() {
      return "r=" + raise + ";s=" + shortBids + ";o=" + outbid;
    }
  }

  private static final Auction AUCTION = new Auction();

  public static Auction auction() {
    AUCTION.sync();
    return AUCTION;
  }

  /** {@code /bet auction …} — edits {@link Auction} and returns its status line, or the usage line on bad input. */
  public static String auctionCommand(String args) {
    Auction a = auction();
    String[] t = split(args);
    String usage = "§c/bet auction raise any|increment · short keep|refund · outbid keep|refund";
    try {
      switch (t[0]) {
        case "" -> {}
        // Only a word starting with 'i' selects the increment rule. Any other word, typos
        // included, sets "any".
        case "raise" -> a.raise = t[1].startsWith("i") ? 1 : 0;
        // Only a word starting with 'r' means refund. Anything else keeps short payments as tips.
        case "short", "under" -> a.shortBids = t[1].startsWith("r") ? 1 : 0;
        case "outbid" -> a.outbid = t[1].startsWith("r") ? 1 : 0;
        default -> {
          return usage;
        }
      }
    } catch (Exception e) {
      return usage;
    }
    if (!t[0].isEmpty()) a.save();
    // The increment is read from the config each time and is shown only when raise is 1.
    long inc = cfg() == null ? 0 : cfg().bettingAuctionIncrement;
    return "§6Auction rules §8· §7a new bid " + (a.raise == 0 ? "§fjust has to be higher" : "§fhas to beat the top by " + Betting.fmt(inc))
        + " §8· §7short payments " + (a.shortBids == 0 ? "§fkept as tips" : "§bpaid back")
        + " §8· §7outbid bids " + (a.outbid == 0 ? "§fkept" : "§bpaid back at the end");
  }

  public static final String[] PACE_HINTS = {"on", "off", "gap 350", "retry on", "retry off", "tries 3", "hide on", "hide off", "line on", "line off", "reset"};
  public static final String[] GROUP_HINTS = {"off", "row", "bunch", "style ×5", "style 5×", "style x5", "style bets", "where name", "where amount", "where front",
      "amount total", "amount each", "amount both", "amount one", "each on", "each off", "total on", "total off", "head off", "head count", "head more",
      "min 2", "bold on", "bold off", "chip on", "chip off", "gamecolor on", "gamecolor off", "splits on", "splits off", "reset"};
  public static final String[] AUCTION_HINTS = {"raise any", "raise increment", "short keep", "short refund", "outbid keep", "outbid refund"};

  private static String[] split(String args) {
    String s = args == null ? "" : args.strip().toLowerCase(java.util.Locale.ROOT);
    // Lowercasing lets the case labels match any input case. Empty input yields {""}, so t[0]
    // always exists and shows the status without saving.
    return s.isEmpty() ? new String[]{""} : s.split("\\s+");
  }

  /** Strips any attached unit: {@code gap 350ms} reads as 350. */
  private static int num(String[] t, int i) {
    // Drops every char but digits and '-': "350ms" is 350. "ms", "1-2" or a value past int range
    // throws, which the commands turn into the usage line.
    return Integer.parseInt(t[i].replaceAll("[^0-9-]", ""));
  }

  /** Read-modify-write: {@code edit(BetPrefs::pace, p -> { p.on = !p.on; })}. The supplier syncs the object before the change is applied and saved. */
  public static <T extends Bound> void edit(java.util.function.Supplier<T> get, java.util.function.Consumer<T> change) {
    // The supplier must sync, as pace(), group(), card() and auction() do, or the change lands on
    // stale fields and save overwrites newer config.
    T v = get.get();
    change.accept(v);
    v.save();
  }
}
