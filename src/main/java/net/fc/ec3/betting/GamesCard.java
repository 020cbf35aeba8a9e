/*
 * Draws a movable HUD card that lists the betting game fees, and lets players edit its look with a
 * chat subcommand; all its settings live in one semicolon-separated key=value string in the client
 * config. The Prefs object decodes that string, and prefs() re-syncs it before every read. The
 * methods ordered(), template() and phrase() turn each fee into a line of text. extractRenderState
 * decides each frame whether the card is wanted and fades it, then draw() lays out items and eases
 * every size, position and line separately before painting. SPOT gives the mover screens the
 * card's corner, offset, scale and boundary, and command() parses a subcommand, changes Prefs and
 * saves.
 */
package net.fc.ec3.betting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.fc.ec3.License;
import net.fc.ec3.NachoFont;
import net.fc.ec3.Theme;
import net.fc.ec3.ui.BetHudMoveScreen;
import net.fc.ec3.ui.GamblingScreen;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Each instance keeps its own animation state, but every instance reads the one static PREFS, so
 * all instances share their settings.
 */
public final class GamesCard implements HudElement {

   /**
    * SPOT forwards drawing and the last drawn rectangle to this instance, and its getters return 0
    * while it is null.
    */
   public static GamesCard INSTANCE;
   /**
    * When set, this replaces only the "betting on, split, games part on" test in
    * extractRenderState; the card is still hidden when there are no games or when another screen
    * covers it.
    */
   public static volatile boolean forceShow = false;
   /**
    * Each default line holds one {amt}, which phrase() replaces with the fee's formatted amount;
    * template() falls back to these whenever the stored text is blank.
    */
   public static final String DEF_EXACT = "BET {amt}";
   public static final String DEF_TAG = "+{amt} ON BET";
   public static final String DEF_EXTRA = "{amt} AFTER BET";

   /**
    * Keys are short codes so the stored string stays compact; every numeric field is read with the
    * same default as its field initialiser and is clamped to the range shown in decode.
    */
   public static final class Prefs extends BetPrefs.Bound {
      public boolean split = false, showTitle = true, divider = true, border = true,
            stripe = true, boxes = true, donRule = false, inAuction = false,
            byType = false, mainBoxes = true;
      /**
       * anchor indexes ANCHORS (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right); x and y
       * are the offset from that corner and are multiplied by the scale when drawn; scale is a
       * percentage.
       */
      public int anchor = 1, x = 8, y = 8, scale = 100;
      /**
       * Boundary edges in thousandths of the screen, so the defaults 0 and 1000 cover the whole
       * screen.
       */
      public int bl = 0, bt = 0, br = 1000, bb = 1000;
      /**
       * cols runs from 1 to 4; maxRows 0 means no cap, and any other value caps the lines at
       * maxRows × cols; pad, gap and colGap are unscaled pixels.
       */
      public int cols = 1, maxRows = 0, pad = 12, gap = 2, colGap = 16;
      /**
       * layout 0 puts the words first and the name after, 1 puts the name first; titleAlign 0 is
       * left, 1 is centred.
       */
      public int layout = 0, titleAlign = 0;
      /**
       * rowSize is read only for the one-time move below; drawing takes row size from
       * config.betPartSize("games").
       */
      public int titleSize = 100, rowSize = 100;
      public String title = "GAMES", exact = DEF_EXACT, tag = DEF_TAG, extra = DEF_EXTRA;

      /**
       * With no config loaded, the stored string reads as empty, so decode falls back to defaults,
       * and store does nothing.
       */
      @Override String raw() { return cfg() == null ? "" : cfg().betGamesCard; }
      @Override void store(String value) { if (cfg() != null) cfg().betGamesCard = value; }
      @Override void decode(Map<String, String> kv) {
         split = BetPrefs.i(kv, "on", 0, 0, 1) == 1;
         anchor = BetPrefs.i(kv, "an", 1, 0, 3);
         x = BetPrefs.i(kv, "x", 8, -2000, 4000);
         y = BetPrefs.i(kv, "y", 8, -2000, 4000);
         scale = BetPrefs.i(kv, "sc", 100, 50, 250);
         // Boundary as per-mille, defaulting to the whole screen
         bl = BetPrefs.i(kv, "bl", 0, 0, 1000);
         bt = BetPrefs.i(kv, "bt", 0, 0, 1000);
         br = BetPrefs.i(kv, "br", 1000, 0, 1000);
         bb = BetPrefs.i(kv, "bb", 1000, 0, 1000);
         // Text values are taken as stored; encode passes them through clean(), so they hold no
         // ';' to break the pairs.
         title = kv.getOrDefault("ti", "GAMES");
         showTitle = BetPrefs.i(kv, "st", 1, 0, 1) == 1;
         titleAlign = BetPrefs.i(kv, "ta", 0, 0, 1);
         divider = BetPrefs.i(kv, "dv", 1, 0, 1) == 1;
         border = BetPrefs.i(kv, "bo", 1, 0, 1) == 1;
         stripe = BetPrefs.i(kv, "sp", 1, 0, 1) == 1;
         layout = BetPrefs.i(kv, "ly", 0, 0, 1);
         cols = BetPrefs.i(kv, "co", 1, 1, 4);
         maxRows = BetPrefs.i(kv, "mx", 0, 0, 50);
         pad = BetPrefs.i(kv, "pd", 12, 4, 40);
         gap = BetPrefs.i(kv, "rg", 2, 0, 24);
         colGap = BetPrefs.i(kv, "cg", 16, 4, 60);
         titleSize = BetPrefs.i(kv, "ts", 100, 50, 300);
         // A stored row size moves to the betting card's "games" part size and is written back once
         rowSize = BetPrefs.i(kv, "rs", 100, 50, 300);
         // Example: a stored rs=120 while the games part size is still 100 moves 120 into the part
         // size. A part size already set elsewhere wins, and the stored 120 is dropped. In both
         // cases rowSize goes back to 100 and refold makes prefs() save once.
         if (rowSize != 100 && cfg() != null) {
            if (cfg().betPartSize("games") == 100) cfg().setBetPartSize("games", rowSize);
            rowSize = 100;
            GamesCard.refold = true;
         }
         boxes = BetPrefs.i(kv, "bx", 1, 0, 1) == 1;
         donRule = BetPrefs.i(kv, "dr", 0, 0, 1) == 1;
         inAuction = BetPrefs.i(kv, "au", 0, 0, 1) == 1;
         // The key is "bt2" because "bt" already holds the boundary's top edge.
         byType = BetPrefs.i(kv, "bt2", 0, 0, 1) == 1;
         mainBoxes = BetPrefs.i(kv, "mb", 1, 0, 1) == 1;
         exact = kv.getOrDefault("we", DEF_EXACT);
         tag = kv.getOrDefault("wt", DEF_TAG);
         extra = kv.getOrDefault("wx", DEF_EXTRA);
      }
      /**
       * There is no "rs" key, so the save that refold triggers removes the old row size and the
       * move in decode never repeats.
       */
      @Override String encode() {
         return "on=" + b(split) + ";an=" + anchor + ";x=" + x + ";y=" + y
               + ";sc=" + scale + ";bl=" + bl + ";bt=" + bt + ";br=" + br + ";bb=" + bb
               + ";ti=" + GamesCard.clean(title)
               + ";st=" + b(showTitle) + ";ta=" + titleAlign + ";dv=" + b(divider)
               + ";bo=" + b(border) + ";sp=" + b(stripe) + ";ly=" + layout
               + ";co=" + cols + ";mx=" + maxRows + ";pd=" + pad + ";rg=" + gap + ";cg=" + colGap
               + ";ts=" + titleSize + ";bx=" + b(boxes) + ";dr=" + b(donRule)
               + ";au=" + b(inAuction) + ";bt2=" + b(byType) + ";mb=" + b(mainBoxes)
               + ";we=" + GamesCard.clean(exact) + ";wt=" + GamesCard.clean(tag) + ";wx=" + GamesCard.clean(extra);
      }
      private static String b(boolean v) { return v ? "1" : "0"; }
   }

   /** Stored values turn ; into , and newlines into spaces. */
   private static String clean(String s) {
      // Null becomes an empty string, and the result is stripped, so leading and trailing spaces
      // never reach the stored string.
      return s == null ? "" : s.replace(";", ",").replace("\n", " ").strip();
   }

   /**
    * This can be null while the client config is not loaded, which is why Prefs and command()
    * check it before use.
    */
   private static Config cfg() { return EC3Client.CONFIG; }
   private static final Prefs PREFS = new Prefs();
   /**
    * Set by decode when it moves a stored row size; prefs() clears it and saves once.
    */
   private static boolean refold = false;

   /**
    * Every public accessor goes through here, so sync() runs before each read; the refold save
    * comes after sync, so it writes the already decoded values.
    */
   public static Prefs prefs() {
      PREFS.sync();
      // The old row size was folded into the betting card, write the new home back once
      if (refold) { refold = false; PREFS.save(); }
      return PREFS;
   }
   /**
    * True means the games get their own card here; the summary text calls false "games on the
    * betting card".
    */
   public static boolean split() { return prefs().split; }

   // == Ordering + lines ========================================================

   /** HUD games in slot order, extras only while active; optionally sorted by type. */
   public static List<Betting.GameFee> ordered() {
      // Only fees marked hud() are kept, and EXTRA fees only while Betting.feeActive says so. The
      // result keeps Betting.gameFees() order unless byType is set.
      List<Betting.GameFee> out = new ArrayList<>();
      for (Betting.GameFee f : Betting.gameFees())
         if (f.hud() && (f.kind() != Betting.Kind.EXTRA || Betting.feeActive(f))) out.add(f);
      // List.sort is stable, so sorting by type puts EXACT fees first, TAG second and all others
      // last, while each group keeps its slot order.
      if (prefs().byType)
         out.sort(Comparator.comparingInt(f -> f.exact() ? 0 : f.tag() ? 1 : 2));
      return out;
   }

   /** The {amt} part of a line. */
   public static String amountOf(Betting.GameFee f) {
      // TAG fees show Betting.tagValue formatted by fmtTag rather than their raw amount; EXACT and
      // every other kind use fmt(amount).
      return switch (f.kind()) {
         case EXACT -> Betting.fmt(f.amount());
         case TAG -> Betting.fmtTag(Betting.tagValue(f));
         default -> Betting.fmt(f.amount());
      };
   }

   /**
    * A null or blank template for the kind falls back to the matching DEF_ constant, so phrase()
    * always gets text.
    */
   public static String template(Betting.Kind k) {
      Prefs p = prefs();
      String t = switch (k) {
         case EXACT -> p.exact;
         case TAG -> p.tag;
         default -> p.extra;
      };
      if (t == null || t.isBlank()) return switch (k) {
         case EXACT -> DEF_EXACT;
         case TAG -> DEF_TAG;
         default -> DEF_EXTRA;
      };
      return t;
   }

   /** Before, amount, after. */
   public static String[] phrase(Betting.GameFee f) {
      // The search is case-insensitive, so "{AMT}" also matches, and both spellings are five
      // characters long. Only the first occurrence is replaced. Example: "+{amt} ON BET" gives
      // {"+", amount, " ON BET"}. A template with no {amt} gives the whole text as the first part
      // and empty amount and after parts.
      String t = template(f.kind());
      int i = t.toLowerCase(Locale.ROOT).indexOf("{amt}");
      if (i < 0) return new String[] {t, "", ""};
      return new String[] { t.substring(0, i), amountOf(f), t.substring(i + "{amt}".length()) };
   }

   /** The line as plain text, for lists and width. */
   public static String phraseText(Betting.GameFee f) {
      // The three parts are joined and then stripped, so a template that starts or ends with
      // spaces does not change the measured width.
      String[] p = phrase(f);
      return (p[0] + p[1] + p[2]).strip();
   }

   // == Rendering + the live mover ===============================================

   private final Config config;
   /**
    * Written only by non-preview draws. X and Y are in the card's scaled space, that is, screen
    * pixels divided by lastScale; W and H are the unscaled box size.
    */
   public volatile int lastX, lastY, lastW, lastH;
   public volatile float lastScale = 1.0f; // the factor the card was drawn at
   public GamesCard(Config config) { this.config = config; }

   // Visibility eases: it doesn't jump in and out.
   private float shown = 0f;      // 0 = gone . 1 = fully in
   /**
    * Zero means there is no previous frame; the first frame then uses a full one-second step.
    */
   private long shownNs = 0L;     // for delta time
   /** Previewed in the fitter by another card: draw into this box (px, l,t,r,b) at fade 1. */
   private float[] previewBox = null;
   private static final float OPEN_SECS = 0.22f;   // fade in
   private static final float CLOSE_SECS = 0.18f;  // and out
   /** A new line's drift up into place. */
   private static final int NEW_RISE = 4;

   @Override
   public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
      // A locked licence or missing config returns at once and leaves shown as it was; a missing
      // player resets it, so the card fades in again from nothing once the player exists.
      if (config == null || !License.isUnlocked()) return;
      Minecraft mc = Minecraft.getInstance();
      if (mc == null || mc.player == null) { shown = 0f; shownNs = 0L; return; }

      long now = System.nanoTime();
      // The step is capped at 0.25 s. On the first frame it is 1 s, and 1 / 0.22 is more than 1,
      // so a wanted card jumps straight to fully shown.
      float dt = shownNs == 0L ? 1f : Math.min(0.25f, (now - shownNs) / 1_000_000_000f);
      shownNs = now;
      Prefs p = prefs();
      // Hidden while GamblingScreen covers half or more of the screen, during an auction unless
      // inAuction is set, when RemoteBet hides the card here, or when the auction stage covers it.
      boolean want = ((config.bettingEnabled && p.split && config.betPartOn("games")) || forceShow)
            && !ordered().isEmpty()
            && GamblingScreen.covers() < 0.5f
            && (Betting.mode() != Betting.Mode.AUCTION || p.inAuction)
            && !RemoteBet.hideHere(RemoteBet.Part.CARD)
            && !AuctionStage.coversCard();
      // Fades in over OPEN_SECS, out over CLOSE_SECS
      shown = want ? Math.min(1f, shown + dt / OPEN_SECS) : Math.max(0f, shown - dt / CLOSE_SECS);
      if (shown <= 0f) {
         // Clearing the tracks and setting dispH back to -1 makes the next appearance a snap
         // frame, so lines appear in place instead of sliding from stale positions.
         if (!tracks.isEmpty()) { tracks.clear(); dispH = -1f; dispW = -1f; frameNs = 0L; posSet = false; }
         return;
      }
      // Ease in AND out, the arrival mirrors the leaving
      draw(g, mc, false, ease3(shown));
   }

   /** For the fitter's previews of OTHER cards: draw into a screen rect, at fade 1. One codepath. */
   public void drawPreview(GuiGraphicsExtractor g, Minecraft mc, int l, int t, int r, int b) {
      // try/finally clears the box even if drawing throws, so the next normal draw does not
      // inherit the preview rectangle.
      previewBox = new float[] { l, t, r, b };
      try { draw(g, mc, false, 1f); } finally { previewBox = null; }
   }

   /**
    * Used by SPOT for the mover, always at full fade; highlight adds the gold outline and stripe.
    */
   public void draw(GuiGraphicsExtractor g, Minecraft mc, boolean highlight) {
      draw(g, mc, highlight, 1f);
   }

   /** One displayed line per logical item. Rows keyed by which game they are, not their number, so an edit slides. */
   private static final class Track { float x, y; float alpha; float xf = 1f; boolean seen; Item last, prev; }
   /**
    * Keys are "title", "div", "g:" plus the lower-cased game name, "none", "more" and "don", so a
    * game that changes slot keeps its track and slides.
    */
   private final Map<String, Track> tracks = new HashMap<>();
   private float dispW = -1, dispH = -1;  // the animated post-fit size: -1 = not yet
   /**
    * Below zero until the first fit; after that it drops at once to a smaller fit and eases back
    * up to a larger one.
    */
   private float fitShown = -1f;          // the animated fit factor
   private float posX, posY;              // the drawn top-left, eased
   private boolean posSet = false;
   /**
    * Kept apart from shownNs because it also ticks for previews and mover draws, which do not pass
    * through extractRenderState.
    */
   private long frameNs = 0L;             // per-frame clock independent of visibility, for motion timing

   /** The eased sizes: titleSize, rowSize, pad, gap, colGap, scale, border, stripe, donRule (÷100 or raw) */
   private final float[] eased = new float[9];
   private boolean easedSet = false;
   private static final int CHIP_PAD = 3;   // box hpad
   private static final int CHIP_GAP = 6;   // px between the words and the name

   /**
    * kind is 0 title, 1 divider, 2 game line, 3 note, or 4 donation rule. In style, bit 0 is the
    * layout and bit 1 is boxes; only game lines get a style, through at(). The twelve-argument
    * constructor sets style to 0.
    */
   private record Item(int kind, String key, String pre, String amt, String post, String name, int color,
                       float x, float y, float w, float h, int col, int style) {
      Item(int kind, String key, String pre, String amt, String post, String name, int color,
           float x, float y, float w, float h, int col) {
         this(kind, key, pre, amt, post, name, color, x, y, w, h, col, 0);
      }
      /** What the line looks like; a change crossfades it. */
      String sig() { return pre + "|" + amt + "|" + post + "|" + name + "|" + style; }
      /**
       * Copies the item with a new position and style and keeps its measured width and height.
       */
      Item at(float nx, float ny, int st) {
         return new Item(kind, key, pre, amt, post, name, color, nx, ny, w, h, col, st);
      }
      int layout() { return style & 1; }
      boolean boxes() { return (style & 2) != 0; }
   }

   /**
    * Used as k = 1 - exp(-dt / tau); at 60 fps that is about 0.26 of the remaining distance per
    * frame, whatever the frame rate.
    */
   private static final float MOVE_TAU = 0.055f; // the one motion
   private static final float FADE_S = 0.18f;    // how fast new lines settle in
   private static final float XFADE_S = 0.16f;   // the old line out, the new line in

   private void draw(GuiGraphicsExtractor g, Minecraft mc, boolean highlight, float fade) {
      // Draw in the font chosen for the menu
      Theme.activeFont = NachoFont.resolve(config.nachoFontMenu);
      Font font = mc.font;
      Prefs p = prefs();
      // Per-frame, unlike the visibility above
      long now = System.nanoTime();
      // Not capped here; a step over 0.25 s sets snap instead.
      float dt = frameNs == 0L ? 1f : (now - frameNs) / 1_000_000_000f;
      frameNs = now;
      // dispH is below zero on the very first draw and after the card was fully hidden, so those
      // frames place everything exactly.
      boolean snap = dt > 0.25f || dispH < 0f; // first frame, or a long stall: land, don't ease
      float kMove = snap ? 1f : (1f - (float) Math.exp(-dt / MOVE_TAU));
      // Fade and crossfade rise linearly: a new line reaches full alpha about FADE_S seconds after
      // it appears.
      float kFade = snap ? 1f : Math.min(1f, dt / FADE_S);
      float kX = snap ? 1f : Math.min(1f, dt / XFADE_S);
      // Every sized thing eases, one shared tau: size, padding, spacing, zoom, border, stripe
      float[] want = { p.titleSize / 100f, config.betPartSize("games") / 100f, p.pad, p.gap, p.colGap,
            Math.max(0.5f, Math.min(2.5f, p.scale / 100f)), p.border ? 1f : 0f, p.stripe ? 1f : 0f,
            config.betPartSize("donrule") / 100f };
      // eased starts at zero, so the first call copies the targets outright; after that the time
      // constant is 0.07 s, with dt capped at 0.25 s.
      float kE = !easedSet ? 1f : 1f - (float) Math.exp(-Math.min(dt, 0.25f) / 0.07f);
      for (int ei = 0; ei < want.length; ei++) {
         eased[ei] += (want[ei] - eased[ei]) * kE;
         // Snapping within 0.002 stops the values drifting forever towards the target.
         if (Math.abs(want[ei] - eased[ei]) < 0.002f) eased[ei] = want[ei];
      }
      easedSet = true;
      float ts = eased[0], rs = eased[1], pad = eased[2], gap = eased[3], colGap = eased[4];
      // The scale eases and is clamped to 0.5–2.5, but a preview ignores it and draws at 1.
      float hs = previewBox != null ? 1f : eased[5]; // a preview always draws at actual size
      float ds = eased[8];
      int bg = BetTheme.get(BetTheme.C.GC_BG);
      int border = BetTheme.get(BetTheme.C.GC_BORDER);
      int stripe = BetTheme.get(BetTheme.C.GC_STRIPE);
      int titleC = BetTheme.get(BetTheme.C.GC_TITLE);
      int textC = BetTheme.get(BetTheme.C.GC_TEXT);
      int priceC = BetTheme.get(BetTheme.C.GC_PRICE);
      int divC = BetTheme.get(BetTheme.C.GC_DIVIDER);
      int noteC = BetTheme.get(BetTheme.C.GC_NOTE);
      int donC = BetTheme.get(BetTheme.C.GC_DONRULE);

      // == This frame's content ====
      List<Item> items = new ArrayList<>();
      float y = 0;
      float contentW = 0;

      if (p.showTitle && !p.title.isBlank()) {
         // "§l" turns the title bold; measure() widens for it. The title's y advance rounds its
         // scaled height and adds 3.
         String t = "§l" + p.title.strip();
         float w = measure(font, t) * ts;
         items.add(new Item(0, "title", t, "", "", "", titleC, 0, y, w, 9f * ts, 0));
         contentW = Math.max(contentW, w);
         y += Math.round(9f * ts) + 3;
      }
      List<Betting.GameFee> games = ordered();
      // A divider appears only under a title and only above at least one game line, 2 px below the
      // current y; it takes 7 px in all.
      if (p.divider && !items.isEmpty() && !games.isEmpty()) {
         items.add(new Item(1, "div", "", "", "", "", divC, 0, y + 2, 0, 1f, 0));
         y += 7;
      }
      // Game rows, in columns
      int cap = p.maxRows > 0 ? Math.min(games.size(), p.maxRows * p.cols) : games.size();
      int perCol = Math.max(1, (cap + p.cols - 1) / Math.max(1, p.cols));
      int nCols = cap == 0 ? 0 : (cap + perCol - 1) / perCol;
      // The row height is rounded before gap is added, so rows stay on whole-pixel steps at
      // fractional sizes.
      float pitch = Math.round(11f * rs) + gap;
      // At least one slot, so colW is still a valid array when cap is 0.
      float[] colW = new float[Math.max(1, nCols)];
      List<Item> lines = new ArrayList<>();
      for (int i = 0; i < cap; i++) {
         Betting.GameFee f = games.get(i);
         String[] ph = phrase(f);
         String name = f.name().toUpperCase(Locale.ROOT);
         // Width is in card pixels after the row scale; it always includes CHIP_GAP, even though
         // drawItem leaves the gap out when the words are empty.
         float w = (measure(font, ph[0] + ph[1] + ph[2]) + CHIP_GAP + chipW(font, name, p.boxes)) * rs;
         int col = i / perCol;
         colW[col] = Math.max(colW[col], w);
         // Lines fill each column top to bottom; i % perCol is the row within the column, and the
         // x is filled in below once the column widths are known.
         lines.add(new Item(2, "g:" + f.name().toLowerCase(Locale.ROOT), ph[0], ph[1], ph[2], name,
               Betting.gameColor(f.name()), 0, y + (i % perCol) * pitch, w, 9f * rs, col));
      }
      float cx = 0, gridW = 0;
      float[] colX = new float[colW.length];
      // Example: colW {80, 60} and colGap 16 give colX {0, 96} and gridW 156, the trailing gap
      // being left off.
      for (int c = 0; c < nCols; c++) { colX[c] = cx; cx += colW[c] + colGap; gridW = cx - colGap; }
      final int style = p.layout | (p.boxes ? 2 : 0);
      for (Item it : lines) items.add(it.at(colX[it.col()], it.y(), style));
      contentW = Math.max(contentW, gridW);
      // With cap 0, perCol is still 1, so one row's height (pitch minus gap) is reserved above the
      // "NO GAMES YET" note.
      y += perCol * pitch - gap;
      if (cap == 0) {
         String none = "NO GAMES YET";
         items.add(new Item(3, "none", none, "", "", "", noteC, 0, y, measure(font, none) * rs, 9f * rs, 0));
         contentW = Math.max(contentW, measure(font, none) * rs);
         y += pitch;
      }
      // Shown only when maxRows cut games off; it gives the count that is not drawn.
      if (cap < games.size()) {
         String more = (games.size() - cap) + " MORE GAMES";
         y += 3;
         items.add(new Item(3, "more", more, "", "", "", noteC, 0, y, measure(font, more) * rs, 9f * rs, 0));
         contentW = Math.max(contentW, measure(font, more) * rs);
         y += Math.round(9f * rs);
      }
      // The donation rule
      if (p.donRule && config.bettingMinBet > 0L && config.betPartOn("donrule")) {
         String d = "UNDER " + Betting.fmt(config.bettingMinBet) + " = DONATION ♥";
         y += 5;
         items.add(new Item(4, "don", d, "", "", "", donC, 0, y, measure(font, d) * ds, 9f * ds, 0));
         contentW = Math.max(contentW, measure(font, d) * ds);
         y += Math.round(9f * ds);
      }
      float contentH = Math.max(0, y);

      // The card: the box grows AND shrinks with what's inside, never sticky.
      // Width grows on a short tau and shrinks with the shared motion; height always uses the shared motion.
      int boxW = Math.round(contentW + pad * 2f);
      // Height drops 2 px from the padded content, and draw later moves content up 1 px to match.
      int boxH = Math.round(contentH + pad * 2f - 2);
      // Growth uses a 0.035 s time constant against MOVE_TAU's 0.055 s, so the box opens faster
      // than it closes.
      float kGrow = snap ? 1f : (1f - (float) Math.exp(-dt / 0.035f));
      // dispW and dispH stay floats between frames; only drawW and drawH are rounded, so slow
      // easing does not stall on whole pixels.
      dispW = snap ? boxW : dispW + (boxW - dispW) * (boxW > dispW ? kGrow : kMove);
      dispH = snap ? boxH : dispH + (boxH - dispH) * kMove;
      if (Math.abs(dispW - boxW) < 0.05f) dispW = boxW;
      if (Math.abs(dispH - boxH) < 0.05f) dispH = boxH;
      int drawW = Math.round(dispW), drawH = Math.round(dispH);

      // == Place + fit: its boundary and the others' are the same rectangle ====
      int gw = g.guiWidth(), gh = g.guiHeight();
      // Read as left, top, right, bottom in screen pixels, the same order as previewBox.
      float[] bounds = previewBox != null ? previewBox : SPOT.boundsPx(gw, gh);
      // Shrink to fit the spot's boundary: a smaller fit applies at once, a larger one eases back.
      float fit = Math.min(1f,
            Math.min((bounds[2] - bounds[0]) / Math.max(1f, drawW * hs),
                     (bounds[3] - bounds[1]) / Math.max(1f, drawH * hs)));
      fitShown = snap || fitShown < 0f || fit < fitShown ? fit : fitShown + (fit - fitShown) * kMove;
      // Final on-screen factor: the eased user scale times the eased fit.
      float es = hs * fitShown;                  // on screen
      float cw = drawW * es, ch = drawH * es;

      // Offset from the anchored corner, clamped into the boundary.
      float ox = p.x * hs, oy = p.y * hs;
      // Anchors 1 and 3 measure from the right edge, 2 and 3 from the bottom, matching ANCHORS.
      boolean right = p.anchor == 1 || p.anchor == 3;
      boolean bottom = p.anchor >= 2;
      float sx = right ? gw - ox - cw : ox;
      float sy = bottom ? gh - oy - ch : oy;
      // Inside its own boundary, the preview too
      if (previewBox != null) { sx = bounds[0]; sy = bounds[1]; }
      // A card larger than the boundary is pinned to the boundary's left or top edge rather than
      // pushed off it.
      sx = Math.max(bounds[0], Math.min(Math.max(bounds[0], bounds[2] - cw), sx));
      sy = Math.max(bounds[1], Math.min(Math.max(bounds[1], bounds[3] - ch), sy));
      // Easing the card's own position reads as lag while it's dragged — snap live.
      boolean moving = highlight || previewBox != null
            || (mc.gui != null && mc.gui.screen() instanceof BetHudMoveScreen);
      if (previewBox == null) {
         if (posSet && !snap && !moving) {
            posX += (sx - posX) * kMove;
            posY += (sy - posY) * kMove;
         } else { posX = sx; posY = sy; posSet = true; }
         sx = posX; sy = posY;
      }
      // Everything below draws under scale(es), so screen coordinates are divided by es to get
      // card space.
      int cardX = Math.round(sx / es), cardY = Math.round(sy / es);

      if (previewBox == null) { lastX = cardX; lastY = cardY; lastW = drawW; lastH = drawH; lastScale = es; }

      g.pose().pushMatrix();
      g.pose().scale(es, es);
      g.fill(cardX, cardY, cardX + drawW, cardY + drawH, mulA(bg, fade));
      // The highlight outline replaces the border; otherwise the border's alpha follows the eased
      // on/off value, so toggling it fades.
      if (highlight) Theme.outline(g, cardX, cardY, cardX + drawW, cardY + drawH, 0xFFFFB84A);
      else if (eased[6] > 0.01f) Theme.outline(g, cardX, cardY, cardX + drawW, cardY + drawH, mulA(border, fade * eased[6]));
      // The stripe is the 2 px left edge, gold while highlighted.
      if (highlight || eased[7] > 0.01f) g.fill(cardX, cardY, cardX + 2, cardY + drawH,
            mulA(highlight ? 0xFFFFD24A : stripe, fade * (highlight ? 1f : eased[7])));

      // Clip while the displayed size is still easing toward the target: a shrink
      // must never paint content that already left the shrinking box.
      float left = cardX + pad, top = cardY + pad - 1;
      float innerW = drawW - pad * 2f;
      // Clipping is on exactly while the displayed width or height is more than half a pixel below
      // its target.
      boolean clip = dispW < boxW - 0.5f || dispH < boxH - 0.5f;
      if (clip) g.enableScissor(cardX, cardY, cardX + drawW, cardY + drawH);

      // When the map is empty, this is a fresh appearance, so every line starts in place at full
      // alpha.
      boolean first = tracks.isEmpty();
      for (Track t : tracks.values()) t.seen = false;
      for (Item it : items) {
         // A centred title reads the measured content width
         float tx = (it.kind() == 0 && p.titleAlign == 1) ? (contentW - it.w()) / 2f : it.x();
         Track t = tracks.get(it.key());
         if (t == null) {
            t = new Track();
            t.x = tx;
            // Later additions start NEW_RISE pixels low and invisible, then rise and fade in over
            // the next frames.
            t.y = first || snap ? it.y() : it.y() + NEW_RISE;
            t.alpha = first || snap ? 1f : 0f;
            tracks.put(it.key(), t);
         } else {
            t.x += (tx - t.x) * kMove;
            t.y += (it.y() - t.y) * kMove;
            if (Math.abs(t.x - tx) < 0.05f) t.x = tx;
            if (Math.abs(t.y - it.y()) < 0.05f) t.y = it.y();
            t.alpha = Math.min(1f, t.alpha + kFade);
            // The look changed: crossfade instead of swapping cold
            if (t.last != null && !snap && !t.last.sig().equals(it.sig())) { t.prev = t.last; t.xf = 0f; }
         }
         t.seen = true;
         t.last = it;

         float alpha = t.alpha * fade;
         // A near-invisible line is skipped, but its track was already updated, so its motion
         // continues.
         if (alpha < 0.03f) continue;
         if (t.prev != null && t.xf < 1f) {
            // The old line rises and fades out while the new one rises into place
            t.xf = Math.min(1f, t.xf + kX);
            // The old look rises 2 px and fades out while the new look rises 2 px into place, both
            // on the same eased progress.
            float e = ease3(t.xf);
            drawItem(g, font, t.prev, left + t.x, top + t.y - 2 * e, innerW, alpha * (1f - e), rs, ts, ds, p, textC, priceC, colW);
            drawItem(g, font, it,     left + t.x, top + t.y + 2 * (1f - e), innerW, alpha * e, rs, ts, ds, p, textC, priceC, colW);
         } else {
            // Once the crossfade is done, prev is dropped so it is not kept.
            t.prev = null;
            drawItem(g, font, it, left + t.x, top + t.y, innerW, alpha, rs, ts, ds, p, textC, priceC, colW);
         }
      }
      // Items that fell away fade out in place
      Iterator<Track> trackIter = tracks.values().iterator();
      while (trackIter.hasNext()) {
         Track t = trackIter.next();
         if (t.seen) continue;
         t.alpha -= kFade * 1.4f;
         if (t.alpha <= 0.02f || snap) { trackIter.remove(); continue; }
         drawItem(g, font, t.last, left + t.x, top + t.y, innerW, t.alpha * fade, rs, ts, ds, p, textC, priceC, colW);
      }
      // The scissor is turned off before the pose is popped, so it pairs with the enableScissor
      // call made under the same transform.
      if (clip) g.disableScissor();
      g.pose().popMatrix();

      // Set back after every draw because Theme.activeFont is shared with the other cards.
      Theme.activeFont = null; // back to the default for every other card
   }

   /** One line item at its drawn position. */
   private void drawItem(GuiGraphicsExtractor g, Font font, Item it, float x, float y, float innerW,
                         float alpha, float rs, float ts, float ds, Prefs p, int textC, int priceC,
                         float[] colW) {
      // Kind 1 draws a 1 px rule across innerW, which is the eased inner width, so the divider
      // follows the box size.
      if (alpha < 0.03f) return;
      switch (it.kind()) {
         case 0 -> text(g, font, it.pre(), x, y, ts, mulA(it.color(), alpha));
         case 1 -> fillF(g, x, y, x + innerW, y + 1f, mulA(it.color(), alpha));
         case 2 -> {
            float wordsW = measure(font, it.pre() + it.amt() + it.post());
            float chip = chipW(font, it.name(), it.boxes());
            // Layout 0: the chip follows the words with a CHIP_GAP, except when all three word
            // parts are empty.
            if (it.layout() == 0) { // words first, name after
               float cx = words(g, font, it, x, y, rs, textC, priceC, alpha);
               chip(g, font, it.name(), cx + (wordsW > 0 ? CHIP_GAP * rs : 0), y, rs, it.color(), alpha, it.boxes());
            } else { // names down a flush line, amounts end-aligned against the column's widest
               // Layout 1: example, column width 120 with words 40 wide at scale 1 puts the amount
               // at x + 80, unless the chip plus gap is wider, which pushes it right.
               float cw = it.col() < colW.length ? colW[it.col()] : innerW;
               chip(g, font, it.name(), x, y, rs, it.color(), alpha, it.boxes());
               float amtX = Math.max(x + (chip + CHIP_GAP) * rs, x + cw - wordsW * rs);
               words(g, font, it, amtX, y, rs, textC, priceC, alpha);
            }
         }
         // Kind 4 uses the donation rule's own size; kind 3 notes fall through to the row size.
         case 4 -> text(g, font, it.pre(), x, y, ds, mulA(it.color(), alpha));
         default -> text(g, font, it.pre(), x, y, rs, mulA(it.color(), alpha));
      }
   }

   /** The words part, drawn in three pieces so the amount gets the price colour. Returns the x after. */
   private static float words(GuiGraphicsExtractor g, Font font, Item it, float x, float y, float s,
                              int textC, int priceC, float alpha) {
      // Each part advances by its own measured width, so the amount sits exactly between the text
      // before and after it.
      float cx = x;
      if (!it.pre().isEmpty()) { text(g, font, it.pre(), cx, y, s, mulA(textC, alpha)); cx += measure(font, it.pre()) * s; }
      if (!it.amt().isEmpty()) { text(g, font, it.amt(), cx, y, s, mulA(priceC, alpha)); cx += measure(font, it.amt()) * s; }
      if (!it.post().isEmpty()) { text(g, font, it.post(), cx, y, s, mulA(textC, alpha)); cx += measure(font, it.post()) * s; }
      return cx;
   }

   /** The game name chip's unscaled width. */
   private static float chipW(Font font, String name, boolean box) {
      // Unscaled; it adds CHIP_PAD on both sides only when the box is drawn.
      return Theme.width(font, name) + (box ? CHIP_PAD * 2 : 0);
   }
   /** The game name chip: a coloured box by default, the name in its colour within. */
   private static void chip(GuiGraphicsExtractor g, Font font, String name, float x, float y, float s,
                            int color, float alpha, boolean box) {
      g.pose().pushMatrix();
      g.pose().translate(x, y);
      g.pose().scale(s, s);
      if (box) {
         // The box runs from 1 px above the text to the 9 px line height; its alpha is 18% of the
         // game colour's own alpha times the fade.
         g.fill(0, -1, Theme.width(font, name) + CHIP_PAD * 2, 9,
               Theme.alpha(color, 0.18f * ((color >>> 24) / 255f) * alpha));
         Theme.text(g, font, name, CHIP_PAD, 0, mulA(color, alpha));
      } else {
         Theme.text(g, font, name, 0, 0, mulA(color, alpha));
      }
      g.pose().popMatrix();
   }

   private static void text(GuiGraphicsExtractor g, Font font, String s, float x, float y, float sc, int color) {
      // Colours whose alpha is under 4 out of 255 are skipped entirely.
      if (color >>> 24 < 4) return;
      g.pose().pushMatrix();
      g.pose().translate(x, y);
      g.pose().scale(sc, sc);
      Theme.text(g, font, s, 0, 0, color);
      g.pose().popMatrix();
   }
   private static void fillF(GuiGraphicsExtractor g, float x1, float y1, float x2, float y2, int c) {
      g.pose().pushMatrix();
      g.pose().translate(x1, y1);
      // Translating first keeps the float origin, while the size rounds to at least 1 px, so a 1
      // px divider never vanishes.
      g.fill(0, 0, Math.max(1, Math.round(x2 - x1)), Math.max(1, Math.round(y2 - y1)), c);
      g.pose().popMatrix();
   }
   private static float measure(Font font, String s) {
      int w = Theme.width(font, s);
      // Bold text is wider: one extra pixel per character
      int b = s.indexOf("§l");
      // Only the first "§l" counts; the span runs to the next "§r" or to the end, and adds the
      // length of that span after Theme.strip plus 2.
      if (b >= 0) { int r = s.indexOf("§r", b); w += Theme.strip(s.substring(b, r < 0 ? s.length() : r)).length() + 2; }
      return w;
   }
   private static int mulA(int argb, float alpha) {
      // Scales the colour's existing alpha rather than replacing it, with the factor clamped to
      // 0–1.
      return Theme.alpha(argb, (argb >>> 24) / 255f * Math.max(0f, Math.min(1f, alpha)));
   }
   private static float ease3(float t) {
      t = Math.max(0f, Math.min(1f, t));
      // Cubic ease-in-out: 0.25 maps to 0.0625 and 0.75 to 0.9375.
      return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
   }

   // == The spot ================================================================

   private static final Config.Anchor[] ANCHORS = {
         Config.Anchor.TOP_LEFT, Config.Anchor.TOP_RIGHT,
         Config.Anchor.BOTTOM_LEFT, Config.Anchor.BOTTOM_RIGHT };

   /**
    * Setters change only the shared Prefs in memory; nothing is stored until save() is called.
    */
   public static final CardSpot SPOT = new CardSpot() {
      @Override public String name() { return "games card"; }
      @Override public Config.Anchor anchor() { return ANCHORS[prefs().anchor]; }
      @Override public void anchor(Config.Anchor a) {
         // An anchor not among the four leaves the stored corner unchanged.
         for (int i = 0; i < 4; i++) if (ANCHORS[i] == a) prefs().anchor = i;
      }
      @Override public int x() { return prefs().x; }
      @Override public int y() { return prefs().y; }
      @Override public void xy(int nx, int ny) { prefs().x = nx; prefs().y = ny; }
      @Override public int scale() { return prefs().scale; }
      // Uses the same 50–250 range as decode, so a value set here survives the next decode
      // unchanged.
      @Override public void scale(int n) { prefs().scale = Math.max(50, Math.min(250, n)); }
      @Override public double[] bounds() {
         Prefs p = prefs();
         // Turns the thousandths back into fractions; the setter below rounds fractions into
         // thousandths.
         return new double[] { p.bl / 1000.0, p.bt / 1000.0, p.br / 1000.0, p.bb / 1000.0 };
      }
      @Override public void bounds(double l, double t, double r, double b) {
         Prefs p = prefs();
         p.bl = (int) Math.round(l * 1000); p.bt = (int) Math.round(t * 1000);
         p.br = (int) Math.round(r * 1000); p.bb = (int) Math.round(b * 1000);
      }
      @Override public void draw(GuiGraphicsExtractor g, Minecraft mc, boolean highlight) {
         if (INSTANCE != null) INSTANCE.draw(g, mc, highlight);
      }
      @Override public int lastX() { return INSTANCE == null ? 0 : INSTANCE.lastX; }
      @Override public int lastY() { return INSTANCE == null ? 0 : INSTANCE.lastY; }
      @Override public int lastW() { return INSTANCE == null ? 0 : INSTANCE.lastW; }
      @Override public int lastH() { return INSTANCE == null ? 0 : INSTANCE.lastH; }
      @Override public float lastScale() {
         // Falls back to scaleFactor() until a real draw has stored a positive scale.
         return INSTANCE == null || INSTANCE.lastScale <= 0f ? scaleFactor() : INSTANCE.lastScale;
      }
      @Override public void save() { prefs().save(); }
   };

   // == Tab ================================================================

   public static final String[] HINTS = {
         "on", "off", "move",
         "title ", "title on", "title off", "title left", "title centre",
         "layout words", "layout name", "cols 1", "cols 2", "cols 3", "rows all", "rows 6",
         "size 100", "titlesize 100", "rowsize 100", "pad 12", "gap 2", "colgap 16",
         "border on", "border off", "stripe on", "stripe off", "divider on", "divider off",
         "boxes on", "boxes off", "tags box", "tags text",
         "donrule here", "donrule card", "auction on", "auction off",
         "sort mine", "sort type",
         "order ", "words exact ", "words tag ", "words extra ", "words reset",
         "corner tl", "corner tr", "corner bl", "corner br",
         "bounds ", "bounds reset", "reset"
   };

   /**
    * Offers every hint that starts with the typed text. After "order", it also offers each game
    * with each of the four directions, keeping the game name's own case and comparing in lower
    * case.
    */
   public static List<String> suggest(String rem) {
      List<String> out = new ArrayList<>();
      String r = rem.toLowerCase(Locale.ROOT);
      for (String h : HINTS) if (h.startsWith(r)) out.add(h);
      if (r.startsWith("order")) {
         for (Betting.GameFee f : Betting.gameFees())
            for (String d : new String[] {"up", "down", "top", "bottom"}) {
               String v = "order " + f.name() + " " + d;
               if (v.toLowerCase(Locale.ROOT).startsWith(r)) out.add(v);
            }
      }
      return out;
   }

   public static String command(String args) {
      Prefs p = prefs();
      String s = args == null ? "" : args.strip();
      // k is the lower-cased first word, v the lower-cased second word, and rest is everything
      // after the first word with its case and inner spaces kept.
      String[] t = s.isEmpty() ? new String[] {""} : s.split("\\s+");
      String k = t[0].toLowerCase(Locale.ROOT);
      String rest = s.length() > t[0].length() ? s.substring(t[0].length()).strip() : "";
      String v = t.length > 1 ? t[1].toLowerCase(Locale.ROOT) : "";
      String usage = "§c/bet gamescard on|off · move · title <text>|on|off|left|centre · layout words|name"
            + " · cols N · rows N|all · size|titlesize|rowsize N · pad|gap|colgap N"
            + " · border|stripe|divider|boxes on|off · tags box|text · donrule here|card · auction on|off"
            + " · sort mine|type · order <game> up|down|top|bottom|N · words exact|tag|extra <text> · words reset"
            + " · corner tl|tr|bl|br · bounds l t r b|reset · reset §8· §7colours: §f/bet color gcbg …";
      // Bad numbers from num or pm, and an unknown corner, throw; the catch turns any exception
      // into the usage text before anything is saved.
      try {
         switch (k) {
            // An empty command changes nothing and is not saved, only summarised.
            case "" -> { }
            case "on", "off" -> p.split = k.equals("on");
            case "title" -> {
               // The words on, off, left, centre, center and middle are commands, so they cannot
               // be set as title text; any other text comes from rest, with case kept, and turns
               // the title on.
               if (v.equals("on") || v.equals("off")) p.showTitle = v.equals("on");
               else if (v.equals("left")) p.titleAlign = 0;
               else if (v.equals("centre") || v.equals("center") || v.equals("middle")) p.titleAlign = 1;
               else if (v.isEmpty()) return usage;
               else { p.title = clean(rest); p.showTitle = true; }
            }
            case "layout" -> p.layout = (v.startsWith("name") || v.startsWith("game")) ? 1 : 0;
            case "cols", "columns" -> p.cols = clamp(num(v), 1, 4);
            // "rows all" and 0 both mean no cap.
            case "rows" -> p.maxRows = v.equals("all") ? 0 : clamp(num(v), 0, 50);
            case "size" -> p.scale = clamp(num(v), 50, 250);
            case "titlesize" -> p.titleSize = clamp(num(v), 50, 300);
            // Writes the row size into the config's games part size and saves the config at once,
            // then also reaches the Prefs save below.
            case "rowsize" -> { if (cfg() != null) { cfg().setBetPartSize("games", clamp(num(v), 50, 300)); cfg().save(); } }
            case "pad" -> p.pad = clamp(num(v), 4, 40);
            case "gap" -> p.gap = clamp(num(v), 0, 24);
            case "colgap" -> p.colGap = clamp(num(v), 4, 60);
            case "border" -> p.border = BetPrefs.on(v);
            case "stripe" -> p.stripe = BetPrefs.on(v);
            case "divider" -> p.divider = BetPrefs.on(v);
            case "boxes" -> p.boxes = BetPrefs.on(v);
            case "tags" -> p.mainBoxes = !v.startsWith("text");
            case "donrule" -> p.donRule = v.equals("here") || BetPrefs.on(v);
            case "auction" -> p.inAuction = BetPrefs.on(v);
            case "sort" -> p.byType = v.startsWith("type");
            // An unknown corner throws here, and the catch returns the usage text.
            case "corner" -> p.anchor = switch (v) {
               case "tl" -> 0; case "tr" -> 1; case "bl" -> 2; case "br" -> 3;
               default -> throw new IllegalArgumentException();
            };
            case "order", "move" -> {
               // "move" with nothing after it only returns the hint; with words after it, it
               // reorders like "order".
               if (k.equals("move") && rest.isEmpty()) {
                  return "§7Opening the mover… §8(or /bet → Games → GAMES CARD → Move)";
               }
               // order: the name may contain spaces, the target is the last word
               int sp = rest.lastIndexOf(' ');
               if (sp < 0) return "§c/bet gamescard order <game> up|down|top|bottom|<position>";
               String name = rest.substring(0, sp).strip();
               String to = rest.substring(sp + 1);
               // -1 means no game by that name and -2 an unusable target. These paths return
               // before p.save, as the order is held by Betting, not Prefs.
               int at = Betting.moveGame(name, to);
               if (at == -1) return "§cNo game called §f" + name;
               if (at == -2) return "§c/bet gamescard order <game> up|down|top|bottom|<position>";
               return "§6" + name + " §8· §7now §f#" + at + " §8· §7order: §f" + orderLine();
            }
            case "words" -> {
               if (v.equals("reset")) {
                  p.exact = DEF_EXACT; p.tag = DEF_TAG; p.extra = DEF_EXTRA;
                  break;
               }
               // The text keeps the spaces the parser stripped
               String txt = t.length > 2 ? clean(s.substring(s.toLowerCase(Locale.ROOT).indexOf(v, t[0].length()) + v.length())) : "";
               if (txt.isEmpty()) return "§c/bet gamescard words exact|tag|extra <text> §8· §7{amt} = where the amount goes";
               switch (v) {
                  case "exact" -> p.exact = txt;
                  case "tag" -> p.tag = txt;
                  case "extra" -> p.extra = txt;
                  default -> { return usage; }
               }
            }
            case "bounds" -> {
               // Integer division shows thousandths as whole percent, so 125 reads as 12%.
               if (v.isEmpty()) return "§6Games card boundary §8· §f" + (p.bl / 10) + "% " + (p.bt / 10) + "% → "
                     + (p.br / 10) + "% " + (p.bb / 10) + "% §8· §f/bet gamescard bounds l t r b|reset";
               if (v.equals("reset")) { p.bl = 0; p.bt = 0; p.br = 1000; p.bb = 1000; break; }
               // Needs exactly four numbers after "bounds".
               if (t.length != 5) return "§c/bet gamescard bounds <left> <top> <right> <bottom> §8(% of the screen)";
               int l = pm(t[1]), tp = pm(t[2]), r = pm(t[3]), b = pm(t[4]);
               // 50 thousandths is 5%; this also rejects a right edge left of the left edge, or a
               // bottom above the top.
               if (r - l < 50 || b - tp < 50) return "§cThe boundary has to be at least 5% wide and tall.";
               p.bl = l; p.bt = tp; p.br = r; p.bb = b;
            }
            // Emptying the stored string makes the next sync decode every default; it returns
            // before the shared save, since the config save here already stores it.
            case "reset" -> {
               if (cfg() != null) cfg().betGamesCard = "";
               prefs(); // re-read the emptied settings as defaults
               if (cfg() != null) cfg().save();
               return summary();
            }
            default -> { return usage; }
         }
      } catch (Exception e) {
         return usage;
      }
      // Saved only after a real subcommand succeeded; error messages return earlier, without
      // saving.
      if (!k.isEmpty()) p.save();
      return summary();
   }

   /**
    * Strips a "%" or "px" suffix first, so "12px" parses as 12.
    */
   private static int num(String v) { return Integer.parseInt(v.replace("%", "").replace("px", "")); }
   private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
   private static int pm(String v) {
      // Percent to thousandths: "12.5" gives 125, clamped to 0–1000.
      return clamp((int) Math.round(Double.parseDouble(v.replace("%", "")) * 10), 0, 1000);
   }
   private static String orderLine() {
      StringBuilder sb = new StringBuilder();
      // Follows ordered(), so it shows the type sort when that is on and leaves out hidden or
      // inactive fees.
      for (Betting.GameFee f : ordered()) {
         if (sb.length() > 0) sb.append(", ");
         sb.append(f.name());
      }
      return sb.length() == 0 ? "no games" : sb.toString();
   }

   public static String summary() {
      Prefs p = prefs();
      // The second line lists the three line templates after blank-text fallback, so it shows what
      // the card actually draws.
      return "§6Games card §8· " + (p.split ? "§aON §7(own card)" : "§7off §8(games on the betting card)")
            + " §8· §7" + p.cols + (p.cols == 1 ? " column" : " columns")
            + " §8· §7size §f" + p.scale + "% §8· §7order §f" + (p.byType ? "by type" : "yours")
            + " §8· §7" + orderLine()
            + "\n §7lines: §f" + linesHint() + " §8· §f/bet gamescard words …";
   }

   private static String linesHint() {
      // Separated by grey slashes, with colour codes that reset to white before each template.
      return template(Betting.Kind.EXACT) + " §8/ §f"
            + template(Betting.Kind.TAG) + " §8/ §f"
            + template(Betting.Kind.EXTRA);
   }
}
