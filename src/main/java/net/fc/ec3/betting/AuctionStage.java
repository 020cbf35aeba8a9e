/*
 * Builds a configurable auction overlay for the HUD out of four pieces: a flat registry of typed
 * settings (Def) backed by two override maps, a serializer that keeps those overrides in one
 * semicolon-joined config string, a Snap builder that reads either the live auction from Betting
 * or a looping canned auction, and a renderer that draws nine elements from a Snap. Each frame,
 * extractRenderState (or an editor) calls draw, which first calls sync so the maps match the
 * config string. It then eases layout numbers and colours per key and lays out each element
 * through open, panel and close. Separately, the end-of-tick hook feeds the same kind of Snap into
 * sounds, which compares it with a SoundState to play one-shot cues and manage a looping music
 * track. The static helpers i, b, s, set and apply are shared by the renderer, the editor and the
 * /bet stage command.
 */
package net.fc.ec3.betting;

import java.util.Objects;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fc.ec3.Config;
import net.fc.ec3.Theme;
import net.minecraft.resources.Identifier;

/**
 * The auction screen drawn over the HUD.
 *
 * <p>Nine elements — title, timer, item, item name, worth, profit, top
 * bidder, bidder list, hint — and each one has its own settings, read from
 * a saved string.  Positions are in thousandths of the screen.
 *
 * <p>Layout, colours, sizes and panel widths ease toward their targets;
 * numbers count up and changed text crossfades.
 *
 * <p>Driven by {@code /bet stage}; it can also play its own canned demo.
 */
public final class AuctionStage implements HudElement {

	/**
	 * Static handle used by escape, soldTo, coversCard and noticeMul. The constructor overwrites
	 * it, so those static calls always see the most recently constructed stage.
	 */
	public static AuctionStage INSTANCE;
	private final Config config;

	public AuctionStage(Config config) {
		this.config = config;
		INSTANCE = this;
	}

	/**
	 * Hooks the stage in three places: as the last HUD element added so far, through
	 * StageItem.register(), and as an end-of-client-tick callback that drives the sounds even on
	 * frames where nothing is drawn.
	 */
	public void register() {
		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("entityculling3", "auction_stage"), this);
		StageItem.register();
		net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(this::tick);
	}

	// ---------------------------------------------------------------- settings model

	public enum T { BOOL, INT, CHOICE, COLOR, TEXT }

	/**
	 * One setting.  Every element shares a block of {@code <part>.on .x .y
	 * .al .va .size …} defined once.
	 */
	public static final class Def {
		/**
		 * key is part + "." + name (part "timer" and name "warn" give "timer.warn"). It is the
		 * string used in the IV/SV maps, in the saved config string and in commands; label and
		 * group only feed display.
		 */
		public final String part, name, key, label, group, unit;
		public final T type;
		/**
		 * defI is the default for every type except TEXT. min and max bound INT values in set; for
		 * CHOICE, max is choices.length - 1, and for COLOR and TEXT both stay 0.
		 */
		public final int defI, min, max, step;
		public final String defS;
		public final String[] choices;
		/**
		 * Visibility predicate for the editor. It defaults to always true and is evaluated live,
		 * so a setting such as timer.lgap appears only while its controlling value (a non-empty
		 * timer.label) holds.
		 */
		private java.util.function.BooleanSupplier when = () -> true;

		Def(String part, String name, String label, String group, T type, int defI, String defS,
		    int min, int max, int step, String unit, String[] choices) {
			this.part = part; this.name = name; this.key = part + "." + name;
			this.label = label; this.group = group; this.type = type; this.defI = defI; this.defS = defS;
			this.min = min; this.max = max; this.step = step; this.unit = unit; this.choices = choices;
		}
		/**
		 * Returns this, so a when clause can be chained straight onto the bool/num/pick/col/text
		 * call that registered the Def.
		 */
		Def when(java.util.function.BooleanSupplier w) { when = w; return this; }
		public boolean shown() { return when.getAsBoolean(); }
		/**
		 * Formats the current value for listings through the same i/b/s lookups the renderer uses,
		 * so an unpinned linked colour shows its theme colour. A CHOICE index outside the choices
		 * is clamped into range instead of throwing.
		 */
		public String show() {
			return switch (type) {
				case BOOL -> b(key) ? "On" : "Off";
				case CHOICE -> choices[Math.max(0, Math.min(choices.length - 1, i(key)))];
				case COLOR -> BetTheme.hex(i(key));
				case TEXT -> s(key).isEmpty() ? "(none)" : s(key);
				case INT -> fmtUnit(i(key), unit);
			};
		}
	}
	/**
	 * Turns a stored integer into display text by unit. "pos" values are thousandths of the screen
	 * shown as a percentage with one decimal, so 455 becomes "45.5%". "auto" shows a negative
	 * value as the word auto. Any other unit, including "%" and "", is appended as it is.
	 */
	static String fmtUnit(int v, String unit) {
		return switch (unit) {
			case "px" -> v + "px";
			case "pos" -> String.format(java.util.Locale.ROOT, "%.1f%%", v / 10f);
			case "s" -> v + "s";
			case "°" -> v + "°";
			case "ms" -> v + "ms";
			case "auto" -> v < 0 ? "auto" : v + "px";
			default -> v + unit;
		};
	}

	/**
	 * Registration order of every Def. Listings, the save order and command output all follow it,
	 * so inserting a Def moves its place in each.
	 */
	private static final java.util.List<Def> DEFS = new java.util.ArrayList<>();
	/**
	 * Lookup by full key. set, sync, apply and the command parser ignore keys that have no entry
	 * here.
	 */
	private static final java.util.Map<String, Def> BY = new java.util.HashMap<>();
	/**
	 * Pinned integer values for bool, int, choice and colour settings. A key absent here falls
	 * back to its linked theme colour or its default. sync clears and refills this map.
	 */
	private static final java.util.Map<String, Integer> IV = new java.util.HashMap<>();
	/**
	 * Pinned text values. A key absent here reads its Def default; an empty string is a real value
	 * and suppresses the default.
	 */
	private static final java.util.Map<String, String> SV = new java.util.HashMap<>();

	/**
	 * Group label stamped on each Def as it is created. The static block and common() reassign it
	 * before each run of definitions, so a Def takes the group most recently assigned.
	 */
	private static String grp = "";

	private static Def add(Def d) { DEFS.add(d); BY.put(d.key, d); return d; }
	private static Def bool(String p, String n, String label, boolean def) {
		return add(new Def(p, n, label, grp, T.BOOL, def ? 1 : 0, null, 0, 1, 1, "", null));
	}
	private static Def num(String p, String n, String label, int def, int min, int max, int step, String unit) {
		return add(new Def(p, n, label, grp, T.INT, def, null, min, max, step, unit, null));
	}
	/**
	 * max is set to the last index, which set relies on to clamp a choice into range.
	 */
	private static Def pick(String p, String n, String label, int def, String... ch) {
		return add(new Def(p, n, label, grp, T.CHOICE, def, null, 0, ch.length - 1, 1, "", ch));
	}
	/**
	 * Colours get no range, and set stores them unclamped.
	 */
	private static Def col(String p, String n, String label, int def) {
		return add(new Def(p, n, label, grp, T.COLOR, def, null, 0, 0, 0, "", null));
	}
	private static Def text(String p, String n, String label, String def) {
		return add(new Def(p, n, label, grp, T.TEXT, 0, def, 0, 0, 0, "", null));
	}

	/**
	 * Returns the registry list itself, in registration order.
	 */
	public static java.util.List<Def> defs() { return DEFS; }
	public static Def def(String key) { return BY.get(key); }
	/**
	 * Resolves an integer setting in three steps. A pinned value in IV wins; otherwise a linked
	 * colour reads the current bet-theme slot; otherwise the Def default applies. An unknown key
	 * yields 0. Because the theme is read on every call, an unpinned linked colour changes as soon
	 * as the theme does.
	 */
	public static int i(String k) {
		Integer v = IV.get(k);
		if (v != null) return v;
		// linked colours follow the bet theme unless overridden here
		BetTheme.C link = LINK.get(k);
		if (link != null) return BetTheme.get(link);
		Def d = BY.get(k); return d == null ? 0 : d.defI;
	}

	/** Colour keys that follow a theme slot until something pins them here. */
	private static final java.util.Map<String, BetTheme.C> LINK = new java.util.HashMap<>();
	private static void link(String k, BetTheme.C c) { LINK.put(k, c); }

	/** The value it shows before anything pins it. */
	public static int themeDefault(String k) {
		BetTheme.C link = LINK.get(k);
		if (link != null) return BetTheme.get(link);
		Def d = BY.get(k); return d == null ? 0 : d.defI;
	}
	/**
	 * Any non-zero value counts as true, so a choice can be tested this way too, as panel does
	 * with the 0/1/2 panel setting.
	 */
	public static boolean b(String k) { return i(k) != 0; }
	/**
	 * Text lookup: SV first, then the Def default, then "" when neither exists, so callers never
	 * receive null.
	 */
	public static String s(String k) {
		String v = SV.get(k);
		if (v != null) return v;
		Def d = BY.get(k);
		return (d != null && d.defS != null) ? d.defS : "";
	}
	/**
	 * Stores a pinned integer after fitting it to its type: INT is clamped to min..max, CHOICE to
	 * a valid index, BOOL to 0 or 1. COLOR values pass through unchanged, and unknown keys are
	 * dropped silently. For example, set("list.rows", 40) stores 12.
	 */
	public static void set(String k, int v) {
		Def d = BY.get(k); if (d == null) return;
		if (d.type == T.INT) v = Math.max(d.min, Math.min(d.max, v));
		if (d.type == T.CHOICE) v = Math.max(0, Math.min(d.choices.length - 1, v));
		if (d.type == T.BOOL) v = v != 0 ? 1 : 0;
		IV.put(k, v);
	}
	/**
	 * Replaces ';' and '=' with spaces because the saved string uses them as separators, and
	 * removes '§' so typed text cannot carry formatting codes. Null becomes an empty string, which
	 * still pins over the default.
	 */
	public static void setS(String k, String v) {
		SV.put(k, v == null ? "" : v.replace(";", " ").replace("=", " ").replace("§", ""));
	}

	/**
	 * PARTS and PART_NAMES are parallel arrays. partName looks a key up by index, so both must
	 * keep the same order and length.
	 */
	public static final String[] PARTS = {"stage", "sound", "title", "timer", "item", "name",
		"worth", "leader", "list", "profit", "hint"};
	public static final String[] PART_NAMES = {"Stage", "Sounds", "Title", "Timer", "Item", "Item name",
		"Worth", "Top bidder", "Bidders", "Profit", "Next bid"};
	/** The movable elements (not the whole-screen frame). */
	public static final String[] ELEMENTS = {"title", "timer", "item", "name", "worth", "leader", "list", "profit", "hint"};

	/** Every built-in sound, indexed like soundFor. */
	public static final String[] SOUNDS = {"Off", "Pling", "Hat", "Click", "Bell", "Chime", "Bit",
		"Xylophone", "Orb", "Level up", "Toast", "Big bell", "Anvil", "Amethyst", "Fanfare"};

	/**
	 * Indexes into this array are the sound.music choice values, and musicFor maps the same
	 * indexes to sound events, so the two must stay in step. Index 0 means no music.
	 */
	public static final String[] MUSIC = {"Off", "Pigstep", "Otherside", "Relic", "Creator",
		"Creator (music box)", "Precipice", "Tears", "Lava Chicken", "Cat", "Blocks", "Chirp", "Mall",
		"Mellohi", "Strad", "Stal", "Far", "Wait", "Ward", "Bounce",
		"Overworld", "Creative", "Title screen", "The End", "Credits",
		"Nether wastes", "Crimson forest", "Deep dark"};

	// ---------------------------------------------------------------- definitions

	static {
		// Each group below runs in the order shown, and that order is the order in which settings
		// are listed and saved.
		grp = "SHOWING";
		bool("stage", "on", "Auction screen", true);
		bool("stage", "hidecard", "Hide the bet card under it", true);
		bool("stage", "hidenotes", "Hide the line above the hotbar", true);
		// 0 keeps the stage hidden until an auction runs; 1 lets live() return PREVIEW in auction
		// mode.
		pick("stage", "before", "Before it starts", 0, "Hidden", "Preview");
		// 0 makes live() keep the ENDED screen until Esc dismisses it. Any other value shows it
		// for that many seconds after the auction's end time.
		num("stage", "stay", "Stays up after it ends (0 = until Esc)", 0, 0, 120, 1, "s");

		grp = "LOOK";
		num("stage", "scale", "Whole screen size", 100, 50, 200, 5, "%");
		// When on, draw multiplies the scale by the GUI height over 360, so at a GUI height of 720
		// the stage is drawn twice as large.
		bool("stage", "fit", "Same size at any GUI scale", true);
		num("stage", "dim", "Darken the game", 45, 0, 95, 5, "%");
		num("stage", "vignette", "Darker edges", 25, 0, 100, 5, "%");
		num("stage", "radius", "Panel corners", 0, 0, 16, 1, "px");
		bool("stage", "stripe", "Side stripe on panels", true);
		bool("stage", "shadow", "Text shadow", false);
		// The minimum of -1 is the auto value; draw turns any negative value into 1 pixel of
		// spacing.
		num("stage", "track", "Letter spacing", -1, -1, 6, 1, "auto");

		grp = "MOTION";
		pick("stage", "intro", "Comes in", 2, "Fade", "Rise", "One by one");
		num("stage", "introms", "Coming in takes", 750, 150, 2500, 50, "ms");
		num("stage", "outms", "Going away takes", 500, 150, 2500, 50, "ms");
		// Scales the time constants in e, widthEased and the bidder-row glide, so 200% halves
		// them. Those helpers, apart from the row glide, floor it at 25%.
		num("stage", "glide", "Glide speed", 100, 25, 300, 5, "%");
		num("stage", "roll", "Numbers count up over", 600, 0, 3000, 50, "ms");

		grp = "COLOURS";
		col("stage", "panelc", "Panels", 0xB80E0E12);
		col("stage", "edgec", "Panel edge", 0x22FFFFFF);
		col("stage", "accent", "Accent", 0xFFFFD24A);
		col("stage", "dimc", "Darkening", 0xFF000000);

		grp = "SOUNDS";
		bool("sound", "on", "Sounds", true);
		num("sound", "vol", "Volume", 100, 0, 200, 5, "%");

		grp = "COUNTDOWN";
		num("sound", "from", "Tick from", 10, 0, 60, 1, "s");
		pick("sound", "tick", "Tick sound", 1, SOUNDS);
		bool("sound", "rise", "Pitch climbs as it runs out", true);
		bool("sound", "final", "Last 3 seconds louder", true);

		grp = "MOMENTS";
		pick("sound", "start", "Auction starts", 10, SOUNDS);
		pick("sound", "bid", "New top bid", 8, SOUNDS);
		pick("sound", "last", "Clock hits 0:00", 4, SOUNDS);
		pick("sound", "sold", "Sold", 11, SOUNDS);

		grp = "MUSIC";
		pick("sound", "music", "Auction music", 0, MUSIC);
		// The music options share one predicate, so the editor shows them only when a track other
		// than Off is picked.
		num("sound", "musicvol", "Music volume", 60, 0, 200, 5, "%").when(() -> i("sound.music") != 0);
		num("sound", "musicin", "Fades in over", 1500, 0, 8000, 100, "ms").when(() -> i("sound.music") != 0);
		num("sound", "musicout", "Fades out over", 2500, 0, 10000, 100, "ms").when(() -> i("sound.music") != 0);
		pick("sound", "musicstop", "Stops", 0, "When it sells", "When the screen goes").when(() -> i("sound.music") != 0);
		bool("sound", "rush", "Speeds up in the countdown", true).when(() -> i("sound.music") != 0);
		bool("sound", "quiet", "Pause the game's own music", true).when(() -> i("sound.music") != 0);

		// ----- per-element
		common("title", 30, 40, 0, 0, 0, true);
		// common() leaves the group at PLACE, so each element sets grp again after calling it.
		grp = "TEXT";
		text("title", "live", "While live", "LIVE AUCTION");
		text("title", "next", "Before it starts", "UP NEXT");
		text("title", "lastcall", "Last call", "LAST CALL");
		text("title", "ended", "After it ends", "SOLD");
		text("title", "unsold", "Nobody bought it", "NOT SOLD");
		text("title", "cancelled", "After Refund all", "CANCELLED");
		bool("title", "dot", "Live dot", true);
		num("title", "dotgap", "Dot → text gap", 5, 0, 30, 1, "px").when(() -> b("title.dot"));
		bool("title", "bold", "Bold", true);
		grp = "COLOURS";
		col("title", "color", "Text", 0xFFFFFFFF);
		col("title", "dotc", "Live dot", 0xFFE8413A);

		// Timer anchor: centre-aligned, 50% across and 4.5% down, with no panel by default.
		common("timer", 500, 45, 1, 0, 0, true);
		grp = "CLOCK";
		// Clock digit scale relative to the element size. 300% draws the 8-pixel font 24 pixels
		// tall before the element and stage scales apply.
		num("timer", "digits", "Clock size", 300, 100, 1200, 10, "%");
		bool("timer", "flip", "Digits fade when they change", true);
		text("timer", "label", "Label above", "");
		bool("timer", "lbold", "Bold label", false).when(() -> !s("timer.label").isEmpty());
		num("timer", "lsize", "Label size", 100, 50, 400, 10, "%").when(() -> !s("timer.label").isEmpty());
		num("timer", "lgap", "Label gap", 4, 0, 40, 1, "px").when(() -> !s("timer.label").isEmpty());
		// Thresholds in seconds for the clock colour; timer() blends across the one second below
		// each threshold.
		num("timer", "warn", "Amber from", 30, 0, 600, 1, "s");
		num("timer", "end", "Red from", 10, 0, 600, 1, "s");
		text("timer", "lastcall", "At 0:00", "LAST CALL");
		text("timer", "sold", "After it ends", "SOLD");
		text("timer", "unsold", "Nobody bought it", "NOT SOLD");
		text("timer", "cancelled", "After Refund all", "CANCELLED");
		num("timer", "wsize", "Words size (of the clock)", 55, 20, 150, 5, "%");
		bool("timer", "bold", "Bold clock", true);
		bool("timer", "wbold", "Bold words", true);
		grp = "BAR";
		bool("timer", "bar", "Progress bar", true);
		// 0 means the bar takes the clock's eased width; any positive value is a fixed width.
		num("timer", "barw", "Bar width", 0, 0, 800, 5, "px").when(() -> b("timer.bar"));
		num("timer", "barh", "Bar height", 1, 1, 16, 1, "px").when(() -> b("timer.bar"));
		num("timer", "bargap", "Gap above the bar", 5, 0, 40, 1, "px").when(() -> b("timer.bar"));
		grp = "COLOURS";
		col("timer", "okc", "Plenty of time", 0xFFFFFFFF);
		col("timer", "warnc", "Getting close", 0xFFFFB84A);
		col("timer", "endc", "Final seconds", 0xFFE86A5A);
		col("timer", "soldc", "Sold", 0xFFFFD24A);
		col("timer", "trackc", "Bar track", 0x30FFFFFF);
		col("timer", "labelc", "Label", 0xE0FFFFFF);

		// The item element cannot take a panel (canPanel is false), so it gets no panel or pad
		// settings.
		common("item", 300, 445, 1, 1, 0, false);
		grp = "ITEM";
		num("item", "px", "Item size", 96, 16, 320, 2, "px");
		// 1 makes live() show the held item even while an auction runs; 0 uses the item the
		// auction started with.
		pick("item", "source", "Shows", 0, "Item at the start", "What I'm holding");
		pick("item", "back", "Sits on", 0, "Nothing", "Disc", "Card", "Slot");
		col("item", "backc", "Backing colour", 0x66000000).when(() -> i("item.back") != 0);
		grp = "MOTION";
		pick("item", "spin", "Turn", 1, "Off", "Turntable", "Rock", "Flip", "Spin flat");
		num("item", "speed", "Turn speed", 100, 10, 400, 5, "%").when(() -> i("item.spin") != 0);
		// Shown only for the Rock choice (index 2), the only turn mode that reads this angle.
		num("item", "rock", "Rock angle", 25, 5, 90, 1, "°").when(() -> i("item.spin") == 2);
		num("item", "tilt", "Tilt", 0, -45, 45, 1, "°");
		pick("item", "float", "Float", 1, "Off", "Float", "Bounce");
		num("item", "amp", "Float height", 6, 0, 40, 1, "px").when(() -> i("item.float") != 0);
		num("item", "fspeed", "Float speed", 100, 10, 400, 5, "%").when(() -> i("item.float") != 0);
		bool("item", "shadow", "Floor shadow", true);
		grp = "LIGHT";
		bool("item", "glow", "Glow", true);
		num("item", "glowsize", "Glow size", 160, 50, 400, 5, "%").when(() -> b("item.glow"));
		bool("item", "pulse", "Glow breathes", true).when(() -> b("item.glow"));
		bool("item", "rays", "Light rays", true);
		num("item", "rayn", "Rays", 10, 3, 32, 1, "").when(() -> b("item.rays"));
		num("item", "raylen", "Ray length", 180, 50, 500, 5, "%").when(() -> b("item.rays"));
		num("item", "rayspeed", "Ray speed", 100, 0, 400, 5, "%").when(() -> b("item.rays"));
		bool("item", "sparks", "Sparkles", true);
		num("item", "sparkn", "Sparkles", 14, 1, 60, 1, "").when(() -> b("item.sparks"));
		bool("item", "ring", "Ring on every new top bid", true);
		bool("item", "burst", "Burst when it sells", true);
		grp = "COLOURS";
		col("item", "glowc", "Glow", 0x8CFFD24A);
		col("item", "rayc", "Rays", 0x3CFFE9A8);
		col("item", "sparkc", "Sparkles", 0xFFFFF2C0);
		col("item", "ringc", "Ring", 0xC8FFD24A);
		col("item", "shadowc", "Floor shadow", 0x99000000);

		common("name", 300, 245, 1, 2, 0, false);
		grp = "NAME";
		pick("name", "style", "Style", 0, "Nametag", "Plain", "Pill");
		num("name", "tsize", "Text size", 160, 50, 600, 10, "%");
		num("name", "tpad", "Tag padding", 3, 0, 24, 1, "px").when(() -> i("name.style") != 1);
		text("name", "empty", "With nothing in hand", "Hold the item");
		bool("name", "itemcol", "Use the item's own colour", true);
		bool("name", "upper", "CAPITALS", false);
		bool("name", "bold", "Bold", false);
		grp = "COLOURS";
		col("name", "color", "Text", 0xFFFFFFFF);
		col("name", "bg", "Tag background", 0x40000000).when(() -> i("name.style") != 1);

		common("worth", 290, 650, 2, 0, 0, true);
		grp = "TEXT";
		text("worth", "label", "Label", "WORTH");
		text("worth", "none", "When it isn't set", "—");
		pick("worth", "layout", "Layout", 1, "Stacked", "One line");
		num("worth", "vsize", "Number size", 150, 50, 800, 10, "%");
		num("worth", "lsize", "Label size", 100, 50, 400, 10, "%");
		// gap and igap both describe the label-to-number spacing. Only the one matching the layout
		// (0 stacked, 1 one line) is shown in the editor and read by labelled.
		num("worth", "gap", "Label → number gap", 3, 0, 40, 1, "px").when(() -> i("worth.layout") == 0);
		num("worth", "igap", "Label → number gap", 12, 0, 120, 1, "px").when(() -> i("worth.layout") == 1);
		bool("worth", "lbold", "Bold label", false);
		bool("worth", "bold", "Bold number", true);
		grp = "COLOURS";
		col("worth", "labelc", "Label", 0xE0FFFFFF);
		col("worth", "valc", "Number", 0xFFFFD24A);

		common("leader", 720, 205, 1, 0, 0, true);
		grp = "TEXT";
		text("leader", "kick", "Heading", "HIGHEST BID");
		text("leader", "won", "Heading after it ends", "WINNER");
		text("leader", "none", "Before any bids", "WAITING FOR BIDS");
		pick("leader", "layout", "Name + amount", 0, "One line", "Stacked");
		num("leader", "ksize", "Heading size", 100, 50, 400, 10, "%");
		num("leader", "kgap", "Heading gap", 6, 0, 40, 1, "px");
		num("leader", "agap", "Name ↔ amount gap", 16, 0, 120, 1, "px");
		bool("leader", "kbold", "Bold heading", false);
		bool("leader", "nbold", "Bold name", false);
		num("leader", "nsize", "Name size", 150, 50, 500, 10, "%");
		num("leader", "asize", "Amount size", 150, 50, 700, 10, "%");
		num("leader", "minw", "Min width", 150, 0, 600, 5, "px");
		bool("leader", "bold", "Bold amount", true);
		grp = "HEAD";
		bool("leader", "head", "Player head", true);
		num("leader", "headpx", "Head size", 22, 8, 80, 1, "px").when(() -> b("leader.head"));
		num("leader", "hgap", "Head → name gap", 6, 0, 40, 1, "px").when(() -> b("leader.head"));
		bool("leader", "crown", "Crown", false);
		bool("leader", "sweep", "Card stripe flashes on a new lead", true);
		grp = "COLOURS";
		col("leader", "kickc", "Heading", 0xE0FFFFFF);
		col("leader", "namec", "Name", 0xFFFFFFFF);
		col("leader", "amtc", "Amount", 0xFF6BD98A);
		col("leader", "crownc", "Crown", 0xFFFFD24A);
		col("leader", "flashc", "Lead-change shine", 0xFFFFD24A);

		common("list", 720, 330, 1, 0, 0, true);
		grp = "ROWS";
		num("list", "rows", "Rows", 5, 1, 12, 1, "");
		bool("list", "lead", "Include the top bidder", false);
		text("list", "title", "Heading", "BIDDERS");
		bool("list", "tbold", "Bold heading", false);
		num("list", "tsize", "Heading size", 100, 50, 400, 10, "%");
		num("list", "tgap", "Heading gap", 6, 0, 40, 1, "px");
		bool("list", "line", "Line under the heading", true);
		// rankText replaces {n} with the 1-based rank. Text without {n} shows the same label on
		// every row.
		text("list", "rankfmt", "Rank looks like", "#{n}");
		text("list", "empty", "No bids yet", "NO BIDS YET");
		text("list", "alone", "Only the top bidder", "NO ONE ELSE YET");
		bool("list", "rank", "Rank numbers", true);
		bool("list", "heads", "Player heads", true);
		num("list", "headpx", "Head size", 12, 6, 48, 1, "px").when(() -> b("list.heads"));
		num("list", "cgap", "Column gap", 5, 0, 40, 1, "px");
		num("list", "rsize", "Text size", 100, 50, 400, 10, "%");
		num("list", "gap", "Row spacing", 5, 0, 40, 1, "px");
		num("list", "minw", "Min width", 150, 0, 600, 5, "px");
		bool("list", "climb", "Flash + ▲ when someone climbs", true);
		text("list", "late", "Tag on a late payment", "LATE");
		bool("list", "rbold", "Bold ranks", false);
		bool("list", "nbold", "Bold names", false);
		bool("list", "bold", "Bold amounts", false);
		grp = "COLOURS";
		col("list", "titlec", "Heading", 0xE0FFFFFF);
		col("list", "rankc", "Rank", 0xFFFFC857);
		col("list", "namec", "Names", 0xFFFFFFFF);
		col("list", "amtc", "Amounts", 0xFFE8E8E8);
		col("list", "climbc", "Climbed", 0xFF6BD98A);
		col("list", "emptyc", "No bids yet", 0xD0FFFFFF);
		col("list", "latec", "Late tag", 0xFFE8B44A);

		common("profit", 310, 650, 0, 0, 0, true);
		grp = "TEXT";
		text("profit", "label", "Label", "PROFIT");
		pick("profit", "layout", "Layout", 1, "Stacked", "One line");
		num("profit", "vsize", "Number size", 150, 50, 800, 10, "%");
		num("profit", "lsize", "Label size", 100, 50, 400, 10, "%");
		num("profit", "gap", "Label → number gap", 3, 0, 40, 1, "px").when(() -> i("profit.layout") == 0);
		num("profit", "igap", "Label → number gap", 12, 0, 120, 1, "px").when(() -> i("profit.layout") == 1);
		bool("profit", "lbold", "Bold label", false);
		// Controls a negative profit: 0 shows the loss, 1 shows 0 until the auction ends, and 2
		// always shows 0.
		pick("profit", "neg", "Under the worth", 0, "Show the loss", "Only at the end", "Show 0");
		bool("profit", "bold", "Bold number", true);
		bool("profit", "plus", "+ in front of a profit", true);
		grp = "COLOURS";
		col("profit", "labelc", "Label", 0xE0FFFFFF);
		col("profit", "upc", "Profit", 0xFF6BD98A);
		col("profit", "downc", "Loss", 0xFFE86A5A);
		col("profit", "zeroc", "Nothing yet", 0xFFFFFFFF);

		common("hint", 720, 660, 1, 0, 0, true);
		grp = "TEXT";
		// Hint texts may contain {min}, {high}, {next}, {winner} or {leader}, {worth} and {item}.
		// hint() replaces these, and an unknown token stays as written.
		text("hint", "open", "No bids yet", "OPENING BID {min}");
		text("hint", "beat", "To take the lead", "BEAT {high} TO TAKE IT");
		text("hint", "next", "Next bid (beat by step)", "NEXT BID {next}+");
		text("hint", "last", "Last call", "BIDS STILL COUNT");
		text("hint", "ended", "After it ends", "SOLD TO {winner} FOR {high}");
		num("hint", "tsize", "Text size", 100, 50, 400, 10, "%");
		bool("hint", "bold", "Bold text", false);
		bool("hint", "hlbold", "Bold names + amounts", false);
		grp = "COLOURS";
		col("hint", "color", "Text", 0xEEFFFFFF);
		col("hint", "hl", "Names + amounts", 0xFFFFD24A);

		// ---------------------------------------------------------------
		// These colours follow the bet theme until something pins them here.
		link("stage.panelc", BetTheme.C.CARD_BG);
		// Each linked key reads its BetTheme slot through i until a value is stored in IV. save
		// always writes a pinned linked colour; reset, or the word reset in the colour command,
		// unpins it.
		link("stage.edgec", BetTheme.C.CARD_BORDER);
		link("stage.accent", BetTheme.C.CARD_STRIPE);
		link("title.color", BetTheme.C.TITLE);
		link("timer.okc", BetTheme.C.CLOCK_OK);
		link("timer.warnc", BetTheme.C.CLOCK_WARN);
		link("timer.endc", BetTheme.C.CLOCK_END);
		link("timer.soldc", BetTheme.C.WON_BY);
		link("worth.valc", BetTheme.C.AMOUNT);
		link("profit.upc", BetTheme.C.PROFIT_UP);
		link("profit.downc", BetTheme.C.PROFIT_DOWN);
		link("profit.zeroc", BetTheme.C.AMOUNT);
		link("leader.namec", BetTheme.C.NAME);
		link("leader.amtc", BetTheme.C.PAYS);
		link("leader.flashc", BetTheme.C.WON_BY);
		link("leader.crownc", BetTheme.C.WON_BY);
		link("list.namec", BetTheme.C.NAME);
		link("list.amtc", BetTheme.C.AMOUNT);
		link("list.climbc", BetTheme.C.PAYS);
		link("list.latec", BetTheme.C.N_LATE);
		link("hint.hl", BetTheme.C.NAME);
	}

	/**
	 * Registers the placement block every element shares: on, x, y, al, va, size, talign and op,
	 * plus panel and pad for elements that can sit on a panel. x and y are thousandths of the GUI
	 * size, and al and va pick which edge or centre of the box sits on that point.
	 */
	private static void common(String p, int x, int y, int al, int va, int panel, boolean canPanel) {
		grp = "PLACE";
		bool(p, "on", "Show", true);
		num(p, "x", "Across", x, 0, 1000, 5, "pos");
		num(p, "y", "Down", y, 0, 1000, 5, "pos");
		pick(p, "al", "Pinned by its", al, "Left", "Centre", "Right");
		pick(p, "va", "…and its", va, "Top", "Middle", "Bottom");
		num(p, "size", "Size", 100, 30, 400, 5, "%");
		// The timer and the name centre their lines; the rest start at the left.
		pick(p, "talign", "Lines line up", (p.equals("timer") || p.equals("name")) ? 1 : 0,
			"Left", "Centre", "Right");
		// The 10% floor stops an element from being made fully transparent through this setting.
		num(p, "op", "Opacity", 100, 10, 100, 5, "%");
		if (canPanel) {
			pick(p, "panel", "Behind it", panel, "Nothing", "Soft shade", "Card");
			// pad is shown for both Soft shade and Card, because b() treats any non-zero choice as
			// true.
			num(p, "pad", "Shade padding", 10, 0, 30, 1, "px").when(() -> b(p + ".panel"));
		}
	}

	// ---------------------------------------------------------------- presets

	public static final String[] PRESETS = {"side", "mirror", "stacked", "spotlight"};
	public static final String[] PRESET_NAMES = {"Side by side", "Mirrored", "Stacked", "Spotlight"};

	/** One shape, four arrangements. */
	public static void preset(String name) {
		// Each line is "part x y al va". Only these four placement settings change; every other
		// setting keeps its value.
		String[] lines = switch (name) {
			case "mirror" -> new String[] {
				"title 970 40 2 0", "timer 500 45 1 0", "item 700 445 1 1", "name 700 245 1 2",
				"worth 690 650 2 0", "profit 710 650 0 0", "leader 280 205 1 0", "list 280 330 1 0",
				"hint 280 660 1 0"};
			case "stacked" -> new String[] {
				"title 30 40 0 0", "timer 970 40 2 0", "item 500 255 1 1", "name 500 120 1 2",
				"worth 490 385 2 0", "profit 510 385 0 0", "hint 500 500 1 0",
				"leader 300 560 1 0", "list 700 560 1 0"};
			case "spotlight" -> new String[] {
				"title 30 40 0 0", "timer 500 40 1 0", "item 500 440 1 1", "name 500 215 1 2",
				"worth 40 790 0 2", "profit 960 790 2 2", "leader 960 200 2 0",
				"list 960 325 2 0", "hint 500 730 1 0"};
			default -> new String[] {
				"title 30 40 0 0", "timer 500 45 1 0", "item 300 445 1 1", "name 300 245 1 2",
				"worth 290 650 2 0", "profit 310 650 0 0", "leader 720 205 1 0",
				"list 720 330 1 0", "hint 720 660 1 0"};
		};
		// set clamps x and y to 0..1000 and al/va to 0..2, so a value outside those ranges is
		// fitted rather than rejected.
		for (String ln : lines) {
			String[] t = ln.split(" ");
			set(t[0] + ".x", Integer.parseInt(t[1]));
			set(t[0] + ".y", Integer.parseInt(t[2]));
			set(t[0] + ".al", Integer.parseInt(t[3]));
			set(t[0] + ".va", Integer.parseInt(t[4]));
		}
		// The spotlight wears its item bigger.
		set("item.px", name.equals("spotlight") ? 150 : name.equals("stacked") ? 80 : 96);
		// Only the stacked layout lowers list.rows. The other presets leave it as it is, including
		// a 3 left over from an earlier stacked preset.
		if (name.equals("stacked")) set("list.rows", 3);
	}

	// ---------------------------------------------------------------- save / load

	public static void reset(String part) {
		// With part null, every override is dropped; otherwise only that part's keys are dropped.
		// Dropping a linked colour makes it follow the theme again. Eased values are kept, so the
		// screen glides back to the defaults.
		for (Def d : DEFS) {
			if (part != null && !d.part.equals(part)) continue;
			IV.remove(d.key); SV.remove(d.key);
		}
	}

	/**
	 * The config string last parsed. sync compares against it so it reparses only when the saved
	 * text changes, and save stores its own output here as already loaded.
	 */
	private String loaded;
	private void sync() {
		// Objects.equals treats a null config string as equal to a null loaded value, so a missing
		// string is handled once rather than every call.
		if (config == null || Objects.equals(loaded, config.betAuctionStage)) return;
		loaded = config.betAuctionStage;
		// Overrides are rebuilt from scratch, so a value set in memory but not saved is lost
		// whenever the config string changes underneath it.
		IV.clear(); SV.clear();
		if (loaded == null) return;
		// Entries are key=value pairs separated by ';'. The leading "v=1" has no Def and is
		// skipped like any unknown key, as is an entry with no '=' or one that starts with '='.
		for (String kv : loaded.split(";")) {
			int e = kv.indexOf('=');
			if (e <= 0) continue;
			Def d = BY.get(kv.substring(0, e));
			if (d == null) continue;
			String v = kv.substring(e + 1);
			// A value that fails to parse is dropped, leaving that key at its default.
			try {
				switch (d.type) {
					case TEXT -> SV.put(d.key, v);
					// Colours are parsed as a long because save writes them with
					// Integer.toHexString, which is unsigned: "b80e0e12" is beyond int range, and
					// the cast back to int restores the negative ARGB value.
					case COLOR -> IV.put(d.key, (int) Long.parseLong(v, 16));
					// Other types go through set, so a stored value outside its range is clamped
					// on load.
					default -> set(d.key, Integer.parseInt(v));
				}
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Writes a "v=1" header and then, in DEFS order, only the values that need keeping, into
	 * config.betAuctionStage, and saves the config.
	 */
	public void save() {
		StringBuilder sb = new StringBuilder("v=1");
		for (Def d : DEFS) {
			if (d.type == T.TEXT) {
				String v = SV.get(d.key);
				// Text equal to its default is not written, so after a reload it reads as
				// unpinned.
				if (v != null && !v.equals(d.defS)) sb.append(';').append(d.key).append('=').append(v);
			} else {
				Integer v = IV.get(d.key);
				// Only values that differ from defI are written, except that a pinned linked colour
				// is always written, so it stays pinned after a reload.
				if (v != null && (v != d.defI || LINK.containsKey(d.key))) {
					sb.append(';').append(d.key).append('=');
					sb.append(d.type == T.COLOR ? Integer.toHexString(v) : String.valueOf(v));
				}
			}
		}
		// Storing the output as loaded keeps the next sync from reparsing and clearing the maps
		// that were just written out.
		config.betAuctionStage = loaded = sb.toString();
		config.save();
	}

	/** Drops an eased value, so it starts again at its target. */
	public void jump(String k) { eased.remove(k); }
	/**
	 * Reads the config string into the setting maps now, rather than on the next frame or tick.
	 */
	public void load() { sync(); }

	// ---------------------------------------------------------------- state

	/** What one frame of the stage shows. */
	public static final class Snap {
		/**
		 * Holds one of the five phase constants declared below; most drawing and sound code
		 * branches on it.
		 */
		public int phase;             // OFF, PREVIEW, LIVE, LASTCALL, ENDED
		/**
		 * msLeft is the time left on the main clock and totalMs the full run. settleLeft and
		 * settleTotal cover the last-call period that follows.
		 */
		public long msLeft, totalMs;
		public long settleLeft, settleTotal;
		/**
		 * Amounts as raw longs. Profit is moneyIn minus cost, next is the amount the hint offers
		 * as the next bid, and minBid is the opening bid.
		 */
		public long worth, cost, moneyIn, minBid, next;
		public long high, endedAt, startedAt;
		public boolean anyHigher, cancelled;
		/**
		 * Highest first. When someone leads, index 0 carries lead(), and both live() and demo()
		 * read the leader from there.
		 */
		public java.util.List<net.fc.ec3.betting.Betting.Bidder> bids = java.util.List.of();
		public String leader;
		public String name = "";
		public net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;
		/** The item's OWN name (keeps its colour), when it isn't replaced. */
		public net.minecraft.network.chat.Component ownName;
	}

	public static final int OFF = 0, PREVIEW = 1, LIVE = 2, LASTCALL = 3, ENDED = 4;

	/**
	 * Builds a Snap from Betting. The phase is chosen first. In PREVIEW or OFF, configured values
	 * from config fill in the item, worth, name, duration and minimum bid, so the stage can be
	 * laid out before any auction runs.
	 */
	public Snap live() {
		sync();
		Snap s = new Snap();
		long now = System.currentTimeMillis();
		boolean auctionMode = net.fc.ec3.betting.Betting.mode() == net.fc.ec3.betting.Betting.Mode.AUCTION;
		if (net.fc.ec3.betting.Betting.auctionRunning()) {
			// Betting reports the last-call period as settling. Seeing a running auction also
			// clears an earlier Esc on the preview.
			s.phase = net.fc.ec3.betting.Betting.auctionSettling() ? LASTCALL : LIVE;
			escPreview = false;
		} else if (net.fc.ec3.betting.Betting.auctionEndedAt() > 0 && auctionMode
			&& (i("stage.stay") <= 0
			|| now - net.fc.ec3.betting.Betting.auctionEndedAt() < i("stage.stay") * 1000L)) {
			// An ENDED screen the player already escaped has escEnded equal to its end time and is
			// reported as OFF; a later auction ends at a different time and shows again. With
			// stage.stay at 10 and an end at time T, ENDED holds until T + 10 s.
			s.phase = escEnded == net.fc.ec3.betting.Betting.auctionEndedAt() ? OFF : ENDED;
		} else if (auctionMode && i("stage.before") == 1 && !escPreview) {
			s.phase = PREVIEW;
		} else {
			s.phase = OFF;
		}
		// In preview / off the saved values stand in, so everything can be
		// set up and seen before the first bid.
		boolean pre = s.phase == PREVIEW || s.phase == OFF;
		// While it runs, the item the auction started with shows, unless the
		// setting asks for what is held.
		net.minecraft.world.item.ItemStack held = net.fc.ec3.betting.Betting.heldItem();
		// With item.source 1 the held item shows throughout; otherwise the auction's starting item
		// shows while it runs.
		s.item = (pre || i("item.source") == 1) ? held : net.fc.ec3.betting.Betting.auctionItem();
		s.worth = pre ? (config == null ? 0 : config.bettingAuctionWorth)
			: net.fc.ec3.betting.Betting.auctionWorth();
		// A replaced name takes the default colour; the item's own name
		// keeps its colour.
		String nm = pre ? (config == null ? "" : config.bettingAuctionItemName)
			: net.fc.ec3.betting.Betting.auctionItemName();
		resolveName(s, nm);
		// Without config, the preview clock assumes 60 s.
		s.totalMs = pre ? (config == null ? 60000 : config.bettingAuctionSeconds * 1000L)
			: net.fc.ec3.betting.Betting.auctionTotalMs();
		// msLeft counts down only in LIVE. In PREVIEW and OFF it equals the full duration, so the
		// clock shows the whole run; in LAST CALL and ENDED it is 0.
		s.msLeft = (s.phase == LIVE) ? net.fc.ec3.betting.Betting.auctionMsLeft()
			: (pre ? s.totalMs : 0);
		s.settleLeft = net.fc.ec3.betting.Betting.auctionSettleMsLeft();
		s.settleTotal = net.fc.ec3.betting.Betting.auctionSettleTotalMs();
		s.minBid = pre ? (config == null ? 0 : config.bettingAuctionMinBid) : net.fc.ec3.betting.Betting.auctionMinBid();
		s.anyHigher = net.fc.ec3.betting.Betting.auctionAnyHigher();
		s.bids = pre ? java.util.List.of() : net.fc.ec3.betting.Betting.auctionBidders();
		// The leader comes only from a first bidder flagged as lead. A list without that flag
		// leaves leader null and high at 0.
		boolean led = !s.bids.isEmpty() && s.bids.get(0).lead();
		s.leader = led ? s.bids.get(0).user() : null;
		s.high = led ? s.bids.get(0).amount() : 0;
		// next is the opening bid before the auction, and otherwise whatever Betting reports as
		// required.
		s.next = pre ? s.minBid : net.fc.ec3.betting.Betting.auctionRequired();
		s.cost = pre ? 0 : net.fc.ec3.betting.Betting.auctionCost();
		s.moneyIn = pre ? 0 : net.fc.ec3.betting.Betting.auctionMoneyIn(net.fc.ec3.betting.Betting.stageRound());
		// cancelled can only be true in ENDED, which title, timer and profit use to pick their
		// cancelled wording.
		s.cancelled = s.phase == ENDED && net.fc.ec3.betting.Betting.auctionCancelled(net.fc.ec3.betting.Betting.stageRound());
		s.endedAt = net.fc.ec3.betting.Betting.auctionEndedAt();
		s.startedAt = net.fc.ec3.betting.Betting.auctionStartedAt();
		return s;
	}

	/**
	 * A non-blank override wins and clears ownName, so name() falls back to name.color. Otherwise
	 * the item's hover name supplies both the plain text and its styled Component. An empty item
	 * with no override gives an empty name.
	 */
	private static void resolveName(Snap s, String override) {
		if (override != null && !override.isBlank()) {
			s.name = override.strip(); s.ownName = null; return;
		}
		if (s.item.isEmpty()) { s.name = ""; s.ownName = null; return; }
		s.ownName = s.item.getHoverName();
		s.name = s.ownName.getString();
	}

	// ---------------------------------------------------------------- the demo
	// A canned auction, so every setting can be tried with no auction.

	private static final long D_RUN = 25000, D_SETTLE = 3000, D_END = 6500, D_LOOP = D_RUN + D_SETTLE + D_END;
	/**
	 * Each row is {ms into the run, user, amount}. Rows must stay in rising time order, because
	 * demo() stops at the first one still in the future. The last bid lands at 24.3 s, just before
	 * the 25 s run ends.
	 */
	private static final Object[][] D_BIDS = {
		// ms-in, user, amount
		{1600L, "tobyMarsh", 6_000_000L},
		{3400L, "quillwood7", 7_500_000L},
		{5200L, "ashgrove", 9_000_000L},
		{7000L, "tobyMarsh", 12_000_000L},
		{8900L, "xLumo", 15_000_000L},
		{10600L, "quillwood7", 20_000_000L},
		{12400L, "ashgrove", 26_000_000L},
		{14300L, "Notch", 35_000_000L},
		{16200L, "xLumo", 48_000_000L},
		{18300L, "tobyMarsh", 62_000_000L},
		{20400L, "quillwood7", 80_000_000L},
		{22600L, "Notch", 95_000_000L},
		{24300L, "ashgrove", 109_000_000L},
	};

	/**
	 * Zero means not started; demo() starts the clock on its first call.
	 */
	private static long demoStart;
	public static void restartDemo() { demoStart = System.currentTimeMillis(); }

	/**
	 * Plays a loop of 34.5 s: 25 s LIVE, 3 s LAST CALL and 6.5 s ENDED, found from how far now is
	 * past demoStart modulo the loop length. For example, 27 s in gives LASTCALL with msLeft 0 and
	 * settleLeft 1,000 ms.
	 */
	public Snap demo() {
		sync();
		long now = System.currentTimeMillis();
		if (demoStart == 0) demoStart = now;
		long t = (now - demoStart) % D_LOOP;

		Snap s = new Snap();
		s.phase = t < D_RUN ? LIVE : t < D_RUN + D_SETTLE ? LASTCALL : ENDED;
		s.totalMs = D_RUN;
		s.msLeft = Math.max(0, D_RUN - t);
		s.settleLeft = Math.max(0, D_RUN + D_SETTLE - t);
		s.settleTotal = D_SETTLE;
		// startedAt is back-dated so bid timestamps and endedAt line up with the current pass
		// through the loop.
		s.startedAt = now - t;
		// endedAt stays 0 until ENDED, then marks the start of the ENDED period; events() detects
		// the sale from the phase change.
		s.endedAt = (t >= D_RUN + D_SETTLE) ? (s.startedAt + D_RUN + D_SETTLE) : 0;
		s.minBid = 5_000_000;
		// anyHigher comes from live Betting state, so the demo's next bid follows it: high + 1
		// when it is true, high + 1,000,000 otherwise, and minBid before any bid.
		s.anyHigher = net.fc.ec3.betting.Betting.auctionAnyHigher();

		java.util.List<net.fc.ec3.betting.Betting.Bidder> l = new java.util.ArrayList<>();
		long money = 0;
		// Each bid becomes a Bidder keyed "d" plus its time, so the list's row tracking keeps one
		// row per bid across frames. money sums every bid so far as moneyIn, 524,500,000 once all
		// thirteen are in.
		for (Object[] bd : D_BIDS) {
			long at = (Long) bd[0];
			if (at > t) break;
			// Only the bids whose time has come are in.
			long a = (Long) bd[2];
			l.add(new net.fc.ec3.betting.Betting.Bidder("d" + at, (String) bd[1], a,
				s.startedAt + at, false, false));
			money += a;
		}
		// re-sort: highest first, the lead flagged
		l.sort((p, q) -> Long.compare(q.amount(), p.amount()));
		// Bidder values are replaced rather than changed, so after sorting, the top entry is
		// rebuilt with its first boolean set to true, the flag the list and leader code read as
		// lead().
		if (!l.isEmpty()) { var b0 = l.get(0); l.set(0, new net.fc.ec3.betting.Betting.Bidder(b0.key(), b0.user(), b0.amount(), b0.ts(), true, false)); }
		s.bids = l;
		s.leader = l.isEmpty() ? null : l.get(0).user();
		s.high = l.isEmpty() ? 0 : l.get(0).amount();
		s.next = s.high <= 0 ? s.minBid
			: (s.anyHigher ? s.high + 1 : s.high + 1_000_000);
		s.moneyIn = money;
		net.minecraft.world.item.ItemStack held =
			net.fc.ec3.betting.Betting.heldItem();
		// With nothing held, the demo shows a spawner.
		s.item = held.isEmpty() ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SPAWNER) : held;
		String nm = config == null ? "" : config.bettingAuctionItemName;
		// With no name set and nothing in hand, the demo names its spawner.
		if ((nm == null || nm.isBlank()) && held.isEmpty()) nm = "Golem Spawner";
		resolveName(s, nm);
		// A configured worth above zero is used, otherwise 9,000,000. cost equals worth, so with
		// the default the final profit is 524,500,000 - 9,000,000.
		s.worth = (config != null && config.bettingAuctionWorth > 0)
			? config.bettingAuctionWorth : 9_000_000;
		s.cost = s.worth;
		return s;
	}

	// ---------------------------------------------------------------- render

	private float shown = 0f;       // 0 hidden .. 1 shown (overall ease)
	/**
	 * Nanosecond time of the previous HUD frame; 0 makes the first frame's step zero.
	 */
	private long shownNs = 0;
	/**
	 * Wall-clock ms at which shown last rose from 0. intro() staggers the elements from it, and 0
	 * means no stagger.
	 */
	private long introAt = 0;       // when it last came in
	/**
	 * Result of the last frame's visibility decision. escape and coversCard read it, so it can lag
	 * by one frame.
	 */
	private boolean liveWanted;

	/**
	 * Per-frame HUD entry point. It picks the demo or the live Snap, decides whether the stage is
	 * wanted, moves shown linearly toward 1 or 0, and draws only while shown is above 0.
	 */
	@Override
	public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g,
			net.minecraft.client.DeltaTracker dt) {
		// Nothing is drawn or reset when there is no config or License.isUnlocked() is false.
		if (config == null || !net.fc.ec3.License.isUnlocked()) return;
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		// Without a player, the overlay snaps fully hidden, so it comes back with a fresh intro.
		if (mc == null || mc.player == null) { shown = 0; liveWanted = false; return; }
		// The editor draws its own preview.
		if (mc.gui != null && mc.gui.screen() instanceof net.fc.ec3.ui.AuctionStageScreen) return;

		sync();
		Snap s = demoOnHud() ? demo() : live();
		// Wanted while the demo plays, or while betting is on, the stage is
		// on and there is something to show.
		liveWanted = demoOnHud() || (config.bettingEnabled
			&& !net.fc.ec3.betting.RemoteBet.hideHere(net.fc.ec3.betting.RemoteBet.Part.STAGE)
			&& b("stage.on") && s.phase != OFF);

		long ns = System.nanoTime();
		// The step is capped at 0.25 s, so a pause or lag spike moves the fade at most that far.
		// With introms at 750 the stage fills in 0.75 s, about 0.022 per frame at 60 fps.
		float d = shownNs == 0 ? 0 : Math.min(0.25f, (ns - shownNs) / 1_000_000_000f);
		shownNs = ns;
		float was = shown;
		shown = liveWanted ? Math.min(1f, shown + d / (i("stage.introms") / 1000f))
			: Math.max(0f, shown - d / (i("stage.outms") / 1000f));
		// A rise from zero stamps introAt, which restarts the one-by-one entrance.
		if (was <= 0 && shown > 0) introAt = System.currentTimeMillis();
		// Once the stage is fully hidden, the bidder-row tracks are dropped, so rows enter fresh
		// next time instead of gliding from old positions.
		if (shown <= 0) { tracks.clear(); return; }

		draw(g, mc, s, shown, introAt, false);
	}

	// ----------------------------------------------------------- sounds

	private final SoundState liveSounds = new SoundState();

	/** The track started by previewMusic, until it is let go. */
	private static Music previewTrack;
	/**
	 * Wall-clock ms after which tickPreview lets the preview track fade.
	 */
	private static long previewUntil;

	/** Runs whether or not the screen is drawn — the sounds don't care. */
	private void tick(net.minecraft.client.Minecraft mc) {
		// Runs each client tick. The preview timer is checked first; then either the demo or the
		// live auction feeds sounds with the shared SoundState. When neither applies, the auction
		// music is released to fade out.
		if (config == null || mc.player == null) return;
		sync();
		// Nothing plays from here while the editor is open.
		if (mc.gui != null && mc.gui.screen() instanceof net.fc.ec3.ui.AuctionStageScreen) return;
		tickPreview();
		// The demo uses the same liveSounds state as the real auction, so switching between them
		// carries the last phase and high bid across.
		if (demoOnHud()) { sounds(demo(), liveSounds); return; }
		if (config.bettingEnabled
			&& !net.fc.ec3.betting.RemoteBet.hideHere(net.fc.ec3.betting.RemoteBet.Part.SOUNDS)
			&& b("stage.on")) {
			sounds(live(), liveSounds);
			return;
		}
		// Otherwise the music fades out.
		liveSounds.stopMusic();
	}

	/** Carries across ticks so each event sounds once. */
	public static final class SoundState {
		/**
		 * phase and high hold the previous Snap's values, and tickSec holds the last whole second
		 * seen. -1 means nothing seen yet, which makes the next sounds call record state without
		 * playing anything.
		 */
		int phase = -1; long tickSec = -1; long high = -1;
		/**
		 * musicChoice records which track st.music plays, so music() can tell a changed choice
		 * from a running one.
		 */
		Music music; int musicChoice = 0;

		/**
		 * Resets the event memory only; a playing track keeps playing.
		 */
		public void reset() { phase = -1; tickSec = -1; high = -1; }

		/** Lets the current track fade out and forgets it. */
		public void stopMusic() {
			// leave() lets the track fade out on its own ticks. Dropping the reference here means
			// the next music() call starts a fresh instance.
			if (music != null) music.leave();
			music = null;
		}
	}

	/**
	 * A looping track that fades in, fades out, and plays a little faster
	 * in the countdown.
	 */
	static final class Music extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {
		/**
		 * Runs linearly between 0 and 1; volume follows it through a smoothstep.
		 */
		private float fade = 0f; // 0..1
		/**
		 * rush eases toward targetRush, which music() sets from the countdown, and raises the
		 * pitch.
		 */
		private float rush = 0f;
		private boolean leaving;
		float targetRush = 0f;

		/**
		 * Plays on the master source, relative to the listener with no attenuation, so distance
		 * has no effect. It loops until leave() fades it out.
		 */
		Music(net.minecraft.sounds.SoundEvent ev) {
			super(ev, net.minecraft.sounds.SoundSource.MASTER,
				net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());
			looping = true;
			relative = true;
			attenuation = net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE;
			volume = 0.001f; // raised by tick()
		}

		/** Fade it out and let go — it doesn't stop until it's gone. */
		void leave() { leaving = true; }

		/** Lets it start at near-zero volume. */
		@Override public boolean canStartSilent() { return true; }

		/**
		 * Called once per client tick. At 20 ticks a second, a step of 0.05 / in fills the fade in
		 * about in seconds; musicin 1500 gives steps of about 0.033 and a 30-tick fade-in. The 50
		 * ms floor keeps a 0 setting from dividing by zero.
		 */
		@Override
		public void tick() {
			float in = Math.max(50, AuctionStage.i("sound.musicin")) / 1000f;
			float out = Math.max(50, AuctionStage.i("sound.musicout")) / 1000f;
			// The fade moves linearly; the volume follows it through a smoothstep.
			fade = leaving ? fade - 0.05f / out : Math.min(1f, fade + 0.05f / in);
			if (leaving && fade <= 0f) { stop(); return; }
			// Moves rush 8% of the remaining gap each tick, so a change in the target is followed
			// gradually.
			rush += (targetRush - rush) * 0.08f;
			// Smoothstep: no corner at either end of the fade.
			float f = fade * fade * (3f - 2f * fade);
			// Volume is the smoothed fade × music volume × master volume, floored at 0.001 and
			// capped at 2. At full fade with musicvol 60 and vol 100 it is 0.6.
			volume = Math.max(0.001f, Math.min(2f, f * AuctionStage.i("sound.musicvol") / 100f
				* AuctionStage.i("sound.vol") / 100f));
			pitch = 1f + 0.12f * rush; // up to 12% faster in the countdown
		}
	}

	/**
	 * Maps a MUSIC array index to a sound event. 0 and any unknown index return null, which
	 * callers treat as no track.
	 */
	private static net.minecraft.sounds.SoundEvent musicFor(int c) {
		return switch (c) {
			case 1 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_PIGSTEP.value();
			case 2 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_OTHERSIDE.value();
			case 3 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_RELIC.value();
			case 4 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_CREATOR.value();
			case 5 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_CREATOR_MUSIC_BOX.value();
			case 6 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_PRECIPICE.value();
			case 7 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_TEARS.value();
			case 8 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_LAVA_CHICKEN.value();
			case 9 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_CAT.value();
			case 10 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_BLOCKS.value();
			case 11 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_CHIRP.value();
			case 12 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_MALL.value();
			case 13 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_MELLOHI.value();
			case 14 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_STRAD.value();
			case 15 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_STAL.value();
			case 16 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_FAR.value();
			case 17 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_WAIT.value();
			case 18 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_WARD.value();
			case 19 -> net.minecraft.sounds.SoundEvents.MUSIC_DISC_BOUNCE.value();
			case 20 -> net.minecraft.sounds.SoundEvents.MUSIC_GAME.value();
			case 21 -> net.minecraft.sounds.SoundEvents.MUSIC_CREATIVE.value();
			case 22 -> net.minecraft.sounds.SoundEvents.MUSIC_MENU.value();
			case 23 -> net.minecraft.sounds.SoundEvents.MUSIC_END.value();
			case 24 -> net.minecraft.sounds.SoundEvents.MUSIC_CREDITS.value();
			case 25 -> net.minecraft.sounds.SoundEvents.MUSIC_BIOME_NETHER_WASTES.value();
			case 26 -> net.minecraft.sounds.SoundEvents.MUSIC_BIOME_CRIMSON_FOREST.value();
			case 27 -> net.minecraft.sounds.SoundEvents.MUSIC_BIOME_DEEP_DARK.value();
			default -> null;
		};
	}

	/** Starts, swaps or fades the auction music to match the phase. */
	private void music(Snap s, SoundState st) {
		// A track is wanted when sound is on, a track is chosen and the phase is LIVE or LAST
		// CALL, or also ENDED when the stop setting is "When the screen goes".
		int choice = i("sound.music");
		boolean stopAtSold = i("sound.musicstop") == 0;
		boolean want = b("sound.on") && choice != 0
			&& (s.phase == LIVE || s.phase == LASTCALL
				|| (!stopAtSold && s.phase == ENDED));
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		// A new instance starts when none exists, when the choice has changed, or when the sound
		// manager no longer reports the old one as active.
		if (want && (st.music == null || st.musicChoice != choice
			|| !mc.getSoundManager().isActive(st.music))) {
			st.stopMusic();
			net.minecraft.sounds.SoundEvent ev = musicFor(choice);
			// An unmapped choice leaves st.music null after stopMusic, so nothing plays.
			if (ev == null) return;
			if (b("sound.quiet")) {
				try { mc.getMusicManager().stopPlaying(); } catch (Throwable ignored) {}
			}
			st.music = new Music(ev);
			st.musicChoice = choice;
			// If starting the sound throws, the reference is dropped so a later tick tries again.
			try { mc.getSoundManager().play(st.music); }
			catch (Throwable t) { st.music = null; }
		} else if (!want && st.music != null) {
			st.stopMusic();
		}
		if (st.music != null) {
			// targetRush rises linearly across the tick window. With sound.from at 10 and 4 s left
			// it is 1 - 4000/10000 = 0.6, which Music eases toward for a pitch near 1.072. from is
			// floored at 1 so the division never uses zero.
			int from = Math.max(1, i("sound.from"));
			st.music.targetRush = b("sound.rush") && s.phase == LIVE
				&& s.msLeft <= from * 1000L
				? 1f - s.msLeft / (from * 1000f) : 0f;
		}
	}

	/** Plays a track for six seconds, then lets it fade out. */
	public static void previewMusic(int choice) {
		// Each preview replaces the last: the old track is told to leave and fade, and the new one
		// starts with a 6 s deadline that tickPreview checks.
		net.minecraft.sounds.SoundEvent ev = musicFor(choice);
		if (ev == null) return;
		if (previewTrack != null) previewTrack.leave();
		previewTrack = new Music(ev);
		previewUntil = System.currentTimeMillis() + 6000;
		try { net.minecraft.client.Minecraft.getInstance().getSoundManager().play(previewTrack); }
		catch (Throwable ignored) {}
	}

	/** Lets the preview fade once its time is up. */
	public static void tickPreview() {
		// Called every client tick by tick(); once the deadline passes, the track fades on its own
		// and the reference is released.
		if (previewTrack == null) return;
		if (System.currentTimeMillis() > previewUntil) {
			previewTrack.leave();
			previewTrack = null;
		}
	}

	/** Plays a sound for each change since the last tick. */
	public void sounds(Snap s, SoundState st) {
		music(s, st);   // the track runs whether or not the picture does
		// With sounds off, only the state is tracked.
		if (!b("sound.on")) { st.phase = s.phase; st.high = s.high; return; }
		if (st.phase == -1) { st.phase = s.phase; st.high = s.high; return; }  // first frame: no fanfare

		// The start sound plays on entering LIVE from anything but LAST CALL, so going from
		// PREVIEW or OFF to LIVE triggers it.
		if (s.phase == LIVE && st.phase != LIVE && st.phase != LASTCALL)
			play(i("sound.start"), 1f, 1f);
		// A bid sound needs the top amount to rise from a known, non-negative previous value to a
		// positive one while bidding is open.
		if ((s.phase == LIVE || s.phase == LASTCALL) && s.high > st.high
			&& st.high >= 0 && s.high > 0)
			play(i("sound.bid"), 1.15f, 0.9f);
		if (s.phase == LIVE) {
			// Whole seconds are rounded up to match the clock, so 9,001 ms counts as 10.
			long sec = (s.msLeft + 999) / 1000;
			int from = i("sound.from");
			// A tick plays once for each new second between 1 and sound.from. It never plays on
			// the first LIVE call after a reset (tickSec -1), so a stage joining mid-countdown
			// does not click at once.
			if (sec != st.tickSec && sec >= 1 && sec <= from && st.tickSec != -1) {
				// Climbs a major scale as it runs out.
				float pitch = b("sound.rise")
					? scaleNote((int) sec) : 1f;
				boolean fin = b("sound.final") && sec <= 3;
				play(i("sound.tick"), pitch, fin ? 1.35f : 0.85f);
			}
			st.tickSec = sec;
		} else st.tickSec = (s.phase == LASTCALL) ? 0 : -2;
		// The last-call sound plays only when LAST CALL is entered straight from LIVE.
		if (s.phase == LASTCALL && st.phase == LIVE)
			play(i("sound.last"), 0.9f, 1.1f);
		// The sold sound needs a previous phase of LIVE or LAST CALL, so joining an auction that
		// has already ended stays silent.
		if (s.phase == ENDED && (st.phase == LIVE || st.phase == LASTCALL))
			play(i("sound.sold"), 1f, 1.2f);
		st.phase = s.phase;
		st.high = s.high;
	}

	/** Semitone steps of a major scale. */
	private static final int[] MAJOR = {0, 2, 4, 5, 7, 9, 11};
	/** One scale note per second: 15 s and up is the lowest, 1 s two octaves higher. */
	static float scaleNote(int secLeft) {
		int idx = 14 - (secLeft - 1);           // 15 s → 0 … 1 s → 14
		if (idx < 0) idx = 0;
		// Seven steps make an octave: idx 7 is 12 semitones (pitch 1.0) and idx 14 is 24 semitones
		// (pitch 2.0). Counts above 15 s clamp to the lowest note, 0.5.
		int semis = 12 * (idx / 7) + MAJOR[idx % 7];
		return (float) (0.5 * Math.pow(2, semis / 12.0)); // lowest note at pitch 0.5
	}

	/**
	 * Looks up the choice, scales the volume by sound.vol and skips anything at or below 0.01.
	 * Pitch is clamped to 0.5..2 and volume capped at 2. A playback exception is swallowed, so a
	 * failed sound never breaks a tick.
	 */
	private static void play(int choice, float pitch, float vol) {
		net.minecraft.sounds.SoundEvent ev = soundFor(choice);
		if (ev == null) return;
		float v = vol * i("sound.vol") / 100f;
		if (v <= 0.01f) return;
		try {
			net.minecraft.client.Minecraft.getInstance().getSoundManager()
				.play(new OneShot(ev, Math.max(0.5f, Math.min(2f, pitch)), Math.min(2f, v)));
		} catch (Throwable ignored) {}
	}

	/** A tick doesn't care how far away it is. */
	static final class OneShot extends net.minecraft.client.resources.sounds.AbstractSoundInstance {
		/**
		 * Relative with no attenuation, like Music, so cues play at full level wherever the player
		 * stands.
		 */
		OneShot(net.minecraft.sounds.SoundEvent ev, float pitch, float vol) {
			super(ev, net.minecraft.sounds.SoundSource.MASTER,
				net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());
			this.pitch = pitch;
			this.volume = vol;
			this.relative = true;
			this.attenuation = net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE;
		}
	}

	/** Plays one sound choice at normal pitch and volume. */
	public static void preview(int choice) { play(choice, 1f, 1f); }

	/**
	 * Indexes match SOUNDS. 0 (Off) and out-of-range values return null, and play() then does
	 * nothing. Some constants need value() to yield the event; the others are used directly.
	 */
	private static net.minecraft.sounds.SoundEvent soundFor(int c) {
		return switch (c) {
			case 1 -> net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value();
			case 2 -> net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HAT.value();
			case 3 -> net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value();
			case 4 -> net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value();
			case 5 -> net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value();
			case 6 -> net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value();
			case 7 -> net.minecraft.sounds.SoundEvents.NOTE_BLOCK_XYLOPHONE.value();
			case 8 -> net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP;
			case 9 -> net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP;
			case 10 -> net.minecraft.sounds.SoundEvents.UI_TOAST_IN;
			case 11 -> net.minecraft.sounds.SoundEvents.BELL_BLOCK;
			case 12 -> net.minecraft.sounds.SoundEvents.ANVIL_LAND;
			case 13 -> net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME;
			case 14 -> net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE;
			default -> null;   // off
		};
	}

	// The elements' screen rects from the last frame.
	public final java.util.Map<String, float[]> boxes = new java.util.HashMap<>();

	// ---- per-frame context ----
	private net.minecraft.client.gui.GuiGraphicsExtractor g;
	private net.minecraft.client.gui.Font font;
	/**
	 * Multiplier applied to every colour drawn by text, num, glyph, face and the panels. Elements
	 * scale it temporarily and restore it afterwards.
	 */
	private float alpha = 1f;
	/**
	 * Extra pixels after each glyph, taken from stage.track, with a negative (auto) value meaning
	 * 1.
	 */
	private int track = 1;
	/**
	 * Set per element: open() turns it off when the element sits on a card, and name() turns it
	 * off for the nametag style.
	 */
	private boolean shadow = true;
	private boolean shadowSetting = true;
	/**
	 * GUI size, plus the stage scale (size setting × fit factor), for the current frame.
	 */
	private float gw, gh, stageScale;
	/**
	 * Monotonic milliseconds from nanoTime, used for animation phase. now holds wall-clock ms,
	 * used for event timestamps.
	 */
	private double nowMs;
	/**
	 * Seconds since the previous draw, capped at 0.1. On the first draw it is 0, which makes every
	 * eased value jump straight to its target.
	 */
	private float frameDt;
	private long frameNs;
	/**
	 * Incremented once per draw. Eased values store it, so each key advances at most once a frame
	 * however many times it is read.
	 */
	private long frameId;

	/**
	 * Draws one frame from a Snap. shown is the overall 0..1 visibility and introAt the start of
	 * the entrance; editing keeps hidden elements laid out and lets sample data fill an empty
	 * leader card and list. The per-frame context is set first because every helper below reads
	 * it.
	 */
	public void draw(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.Minecraft mc,
	                 Snap s, float shown, long introAt, boolean editing) {
		sync();
		this.g = g;
		this.font = mc.font;
		long ns = System.nanoTime();
		frameDt = frameNs == 0 ? 0 : Math.min(0.1f, (ns - frameNs) / 1_000_000_000f);
		frameNs = ns;
		frameId++;
		now = System.currentTimeMillis();
		nowMs = ns / 1e6;
		gw = g.guiWidth();
		gh = g.guiHeight();
		// With "fit" on, the stage scales with the screen's height.
		float fit = b("stage.fit") ? gh / 360f : 1f;
		stageScale = e("stage.scale") / 100f * fit;
		track = i("stage.track") < 0 ? 1 : i("stage.track");
		shadowSetting = b("stage.shadow");
		// The stage draws in the menu font.
		Theme.activeFont = net.fc.ec3.NachoFont.resolve(config.nachoFontMenu);
		try {
		// events runs before any element, so bidAt, leadAt and soldAt already reflect this Snap.
		events(s);
		// The overall fade goes through ease-in-out, so the dim and every element ramp in and out
		// smoothly.
		float sh = easeInOut(shown);

		// ---- the stage: dim + vignette behind everything ----
		float dim = e("stage.dim") / 100f * sh;
		// The dim covers one pixel past the GUI size, so rounding down leaves no gap at the edge.
		if (dim > 0.005f) g.fill(0, 0, (int) gw + 1, (int) gh + 1, mulA(ec("stage.dimc"), dim));
		float vig = e("stage.vignette") / 100f * sh;
		// The vignette is centred and spreads beyond the screen (115% by 125%) in the darkening
		// colour.
		if (vig > 0.005f)
			StageFx.draw(g, StageFx.VIGNETTE, gw / 2, gh / 2, gw * 1.15f, gh * 1.25f, 0, mulA(ec("stage.dimc"), vig));

		boolean pre = (s.phase == PREVIEW || s.phase == OFF);
		// Elements are drawn in ELEMENTS order, which sets both their stacking (later ones on top)
		// and each one's entrance delay in intro().
		for (int k = 0; k < ELEMENTS.length; k++) {
			String p = ELEMENTS[k];
			boolean relevant = relevant(p, s, editing);
			// Leaving is as eased as arriving.
			boolean wantIt = b(p + ".on") && relevant;
			// Each element's visibility eases on its own, so an element switched off or left
			// without content fades out instead of vanishing.
			float vis = easeTo("vis." + p, wantIt ? 1f : 0f, 0.16f);
			// Dropping the box when an element is invisible keeps columnW from matching against
			// something not drawn; the editor keeps them all.
			if (vis <= 0.003f && !editing) { boxes.remove(p); continue; }
			int mode = i("stage.intro");
			float in = mode == 2 ? intro(k, introAt) : 1f;
			alpha = sh * in * vis * e(p + ".op") / 100f;
			// rise is how many stage pixels the element sits lower while entering. With Rise it
			// follows the overall fade, with One by one its own stagger, and with Fade it stays 0.
			rise = (1f - (mode == 0 ? 1f : (mode == 1 ? sh : in))) * 5f;
			if (alpha <= 0.003f && !editing) { boxes.remove(p); continue; }
			switch (p) {
				case "title" -> title(s);
				case "timer" -> timer(s);
				case "item" -> item(s, in);
				case "name" -> name(s, pre);
				case "worth" -> worth(s);
				case "profit" -> profit(s);
				case "leader" -> leader(s, editing);
				case "list" -> list(s, editing);
				case "hint" -> hint(s);
			}
		}
		} finally { Theme.activeFont = null; alpha = 1f; }
	}

	/** Whether an element has anything to show. */
	private boolean relevant(String p, Snap s, boolean editing) {
		// leader hides only after an end with no winner; list shows while bidding is open or any
		// bid exists; worth needs a positive value; hint needs non-empty text. The editor keeps
		// every element.
		return switch (p) {
			case "leader" -> editing || s.phase != ENDED || s.leader != null;
			case "list" -> editing || !s.bids.isEmpty()
				|| s.phase == LIVE || s.phase == LASTCALL;
			case "worth" -> editing || s.worth > 0;
			case "hint" -> !hintText(s).isEmpty() || editing;
			default -> true;
		};
	}

	/** 0→1 as this element comes in, staggered by its place in ELEMENTS. */
	private float intro(int k, long introAt) {
		// Each element fades in over 55% of introms, starting k × stagger later, so the last one
		// finishes at introms. With 750 ms each takes 412.5 ms and starts about 42.2 ms after the
		// one before, so the ninth starts at 337.5 ms.
		if (introAt == 0) return 1f;
		float total = i("stage.introms");
		float each = total * 0.55f;
		float stagger = (total - each) / Math.max(1, ELEMENTS.length - 1);
		float t = (now - introAt - k * stagger) / each;
		return easeOut(clamp01(t));
	}

	private long now;
	private float rise = 0f;

	// ---- the overlays' own clocks ----
	private long lastHigh = -1, bidAt = 0, soldAt = 0;
	/**
	 * Wall-clock time of the last lead change; leader() animates the row swap and the stripe flash
	 * from it.
	 */
	private long leadAt = 0;
	private String lastLeader = null;
	private String prevLeader = null;    // the one who just lost the lead
	private long prevLeaderAmt = 0;      // …and what they had bid
	/**
	 * Starts at -1, so the first frame is not taken for a fresh sale.
	 */
	private int lastPhase = -1;

	/**
	 * Mixes the bits of an index into a repeatable value in [0, 1) built from the top 53 bits.
	 * Each sparkle or burst star therefore gets the same placement every frame without storing
	 * random numbers.
	 */
	private static double hash(int n) {
		// deterministic 0..1 from an index, for stable sparkle placement
		long x = n * 0x9E3779B97F4A7C15L;
		x ^= (x >>> 31);
		x *= 0xBF58476D1CE4E5B9L;
		x ^= (x >>> 29);
		return (x >>> 11) / (double) (1L << 53);
	}

	/**
	 * Compares this Snap with the previous frame's values. It stamps now on a rising high bid
	 * (bidAt), on a change or loss of leader (leadAt, saving the outgoing name and amount), and on
	 * entry into ENDED (soldAt).
	 */
	private void events(Snap s) {
		if (lastHigh >= 0 && s.high > lastHigh) bidAt = now;
		if (s.leader != null && !s.leader.equals(lastLeader)) {
			if (lastLeader != null) { prevLeader = lastLeader; leadAt = now; }
			else { prevLeader = null; leadAt = now; }
			prevLeaderAmt = lastHigh;   // who they took it off, and what it was
		}
		if (s.leader == null && lastLeader != null) {
			prevLeader = lastLeader; leadAt = now;
			prevLeaderAmt = lastHigh;
		}
		// lastPhase -1 marks the first frame, so a stage that opens on an already ended auction
		// does not replay the burst.
		if (s.phase == ENDED && lastPhase != ENDED && lastPhase != -1) soldAt = now;
		lastHigh = s.high; lastLeader = s.leader; lastPhase = s.phase;
	}

	// ---- panel/box helpers ----

	private float es;   // this element's effective size

	/**
	 * Places an element. Its screen rect comes from the anchor point and al/va and is stored in
	 * boxes; the pose is then pushed, translated and scaled, so the element draws in its own
	 * unscaled coordinates. With x 500 on a 400-wide GUI and al 1, a 100-wide box at scale 1
	 * starts at 200 - 50 = 150. Every open must be paired with close.
	 */
	private void open(String p, float w, float h) {
		es = stageScale * e(p + ".size") / 100f;
		float ax = e(p + ".x") / 1000f * gw, ay = e(p + ".y") / 1000f * gh;
		float sw = w * es, sh = h * es;
		float left = ax - sw * e(p + ".al") / 2f;   // 0=L :0, 1=C :-0.5, 2=R :-1
		float top = ay - sh * e(p + ".va") / 2f;
		boxes.put(p, new float[] {left, top, sw, sh});  // SCREEN edges = the overlay rect
		// Text shadow goes off on a Card panel (panel 2); elements without a panel setting keep
		// the stage setting.
		shadow = shadowSetting && (!BY.containsKey(p + ".panel") || i(p + ".panel") != 2);
		g.pose().pushMatrix();
		// The rise offset is multiplied by es, so the entrance moves the same fraction of the
		// element at any size.
		g.pose().translate(left, top + rise * es);
		g.pose().scale(es, es);
	}

	private void close() { g.pose().popMatrix(); }

	/** The soft shade / card / stripe behind an element.  {@code flash} 0..1
	 *  with a colour tints its stripe for a moment. */
	private void panel(String p, float w, float h, float flash) { panel(p, w, h, flash, 0); }

	/**
	 * Draws behind the element in its local coordinates: nothing for panel 0, two soft glows past
	 * the box for panel 1, and for any other value a rounded card with an optional outline and a
	 * 2-pixel accent stripe down the left edge.
	 */
	private void panel(String p, float w, float h, float flash, int flashC) {
		if (!b(p + ".panel")) return;
		float pad = e(p + ".pad");
		if (i(p + ".panel") == 1) {                // shade only
			// The shade glows spread 1.45× wider and 1.7× taller than the padded box, so the shade
			// fades out beyond the content instead of ending at its edge.
			float sw = (w + pad * 2) * 1.45f, sh = (h + pad * 2) * 1.7f;
			// The panel colour at full alpha, scaled by the panel's own alpha.
			StageFx.draw(g, StageFx.GLOW, w / 2, h / 2, sw, sh, 0,
				mulA(0xFF000000 | (ec("stage.panelc") & 0xFFFFFF),
					alpha * 0.55f * ((ec("stage.panelc") >>> 24) / 255f) / 0.92f));
			// A second, tighter glow at 35% deepens the centre behind the text.
			StageFx.draw(g, StageFx.GLOW, w / 2, h / 2, sw * 0.8f, sh * 0.75f, 0, mulA(0xFF000000 | (ec("stage.panelc") & 0xFFFFFF), alpha * 0.35f));
			return;
		}
		float r = e("stage.radius");
		// The card starts 2 pixels further left than the pad, leaving room for the stripe so it
		// does not cover the content.
		float x0 = -pad - 2, y0 = -pad, x1 = w + pad, y1 = h + pad;
		StageFx.roundRect(g, x0, y0, x1, y1, r, mulA(ec("stage.panelc"), alpha));
		if (config.hudOutline) StageFx.roundOutline(g, x0, y0, x1, y1, r, 1f, mulA(ec("stage.edgec"), alpha));
		if (b("stage.stripe")) {
			// A flash colour is blended over the accent by the flash amount, which leader() uses
			// for the lead-change sweep.
			int sc = (flash > 0) && flashC != 0 ? lerpColor(ec("stage.accent"), flashC, flash) : ec("stage.accent");
			// With corners over 2 pixels, the stripe is shortened by the radius at each end so it
			// stays inside the rounded card.
			StageFx.fillF(g, x0, y0 + (r > 2 ? r : 0), x0 + 2, y1 - (r > 2 ? r : 0), mulA(sc, alpha));
		}
	}

	/** Where a text block of width lw sits inside a box of width w. */
	private float lineX(String p, float w, float lw) {
		// talign 0, 1 or 2 gives none, half or all of the spare width: a 40-wide line in a
		// 100-wide box starts at 0, 30 or 60.
		return (w - lw) * e(p + ".talign") / 2f;
	}

	// ---- elements ----

	private void title(Snap s) {
		// Picks the phrase for the phase. ENDED, and any other value, goes through endWord to
		// choose the sold, unsold or cancelled wording.
		String txt = switch (s.phase) {
			case PREVIEW, OFF -> s("title.next");
			case LIVE -> s("title.live");
			case LASTCALL -> s("title.lastcall");
			default -> endWord("title", "ended", s);
		};
		// Bold is a leading §l; tw, text and crossText carry leading § codes onto each glyph.
		String str = (b("title.bold") ? "§l" : "") + txt;
		boolean dot = b("title.dot");
		float sc = 1f;
		// The dot takes 7 pixels plus its gap ahead of the text.
		float dotW = dot ? 7f + e("title.dotgap") : 0f;
		// Only the text width eases, so a longer phrase widens the panel gradually.
		float w = dotW + widthEased("title.w", tw(str));
		float h = 8;
		open("title", w, h);
		panel("title", w, h, 0);
		if (dot) {   // live dot
			// The dot is grey while waiting, the accent colour after the end, and the dot colour
			// while live.
			int dc = (s.phase == ENDED) ? ec("stage.accent")
				: (s.phase == PREVIEW || s.phase == OFF) ? 0xFF8A8F98 : ec("title.dotc");
			boolean live = s.phase == LIVE || s.phase == LASTCALL;
			// The pulse swings between 0.1 and 1 once every 1.67 s while live, and twice as fast
			// in LAST CALL.
			float pulse = live ? (0.55f + 0.45f * (float) Math.cos(nowMs / 1000.0 * Math.PI * (s.phase == LASTCALL ? 2.4 : 1.2))) : 1f;
			StageFx.draw(g, StageFx.GLOW, 3.5f, 4, 16, 16, 0, mulA(dc, alpha * 0.45f * pulse));
			StageFx.draw(g, StageFx.DISC, 3.5f, 4, 6, 6, 0, mulA(dc, alpha * (0.6f + 0.4f * pulse)));
		}
		crossText("title", str, dotW, 0, sc, ec("title.color"), 0);
		close();
	}

	/**
	 * Cancelled wins over unsold, and unsold (no leader) wins over the sold word, all read from
	 * the given part's keys.
	 */
	private static String endWord(String part, String sold, Snap s) {
		return s(part + "." + (s.cancelled ? "cancelled" : (s.leader == null ? "unsold" : sold)));
	}

	private void timer(Snap s) {
		float ds = e("timer.digits") / 100f;
		long ms = s.msLeft;
		// 0 shows the clock, 1 the last-call word and 2 the ended word; outside mode 0 the clock
		// text is built from 0 ms.
		int mode = s.phase == LASTCALL ? 1 : s.phase == ENDED ? 2 : 0;
		String clock = clock(mode == 0 ? ms : 0);
		String pre = b("timer.bold") ? "§l" : "";
		String word = mode == 1 ? s("timer.lastcall") : mode == 2 ? endWord("timer", "sold", s) : "";
		String wpre = b("timer.wbold") ? "§l" : "";
		float wsc = e("timer.wsize") / 100f;   // of the clock, so one change moves both
		float secs = ms / 1000f;
		int c;
		// Preview shows the plenty-of-time colour at 55% alpha.
		if (s.phase == PREVIEW || s.phase == OFF) c = mulA(ec("timer.okc"), 0.55f);
		else if (mode == 2) c = ec("timer.soldc");
		else if (mode == 1) c = ec("timer.endc");
		else {
			// Above warn the clock is okc. It blends to warnc over the one second below warn, and
			// to endc over the second below end. With warn at 30, 29.5 s left is halfway between
			// okc and warnc, and from 29 s it is fully warnc.
			float warn = i("timer.warn"), end = i("timer.end");
			c = secs > warn ? ec("timer.okc")
				: secs > end ? lerpColor(ec("timer.warnc"), ec("timer.okc"), clamp01(secs - warn + 1))
				: lerpColor(ec("timer.endc"), ec("timer.warnc"), clamp01(secs - end + 1));
		}
		String label = (b("timer.lbold") ? "§l" : "") + s("timer.label");
		float ls = e("timer.lsize") / 100f;
		// The label adds its scaled line height plus its gap only when there is label text.
		float lh = s("timer.label").isEmpty() ? 0 : 8 * ls + e("timer.lgap");
		float cw = numW(pre, clock) * ds;
		float wordW = word.isEmpty() ? 0 : tw(wpre + word) * ds * wsc;
		// The box follows the wider of clock and word, so switching between them does not jump.
		// The clock's width comes from fixed digit cells, so 1:11 and 8:88 measure the same.
		float dw = widthEased("timer.w", Math.max(cw, wordW));
		float dh = 8 * ds;
		boolean bar = b("timer.bar");
		// A bar width of 0 means the bar matches the clock's eased width.
		float barW = e("timer.barw") > 0 ? e("timer.barw") : dw, barH = e("timer.barh"), barGap = e("timer.bargap");
		float w = Math.max(dw, bar ? barW : 0);
		float h = lh + dh + (bar ? barGap + barH : 0);
		open("timer", w, h);
		panel("timer", w, h, 0);
		if (lh > 0) text(label, lineX("timer", w, tw(label) * ls), 0, ls, ec("timer.labelc"));
		float dx = lineX("timer", w, dw), dy = lh;
		// clock ↔ words: crossfade + slide, never a snap
		float mk = easeTo("timer.mode0", mode == 0 ? 1f : 0f, 0.12f);
		// mk crossfades clock and word both ways with a 0.12 s time constant, and each side shifts
		// up to 3 pixels as it fades.
		if (mk > 0.01f) {
			float saved = alpha; alpha *= mk;
			// When the word is wider, the clock is centred within the eased width.
			if (b("timer.flip")) flipDigits("timer", pre, clock, dx + (dw - cw) / 2, dy + (1 - mk) * -3f, ds, c);
			else num(pre, clock, dx + (dw - cw) / 2, dy, ds, c);
			alpha = saved;
		}
		if (mk < 0.99f && !word.isEmpty()) {
			float saved = alpha; alpha *= 1 - mk;
			float ws = ds * wsc;
			text(wpre + word, lineX("timer", w, tw(wpre + word) * ws), dy + (dh - 8 * ws) / 2 + mk * 3f, ws, c);
			alpha = saved;
		}
		if (bar) {                                 // full → empty by DURATION
			float by = dy + dh + barGap;
			float bx = lineX("timer", w, barW);
			// prog drains over the run in LIVE and over the settle period in LAST CALL, stays full
			// in preview and empty after the end. easeTo smooths jumps such as the refill when a
			// new round starts.
			float prog = s.phase == LIVE ? clamp01(ms / (float) Math.max(1, s.totalMs))
				: s.phase == LASTCALL ? (s.settleTotal > 0 ? clamp01(s.settleLeft / (float) s.settleTotal) : 0)
				: (s.phase == PREVIEW || s.phase == OFF) ? 1f : 0f;
			float pe = easeTo("timer.prog", prog, 0.08f);
			StageFx.fillF(g, bx, by, bx + barW, by + barH, mulA(ec("timer.trackc"), alpha));
			if (pe > 0.002f) StageFx.fillF(g, bx, by, bx + barW * pe, by + barH, mulA(c, alpha));
		}
		close();
	}

	private void item(Snap s, float in) {
		float px = e("item.px");
		open("item", px, px);
		float cx = px / 2, cy = px / 2;
		double t = nowMs / 1000.0;
		float amp = e("item.amp");
		float fsp = e("item.fspeed") / 100f;
		// floating
		float lift = switch (i("item.float")) {
			// The bob goes from 0 to 1 and back every 2.22 s at 100% speed. Bounce uses |sin| and
			// touches 0 sharply every 1.33 s.
			case 1 -> (float) (0.5 - 0.5 * Math.cos(t * Math.PI * 0.9 * fsp)); // smooth bob
			case 2 -> (float) Math.abs(Math.sin(t * Math.PI * 0.75 * fsp));    // bounce
			default -> 0f;
		};
		// Negative because screen y grows downward, so a positive lift raises the item.
		float bob = -lift * amp;
		// turning
		float sp = e("item.speed") / 100f;
		float yaw = 0, roll = 0;
		switch (i("item.spin")) {
			// Turntable turns 55° a second at 100% speed.
			case 1 -> yaw = (float) ((t * 55 * sp) % 360);
			case 2 -> yaw = (float) (Math.sin(t * Math.PI * 0.5 * sp) * e("item.rock"));
			case 3 -> {   // flip: a beat of stillness, then a snap full turn
				// Flip holds still for 78% of a 3.4 s period (at 100%) and then turns once in the
				// remaining 0.75 s.
				double period = 3.4 / sp;
				double ph = (t % period) / period;
				double turn = ph < 0.78 ? 0 : (ph - 0.78) / 0.22;
				yaw = easeInOut((float) turn) * 360f;
			}
			case 4 -> roll = (float) ((t * 55 * sp) % 360);
		}
		float pitch = e("item.tilt");

		// sold falls from 1 to 0 over 2.2 s after the sale, and bidK over 0.9 s after a new top
		// bid. Both boost the rays and glow, and bidK drives the ring.
		float sold = s.phase == ENDED ? 1f - clamp01((now - soldAt) / 2200f) : 0f;
		float bidK = 1f - clamp01((now - bidAt) / 900f);

		// ---- the stand ----
		int back = i("item.back");
		int bc = mulA(ec("item.backc"), alpha);
		if (back == 1) {                                  // DISC
			StageFx.draw(g, StageFx.DISC, cx, cy, px * 1.25f, px * 1.25f, 0, bc);
		} else if (back == 2) {                           // CARD
			StageFx.roundRect(g, cx - px * 0.62f, cy - px * 0.62f, cx + px * 0.62f, cy + px * 0.62f,
				e("stage.radius") * 1.5f, bc);
		} else if (back == 3) {                           // SLOT
			slot(cx, cy, px * 1.2f);
		}

		// ---- floor shadow ----
		if (b("item.shadow")) {
			// The floor shadow narrows, flattens and fades as the item lifts, by up to 25%, 20%
			// and 35%.
			float sw = px * 0.85f * (1f - lift * 0.25f), sh = px * 0.2f * (1f - lift * 0.2f);
			StageFx.draw(g, StageFx.GLOW, cx, cy + px * 0.56f, sw, sh, 0, mulA(ec("item.shadowc"), alpha * (1f - lift * 0.35f)));
		}

		// ---- light: rays, then glow ----
		if (b("item.rays")) {
			int n = i("item.rayn");
			float len = px * e("item.raylen") / 100f, wid = px * 0.2f;
			// A sold item spins the rays up.
			double base = t * 0.22 * e("item.rayspeed") / 100.0 * (1f + sold * 2f);
			int rc = ec("item.rayc");
			for (int k = 0; k < n; k++) {
				double a = base + k * Math.PI * 2 / n;
				// Alternate rays are 72% as long, and a sale stretches them by up to 25%.
				float l = len * (k % 2 == 0 ? 1f : 0.72f) * (1f + sold * 0.25f);
				float flick = 0.8f + 0.2f * (float) Math.sin(t * 1.7 + k * 1.3);
				StageFx.beam(g, cx, cy + bob, l, wid, (float) a, mulA(rc, alpha * flick * (1f + sold + bidK * 0.6f)));
			}
		}
		if (b("item.glow")) {
			float gs = px * e("item.glowsize") / 100f * 1.2f;
			float breath = b("item.pulse") ? (0.86f + 0.14f * (float) Math.sin(t * Math.PI / 1.3)) : 1f;
			float k = breath * (1f + bidK * 0.7f + sold * 0.8f);
			StageFx.draw(g, StageFx.GLOW, cx, cy + bob, gs * (0.96f + 0.04f * breath), gs * (0.96f + 0.04f * breath),
				0, mulA(ec("item.glowc"), Math.min(1f, alpha * k)));
		}

		// ---- the item ----
		float pop = 0.86f + 0.14f * easeOut(in);   // ITEMS still grow a little on entry
		// An empty stack draws an outlined box with a large question mark in place of the item.
		if (!s.item.isEmpty()) {
			StageItem.draw(g, s.item, cx, cy + bob, px * 0.94f * pop, yaw, pitch, roll, alpha);
		} else {
			StageFx.roundOutline(g, cx - px * 0.35f, cy - px * 0.35f, cx + px * 0.35f, cy + px * 0.35f, 4, 1, mulA(0x55FFFFFF, alpha));
			String q = "?";
			// Drawn at scale 2, so twice the text width is halved to centre it; text() applies the
			// element alpha.
			text("§l" + q, cx - tw("§l" + q) * 2f / 2, cy - 8, 2f, mulA(0x88FFFFFF, 1f));
		}

		// ---- bid pulse ring ----
		if (b("item.ring") && bidK > 0.001f) {
			float p = 1f - bidK;                     // 0→1 over the flash
			float ease = easeOut(p);
			float rs = px * (0.9f + 1.2f * ease);
			// Alpha falls with bidK squared, so the ring fades faster than it grows.
			StageFx.draw(g, StageFx.RING, cx, cy + bob, rs, rs, 0, mulA(ec("item.ringc"), alpha * bidK * bidK));
		}

		// ---- sparkles drifting around it ----
		if (b("item.sparks")) {
			int n = i("item.sparkn");
			int sc = ec("item.sparkc");
			for (int k = 0; k < n; k++) {
				// Three hash values per sparkle fix its angle and start phase, its radius, and its
				// cycle length of 1.8 to 3.6 s.
				double r1 = hash(k * 3 + 1), r2 = hash(k * 3 + 2), r3 = hash(k * 3 + 3);
				double period = 1.8 + r3 * 1.8;
				double life = ((t + r1 * period) / period) % 1.0;
				double ang = r1 * Math.PI * 2 + life * 0.5; // slow drift
				double rad = px * (0.42 + r2 * 0.45);
				float sx = cx + (float) (Math.cos(ang) * rad);
				// Over its life each sparkle drifts 0.5 radians around an ellipse flattened to 80%
				// vertically and rises 18% of the item size.
				float sy = cy + bob + (float) (Math.sin(ang) * rad * 0.8) - (float) (life * px * 0.18);
				float a = (float) Math.pow(Math.sin(Math.PI * life), 2); // fade in/out
				float size = px * (0.06f + (float) r3 * 0.07f);
				StageFx.draw(g, StageFx.STAR, sx, sy, size, size, (float) (life * 1.6), mulA(sc, alpha * a));
			}
		}

		// ---- confetti burst on SOLD ----
		if (b("item.burst") && s.phase == ENDED && soldAt > 0) {
			// The burst runs for 1.3 s after soldAt: 22 stars fly outward and a ring grows to 2.8×
			// the item size while both fade.
			float p = clamp01((now - soldAt) / 1300f);
			if (p < 1f) {
				int sc = ec("item.sparkc");
				for (int k = 0; k < 22; k++) {
					double ang = hash(k + 99) * Math.PI * 2;
					double dist = px * (0.35 + 0.9 * easeOut(p) * (0.6 + hash(k + 7) * 0.6));
					float sx = cx + (float) (Math.cos(ang) * dist), sy = cy + bob + (float) (Math.sin(ang) * dist);
					float size = px * 0.09f * (1f - p * 0.5f);
					StageFx.draw(g, StageFx.STAR, sx, sy, size, size, p * 3f, mulA(sc, alpha * (1f - p) * (1f - p)));
				}
				StageFx.draw(g, StageFx.RING, cx, cy + bob, px * (1f + 1.8f * easeOut(p)), px * (1f + 1.8f * easeOut(p)),
					0, mulA(ec("stage.accent"), alpha * (1f - p)));
			}
		}
		close();
	}

	/** An inventory slot background, drawn code-side (no assets). */
	private void slot(float cx, float cy, float size) {
		// The bevel is one eighteenth of the size but at least 1 pixel. Dark top and left edges
		// with light bottom and right edges give the inset look.
		float x0 = cx - size / 2, y0 = cy - size / 2, x1 = cx + size / 2, y1 = cy + size / 2;
		float edge = Math.max(1f, size / 18f);
		StageFx.fillF(g, x0, y0, x1, y1, mulA(0xFF8B8B8B, alpha));      // grey
		StageFx.fillF(g, x0, y0, x1 - edge, y0 + edge, mulA(0xFF373737, alpha)); // dark top
		StageFx.fillF(g, x0, y0, x0 + edge, y1 - edge, mulA(0xFF373737, alpha)); // dark left
		StageFx.fillF(g, x0 + edge, y1 - edge, x1, y1, mulA(0xFFFFFFFF, alpha));  // white bottom
		StageFx.fillF(g, x1 - edge, y0 + edge, x1, y1, mulA(0xFFFFFFFF, alpha));  // white right
	}

	private void name(Snap s, boolean pre) {
		// With no name, preview shows name.empty, dimmed to 60% below; during an auction nothing
		// is drawn and the box is removed.
		String nm = (s.name != null && !s.name.isEmpty()) ? s.name : (pre ? s("name.empty") : "");
		if (nm.isEmpty()) { boxes.remove("name"); return; }
		if (b("name.upper")) nm = nm.toUpperCase(java.util.Locale.ROOT);
		String str = (b("name.bold") ? "§l" : "") + nm;
		int color = ec("name.color");
		// The item's own name colour replaces name.color only when that name is in use and carries
		// a colour, and its alpha is forced to full.
		if (b("name.itemcol") && s.ownName != null) {
			net.minecraft.network.chat.TextColor tc = s.ownName.getStyle().getColor();
			if (tc != null) color = 0xFF000000 | tc.getValue();
		}
		if (s.name == null || s.name.isEmpty()) color = mulA(color, 0.6f);
		float ts = e("name.tsize") / 100f;
		int style = i("name.style");                    // 0 nametag 1 plain 2 pill
		float pad = style == 1 ? 0 : e("name.tpad");
		float tw0 = widthEased("name.w", tw(str)) * ts;
		// The pill adds half a scaled line height of width for its rounded ends, and the nametag
		// gains ts in height.
		float w = tw0 + pad * 2 + (style == 2 ? 8 * ts * 0.5f : 0);
		float h = 8 * ts + pad * 2 + (style == 0 ? ts : 0); // nametags are a touch taller
		open("name", w, h);
		int bg = mulA(ec("name.bg"), alpha);
		if (style == 0) StageFx.fillF(g, 0, 0, w, h, bg);
		else if (style == 2) StageFx.roundRect(g, 0, 0, w, h, h / 2, bg);
		// The shadow flag is restored afterwards, so later elements are unaffected.
		boolean sh0 = shadow; if (style == 0) shadow = false;   // nametag = flat
		// center 1 keeps the outgoing text centred over the new one during the crossfade.
		crossText("name", str, (w - tw0) / 2, pad + (style == 0 ? ts * 0.5f : 0), ts, color, 1);
		shadow = sh0;
		close();
	}

	private void worth(Snap s) {
		labelled("worth", s("worth.label"), s.worth > 0 ? net.fc.ec3.betting.Betting.fmt(s.worth) : s("worth.none"),
			ec("worth.valc"), 0);
	}

	private void profit(Snap s) {
		// An ended round with no money in and no cost reads as cancelled or not sold instead of
		// showing a zero.
		if (s.phase == ENDED && s.moneyIn == 0 && s.cost == 0) {
			String w = s.cancelled ? "CANCELLED" : "NOT SOLD";
			labelled("profit", s("profit.label"), w, ec("profit.zeroc"),
				numW(b("profit.bold") ? "§l" : "", w));
			return;
		}
		long p = s.moneyIn - s.cost;
		int neg = i("profit.neg");
		// For example, with neg 1 a profit of -2,000,000 shows 0 while bidding runs and the loss
		// after the end.
		if (p < 0 && (neg == 2 || (neg == 1 && s.phase != ENDED))) p = 0;
		// The displayed value counts toward p over stage.roll ms, so it lags the real figure for a
		// moment after each change.
		long shownV = roll("profit", p);
		int c = p > 0 ? ec("profit.upc") : p < 0 ? ec("profit.downc") : ec("profit.zeroc");
		String plus = b("profit.plus") ? "+" : "";
		// The rolling value is printed with the target's suffix and decimals, so it keeps one look
		// as it counts.
		String v = (shownV > 0 ? plus : shownV < 0 ? "-" : "")
			+ digitsLike(Math.abs(shownV), net.fc.ec3.betting.Betting.fmt(Math.abs(p)));
		String target = (p > 0 ? plus : p < 0 ? "-" : "") + net.fc.ec3.betting.Betting.fmt(Math.abs(p));
		// fixedW is the width of the final text, so the box keeps its size while the number counts
		// up.
		labelled("profit", s("profit.label"), v, c, numW(b("profit.bold") ? "§l" : "", target));
	}

	/**
	 * Shared layout for worth and profit: label and number side by side (layout 1, number
	 * right-aligned) or stacked (label above). Settings come from the part's own keys, so both
	 * parts must define lbold, layout, vsize, lsize, gap, igap, bold, talign and labelc.
	 */
	private void labelled(String p, String label0, String value, int vc, float fixedW) {
		String label = label0.isEmpty() ? "" : (b(p + ".lbold") ? "§l" : "") + label0;
		boolean one = i(p + ".layout") == 1;
		float vs = e(p + ".vsize") / 100f, ls = e(p + ".lsize") / 100f;
		float gap = one ? e(p + ".igap") : e(p + ".gap");
		String vp = b(p + ".bold") ? "§l" : "";
		float vw = (fixedW > 0 ? fixedW : numW(vp, value)) * vs;
		float lw = label.isEmpty() ? 0 : tw(label) * ls;
		float w, h;
		// One line is label + gap + number wide and as tall as the larger text; stacked is as wide
		// as the wider of the two and as tall as both plus the gap.
		if (one) { w = lw + (lw > 0 ? gap : 0) + vw; h = Math.max(8 * vs, 8 * ls); }
		else { w = Math.max(lw, vw); h = (lw > 0 ? 8 * ls + gap : 0) + 8 * vs; }
		w = widthEased(p + ".w", w);   // the card breathes instead of jumping
		open(p, w, h);
		panel(p, w, h, 0);
		float al = e(p + ".talign") / 2f;
		int lc = ec(p + ".labelc");
		if (one) {
			// the number wears its real width, so the label always clears it
			float nowW = numW(vp, value) * vs;
			// The label sits near the bottom of a larger number: with number scale 1.5 and label
			// scale 1, h is 12 and the label starts at 12 - 8 - 0.48 = 3.52.
			if (lw > 0) text(label, 0, h - 8 * ls - (8 * vs - 8 * ls) * 0.12f, ls, lc);
			num(vp, value, w - nowW, (h - 8 * vs) / 2, vs, vc);
		} else {
			float y = 0;
			if (lw > 0) { text(label, (w - lw) * al, 0, ls, lc); y = 8 * ls + gap; }
			float nowW = numW(vp, value) * vs;
			// Number sits on the same anchor as the label it belongs to,
			// so one alignment means one thing.
			num(vp, value, (w - vw) * al + (vw - nowW) * al, y, vs, vc);
		}
		close();
	}

	// ---- leader + bidder list: two views of one lead, so they share a box ----
	private float leaderNeed = 0, listNeed = 0;

	/** When the other column is on, drawn and at the same size, both take
	 *  the wider of the two widths.  Otherwise each keeps its own. */
	private float columnW(float mine, float other, String p) {
		// leader is drawn before list in ELEMENTS, so leader matches against the listNeed from the
		// previous frame while list sees this frame's leaderNeed.
		String o = p.equals("leader") ? "list" : "leader";
		// The widths are shared only when the other column is switched on, has the same size
		// setting and has a box from this or the last frame.
		if (!b(o + ".on") || i(o + ".size") != i(p + ".size") || box(o) == null) return mine;
		return Math.max(mine, other);
	}
	private float[] box(String part) { return boxes.get(part); }

	private void leader(Snap s, boolean editing) {
		String who = s.leader;
		long amt = s.high;
		// In the editor, outside preview, a sample leader fills an empty card so its layout can be
		// tuned.
		if (who == null && editing && s.phase != PREVIEW) { who = "tobyMarsh"; amt = 62_000_000; }
		boolean has = who != null;
		float ns = e("leader.nsize") / 100f, as = e("leader.asize") / 100f, ks = e("leader.ksize") / 100f;
		String kick = (b("leader.kbold") ? "§l" : "") +
			(s.phase == ENDED && has ? s("leader.won") : (has ? s("leader.kick") : s("leader.none")));
		boolean head = b("leader.head");
		boolean stacked = i("leader.layout") == 1;
		float hp = e("leader.headpx"), hg = e("leader.hgap"), ag = e("leader.agap");
		String ap = b("leader.bold") ? "§l" : "", np = b("leader.nbold") ? "§l" : "";
		// The amount counts up to its target.
		long rolled = has ? roll("leader", amt) : 0;
		String amtTarget = net.fc.ec3.betting.Betting.fmt(amt);
		String amtNow = digitsLike(rolled, amtTarget);
		float nameW = has ? tw(np + who) * ns : 0;
		float amtW = has ? numW(ap, amtTarget) * as : 0;

		float textW = stacked ? Math.max(nameW, amtW) : (nameW + ag + amtW);
		float textH = stacked ? (8 * ns + 3 + 8 * as) : Math.max(8 * ns, 8 * as);
		// Room for a crown above the row is made only when a head is shown for it to sit on.
		float crownH = has && b("leader.crown") && head ? hp * 0.32f + 2 : 0;
		float rowH = has ? Math.max(head ? hp : 0, textH) : 0;

		// The box glides to the width and height it needs.
		float kw = tw(kick) * ks, kh = 8 * ks;
		// leaderNeed is the widest of the minimum width, the heading, and head plus text; list
		// reads it for the shared column.
		leaderNeed = Math.max(e("leader.minw"), Math.max(kw, (head && has ? hp + hg : 0) + textW));
		float w = widthEased("leader.w", columnW(leaderNeed, listNeed, "leader"));
		float h = heightEased("leader.h", kh + (has ? e("leader.kgap") + crownH + rowH : 0));

		// A new leader slides in from below and sweeps the stripe; the one
		// they took it off fades out upward.
		float k = easeOut(clamp01((now - leadAt) / 420f));   // 0→1 as the NEW row arrives
		// The flash takes the stripe from the flash colour back to the accent over 0.9 s after
		// each lead change.
		float flash = b("leader.sweep") && leadAt > 0 ? 1f - clamp01((now - leadAt) / 900f) : 0f;
		open("leader", w, h);
		panel("leader", w, h, flash, ec("leader.flashc"));

		int kc = s.phase == ENDED && has ? ec("leader.flashc") : ec("leader.kickc");
		crossText("leader.kick", kick, lineX("leader", w, kw), 0, ks, kc, 0);
		float y0 = kh + e("leader.kgap") + crownH;
		// the one losing the lead
		if (prevLeader != null && k < 1f && !prevLeader.equals(who)) {
			// Over 420 ms the previous leader's row fades and moves up 4 pixels while the new row
			// rises 4 pixels into place.
			float saved = alpha; alpha *= (1f - k);
			leaderRow(prevLeader, net.fc.ec3.betting.Betting.fmt(prevLeaderAmt), w, y0 - 4f * k, rowH, false);
			alpha = saved;
		}
		if (has) {
			float saved = alpha; alpha *= k;
			leaderRow(who, amtNow, w, y0 + 4f * (1f - k), rowH, true);
			alpha = saved;
		}
		close();
	}

	/**
	 * In the one-line layout the name starts at the left and the amount is right-aligned to the
	 * box. In the stacked layout the whole head, name and amount block is placed by talign.
	 */
	private void leaderRow(String who, String amt, float w, float y, float rowH, boolean crown) {
		float ns = e("leader.nsize") / 100f, as = e("leader.asize") / 100f;
		float hp = e("leader.headpx"), hg = e("leader.hgap");
		boolean head = b("leader.head");
		boolean stacked = i("leader.layout") == 1;
		String ap = b("leader.bold") ? "§l" : "", np = b("leader.nbold") ? "§l" : "";
		float nameW = tw(np + who) * ns;
		float aw = numW(ap, amt) * as;
		// The whole head+name+amount BLOCK is what gets aligned.
		float blockW = (head ? hp + hg : 0) + (stacked ? Math.max(nameW, aw) : (w - (head ? hp + hg : 0)));
		float x = stacked ? lineX("leader", w, blockW) : 0;
		if (head) {
			float hy = y + (rowH - hp) / 2;
			face(who, x, hy, hp);
			if (crown && b("leader.crown")) crown(x + hp / 2, hy - 2, hp * 0.62f, ec("leader.crownc"));
			x += hp + hg;
		}
		if (stacked) {
			float th = 8 * ns + 3 + 8 * as;
			float ty = y + (rowH - th) / 2;
			text(np + who, x, ty, ns, ec("leader.namec"));
			num(ap, amt, x, ty + 8 * ns + 3, as, ec("leader.amtc"));
		} else {
			text(np + who, x, y + (rowH - 8 * ns) / 2, ns, ec("leader.namec"));
			num(ap, amt, w - aw, y + (rowH - 8 * as) / 2, as, ec("leader.amtc"));
		}
	}

	/** A small vector crown (drawn in stage coords). */
	private void crown(float cx, float by, float w, int c) {
		// Builds three rectangular points on a band, the middle one taller, with a faint glow
		// behind at a quarter of the colour's alpha.
		c = mulA(c, alpha);
		float h = w * 0.5f;
		float x0 = cx - w / 2;
		StageFx.fillF(g, x0, by - h * 0.45f, x0 + w, by, c);           // band
		StageFx.fillF(g, x0, by - h, x0 + w / 5, by - h * 0.45f, c);  // points
		StageFx.fillF(g, cx - w / 5 / 2, by - h * 1.15f, cx + w / 5 / 2, by - h * 0.45f, c);
		StageFx.fillF(g, x0 + w - w / 5, by - h, x0 + w, by - h * 0.45f, c);
		StageFx.draw(g, StageFx.GLOW, cx, by - h * 0.5f, w * 1.6f, w * 1.2f, 0, mulA(c, 0.25f));
	}

	// ---- bidder list: rows are tracked by bidder key, not index ----

	private static final class Row { String key, user; boolean late; float y = -1, a = 0; int rank = -1; long climbAt = 0; long seen; }
	/**
	 * Rows keyed by bidder key. A LinkedHashMap keeps first-seen order, so the draw order stays
	 * stable as ranks change; y < 0 marks a row not yet placed.
	 */
	private final java.util.Map<String, Row> tracks = new java.util.LinkedHashMap<>();

	private void list(Snap s, boolean editing) {
		java.util.List<net.fc.ec3.betting.Betting.Bidder> all = s.bids;
		// In the editor, outside preview, sample bidders fill an empty list so rows can be laid
		// out.
		if (all.isEmpty() && editing && s.phase != PREVIEW)
			all = java.util.List.of(
				new net.fc.ec3.betting.Betting.Bidder("s1", "tobyMarsh", 62_000_000, 0, true, false),
				new net.fc.ec3.betting.Betting.Bidder("s2", "quillwood7", 48_000_000, 0, false, false),
				new net.fc.ec3.betting.Betting.Bidder("s3", "ashgrove", 26_000_000, 0, false, false),
				new net.fc.ec3.betting.Betting.Bidder("s4", "xLumo", 15_000_000, 0, false, false),
				new net.fc.ec3.betting.Betting.Bidder("s5", "Notch", 9_000_000, 0, false, true));
		// start 1 skips the top bidder, who already has the leader card, unless list.lead is on or
		// the first entry is not flagged as leading.
		int start = (b("list.lead") || all.isEmpty() || !all.get(0).lead()) ? 0 : 1;
		int rows = i("list.rows");
		// Shows up to rows bidders, counted from start.
		var vis = all.size() <= start ? java.util.List.<net.fc.ec3.betting.Betting.Bidder>of()
			: all.subList(start, Math.min(all.size(), start + rows));

		float rs = e("list.rsize") / 100f, hp = e("list.headpx"), gap = e("list.gap");
		boolean heads = b("list.heads");
		boolean ranks = b("list.rank");
		String ap = b("list.bold") ? "§l" : "", rp = b("list.rbold") ? "§l" : "", np = b("list.nbold") ? "§l" : "";
		String title = s("list.title").isEmpty() ? "" : (b("list.tbold") ? "§l" : "") + s("list.title");
		float ts = e("list.tsize") / 100f, cg = e("list.cgap");
		float titleH = title.isEmpty() ? 0 : 8 * ts + e("list.tgap");
		float rowH = Math.max(8 * rs, heads ? hp : 0);
		float pitch = rowH + gap;

		// The rank column is measured on the largest rank it can show, so it does not widen as
		// ranks change.
		float rankW = ranks ? (tw(rp + rankText(start + Math.max(1, rows))) * rs + cg) : 0;
		float headW = heads ? (hp + cg) : 0;
		float nameMax = 0, amtMax = 0;
		String lateTag = s("list.late");
		float lateS = rs * 0.75f, lateW = lateTag.isEmpty() ? 0 : tw(lateTag) * lateS + cg;
		for (var b : vis) {
			nameMax = Math.max(nameMax, tw(np + b.user()) * rs + (b.late() ? lateW : 0));
			amtMax = Math.max(amtMax, numW(ap, net.fc.ec3.betting.Betting.fmt(b.amount())) * rs);
		}
		boolean empty = vis.isEmpty();
		// The empty message appears only when nobody is left after start: the alone text when the
		// only bidder is the skipped leader, the empty text otherwise.
		String emptyTxt = all.size() > start ? "" : (start == 1 && all.size() == 1 ? s("list.alone") : s("list.empty"));
		listNeed = Math.max(e("list.minw"), Math.max(tw(title) * ts,
			empty ? tw(emptyTxt) * rs : rankW + headW + nameMax + cg * 3 + amtMax));
		float w = widthEased("list.w", columnW(listNeed, leaderNeed, "list"));
		// Height is the title plus rows × pitch, minus the gap after the last row.
		float h = heightEased("list.h", titleH + (empty ? 8 * rs : (vis.size() * pitch - gap)));

		open("list", w, h);
		panel("list", w, h, 0);

		if (!title.isEmpty()) {
			text(title, lineX("list", w, tw(title) * ts), 0, ts, ec("list.titlec"));
			if (b("list.line")) {
				float ly = 8 * ts + e("list.tgap") / 2;
				StageFx.fillF(g, 0, ly - 0.5f, w, ly + 0.5f, mulA(ec("list.titlec"), alpha * 0.35f));
			}
		}
		if (empty) text(emptyTxt, lineX("list", w, tw(emptyTxt) * rs), titleH, rs, ec("list.emptyc"));

		// ---- match rows to last frame's by bidder key, then glide everything ----
		float k = 1f - (float) Math.exp(-frameDt / (0.09f / (e("stage.glide") / 100f)));
		// Rows are first marked unseen, and any not visited below fade out. Row glides use a time
		// constant of 0.09 s at glide 100, so at 60 fps each frame covers about 17% of the
		// distance.
		for (var r : tracks.values()) r.seen = 0;
		for (int n = 0; n < vis.size(); n++) {
			var b = vis.get(n);
			Row r = tracks.computeIfAbsent(b.key(), k2 -> new Row());
			r.key = b.key(); r.user = b.user(); r.late = b.late();
			float ty = titleH + n * pitch;
			int rank = start + n + 1;
			// A new row starts 6 pixels below its slot, transparent, and glides up while fading in
			// over 0.25 s.
			if (r.y < 0) { r.y = ty + 6; r.a = 0; }
			// A smaller rank than last frame marks a climb and starts its flash.
			if (r.rank > 0 && rank < r.rank) r.climbAt = now;   // climbed ↑
			r.rank = rank;
			r.seen = 1;
			r.y += (ty - r.y) * k;
			if (Math.abs(ty - r.y) < 0.01f) r.y = ty;
			r.a = Math.min(1f, r.a + frameDt / 0.25f);
		}
		// rows no longer shown fade out and drift down until gone
		java.util.Iterator<java.util.Map.Entry<String, Row>> it = tracks.entrySet().iterator();
		while (it.hasNext()) {
			var e0 = it.next(); var r = e0.getValue();
			if (r.seen == 0) {
				// Unseen rows fade over 0.2 s while drifting down 20 pixels a second, and are then
				// removed.
				r.a -= frameDt / 0.2f; r.y += frameDt * 20f;
				if (r.a <= 0) it.remove();
			}
		}
		for (var r : tracks.values()) {
			net.fc.ec3.betting.Betting.Bidder b = null;
			// A fading row has no bidder in vis, so it keeps its name but draws no amount.
			for (var v : vis) if (v.key().equals(r.key)) { b = v; break; }
			long amt = b != null ? b.amount() : 0;
			float saved = alpha; alpha *= easeOut(clamp01(r.a));
			// climb flash
			float ct = (b("list.climb") && r.climbAt > 0) ? 1f - clamp01((now - r.climbAt) / 1100f) : 0f;
			// The climb flash lasts 1.1 s, tinting the row and sliding an arrow to its left.
			if (ct > 0) {
				StageFx.roundRect(g, -4, r.y - 2, w + 4, r.y + rowH + 2, Math.min(4, e("stage.radius")),
					mulA(ec("list.climbc"), alpha * 0.2f * ct));
				text("▲", -11 + (1f - ct) * 2, r.y + (rowH - 8 * rs) / 2 - (1f - ct) * 2, rs * 0.8f, mulA(ec("list.climbc"), ct));
			}
			float x = 0;
			float ty = r.y + (rowH - 8 * rs) / 2;
			if (ranks) { text(rp + rankText(r.rank), x, ty, rs, ec("list.rankc")); x += rankW; }
			if (heads) { face(r.user, x, r.y + (rowH - hp) / 2, hp); x += headW; }
			text(np + r.user, x, ty, rs, ec("list.namec"));
			if (r.late && lateW > 0)   // a late payment gets its tag
				text(lateTag, x + tw(np + r.user) * rs + cg, ty + 8 * (rs - lateS), lateS, ec("list.latec"));
			if (b != null) {
				// The amount counts up to its target.
				String tgt = net.fc.ec3.betting.Betting.fmt(amt);
				// Each row's roll is keyed by bidder, so amounts count up per bidder even as rows
				// reorder.
				String cur = digitsLike(roll("row." + r.key, amt), tgt);
				float aw = numW(ap, cur) * rs;
				num(ap, cur, w - aw, ty, rs, ec("list.amtc"));
			}
			alpha = saved;
		}
		close();
	}

	private static String rankText(int n) {
		return s("list.rankfmt").replace("{n}", String.valueOf(n));
	}

	// ---- hint ----

	private String hintText(Snap s) {
		// Picks the template by phase. While bidding is open it is the opening text before any
		// bid, then beat or next depending on anyHigher. After an end with no leader it is empty,
		// which hides the hint.
		return switch (s.phase) {
			case PREVIEW, OFF -> s("hint.open");
			case LASTCALL -> s("hint.last");
			case ENDED -> s.leader == null ? "" : s("hint.ended");
			default -> s.high <= 0 ? s("hint.open")
				: (s.anyHigher ? s("hint.beat") : s("hint.next"));
		};
	}

	private void hint(Snap s) {
		String t = hintText(s);
		if (t.isEmpty()) { boxes.remove("hint"); return; }
		float ts = e("hint.tsize") / 100f;
		String pre = b("hint.bold") ? "§l" : "";
		// tokens: {min} {high} {next} {winner}/{leader} {worth} {item}
		java.util.List<String[]> segs = new java.util.ArrayList<>();   // [text, isValue]
		int at = 0;
		while (at < t.length()) {
			// Scans for {token} pairs. Text outside braces becomes a plain segment, and a '{' with
			// no closing '}' ends parsing with the rest as plain text. "BEAT {high} TO TAKE IT"
			// becomes "BEAT ", the formatted high bid and " TO TAKE IT".
			int b = t.indexOf('{', at), e2 = b < 0 ? -1 : t.indexOf('}', b);
			if (b < 0 || e2 < 0) { segs.add(new String[] {t.substring(at), "0"}); break; }
			if (b > at) segs.add(new String[] {t.substring(at, b), "0"});
			String tok = t.substring(b + 1, e2).toLowerCase(java.util.Locale.ROOT);
			String val = switch (tok) {
				case "min" -> net.fc.ec3.betting.Betting.fmt(s.minBid);
				case "high" -> net.fc.ec3.betting.Betting.fmt(s.high);
				case "next" -> net.fc.ec3.betting.Betting.fmt(s.next);
				case "winner", "leader" -> s.leader == null ? "—" : s.leader;
				case "worth" -> net.fc.ec3.betting.Betting.fmt(s.worth);
				case "item" -> s.name;
				// An unknown token is put back as written, braces included.
				default -> "{" + tok + "}";
			};
			segs.add(new String[] {val, "1"});
			at = e2 + 1;
		}
		String hpre = b("hint.hlbold") ? "§l" : "";
		float tw0 = 0;
		// The width adds track after each segment, matching how the drawing loop advances;
		// highlighted segments are measured with their own bold prefix.
		for (String[] sg : segs) tw0 += tw(sg[1].equals("1") ? hpre + sg[0] : pre + sg[0]) + track;
		String joined = String.join("", segs.stream().map(x0 -> x0[0]).toList());
		float w = widthEased("hint.w", tw0 * ts), h = 8 * ts;
		open("hint", w, h);
		panel("hint", w, h, 0);
		// the whole hint crossfades as one
		float k = xfade("hint", joined);
		float saved = alpha; alpha *= k;
		float x = lineX("hint", w, tw0 * ts);
		for (String[] sg : segs) {
			String sp = sg[1].equals("1") ? hpre : pre;
			text(sp + sg[0], x, (1f - k) * 2, ts,
				sg[1].equals("1") ? ec("hint.hl") : ec("hint.color"));
			x += (tw(sp + sg[0]) + track) * ts;
		}
		alpha = saved;
		close();
	}

	/** Eased current values per setting key — never jumps. */
	private final java.util.Map<String, float[]> eased = new java.util.HashMap<>();

	/**
	 * Returns a setting eased toward its current value. It is seeded at the target on first read,
	 * moved once per frame by 1 - exp(-dt/tau), and snapped when within 0.01. At glide 100, tau is
	 * 0.07 s, so at 60 fps one frame closes about 21% of the gap.
	 */
	float e(String k) {
		float target = i(k);
		float[] v = eased.computeIfAbsent(k, x -> new float[] {target, frameId});
		if (v[1] != frameId) {
			v[1] = frameId;
			float tau = 0.07f / Math.max(0.25f, i("stage.glide") / 100f);
			float kk = frameDt <= 0 ? 1f : 1f - (float) Math.exp(-frameDt / tau);
			v[0] += (target - v[0]) * kk;
			if (Math.abs(target - v[0]) < 0.01f) v[0] = target;
		}
		return v[0];
	}

	/** An eased colour slot, eased channel by channel. */
	int ec(String k) {
		// Each ARGB channel eases on its own with a fixed 0.09 s time constant and snaps within
		// half a step. The "c:" prefix keeps these entries apart from e's.
		int t = i(k);
		float[] v = eased.computeIfAbsent("c:" + k, x ->
			new float[] {t >>> 24, (t >> 16) & 255, (t >> 8) & 255, t & 255, frameId});
		if (v[4] != frameId) {
			v[4] = frameId;
			float kk = frameDt <= 0 ? 1f : 1f - (float) Math.exp(-frameDt / 0.09f);
			float[] tt = {t >>> 24, (t >> 16) & 255, (t >> 8) & 255, t & 255};
			for (int n = 0; n < 4; n++) {
				v[n] += (tt[n] - v[n]) * kk;
				if (Math.abs(tt[n] - v[n]) < 0.5f) v[n] = tt[n];
			}
		}
		return (Math.round(v[0]) << 24) | (Math.round(v[1]) << 16)
			| (Math.round(v[2]) << 8) | Math.round(v[3]);
	}

	/** Like {@link #e} but for a raw value; separate namespace so it
	 *  can't fight a setting of the same name. */
	private float easeTo(String k, float target, float tau) {
		// The "t:" prefix keeps raw targets apart from settings, and callers pass their own time
		// constant.
		float[] v = eased.computeIfAbsent("t:" + k, x -> new float[] {target, frameId});
		if (v[1] != frameId) {
			v[1] = frameId;
			float kk = frameDt <= 0 ? 1f : 1f - (float) Math.exp(-frameDt / tau);
			v[0] += (target - v[0]) * kk;
			if (Math.abs(target - v[0]) < 0.001f) v[0] = target;
		}
		return v[0];
	}

	/** A box's height, gliding toward what it needs. */
	private float heightEased(String k, float target) {
		// Heights ease with a fixed 0.10 s time constant under their own "h:" prefix.
		return easeTo("h:" + k, target, 0.10f);
	}

	/** The container breathes: its width glides to where it needs to be. */
	private float widthEased(String k, float target) {
		// Widths use twice e's time constant and snap once within 0.05 of the target.
		float[] v = eased.computeIfAbsent("w:" + k, x -> new float[] {target, frameId});
		if (v[1] != frameId) {
			v[1] = frameId;
			// Widths glide at half the speed of values.
			float tau = 0.14f / Math.max(0.25f, i("stage.glide") / 100f);
			float kk = frameDt <= 0 ? 1f : 1f - (float) Math.exp(-frameDt / tau);
			v[0] += (target - v[0]) * kk;
			if (Math.abs(target - v[0]) < 0.05f) v[0] = target;
		}
		return v[0];
	}

	// ---- edge-to-edge text ----
	// When a string changes, the old one fades out as the new one fades in.

	private final java.util.Map<String, Object[]> xf = new java.util.HashMap<>();

	/**
	 * Remembers previous text, current text and change time per key. The first sight of a key
	 * returns 1 with no fade; a change stamps now, and the value returned eases from 0 to 1 over
	 * 220 ms.
	 */
	private float xfade(String key, String text) {
		Object[] st = xf.get(key);
		if (st == null) { xf.put(key, new Object[] {text, text, 0L}); return 1f; }
		if (!text.equals(st[1])) { st[0] = st[1]; st[1] = text; st[2] = now; }
		return easeOut(clamp01((now - (long) st[2]) / 220f));
	}

	/** Draws {@code str} crossfading from the previous one; the old one is
	 *  centred on the new when {@code center} is 1. */
	private void crossText(String key, String str, float x, float y, float sc, int color, int center) {
		// The outgoing text moves up 3 pixels as it fades, while the incoming one settles from 3
		// pixels below.
		float k = xfade(key, str);
		Object[] st = xf.get(key);
		float saved = alpha;
		if (k < 1f && st != null && !st[0].equals(str)) {
			String old = (String) st[0];
			alpha = saved * (1f - k);
			float ox = center == 1 ? (x + (tw(str) - tw(old)) * sc / 2) : x;
			text(old, ox, y - 3 * k, sc, color);
		}
		alpha = saved * k;
		text(str, x, y + 3 * (1f - k), sc, color);
		alpha = saved;
	}

	// ---- flipping digits ----
	// The timer's digits flip like a board: each digit fades from its old
	// glyph to its new one the moment it changes.

	private final java.util.Map<String, Object[]> flips = new java.util.HashMap<>();

	/**
	 * Each character position keeps its own flip state, keyed by index and string length, so a
	 * clock that changes length (9:59 to 10:00) starts fresh states rather than fading across
	 * unrelated positions. Digits sit centred in the widest-digit cell so the clock does not
	 * shift.
	 */
	private void flipDigits(String key, String pre, String s, float x, float y, float sc, int color) {
		int cell = digitCell(pre);
		float cx = x;
		for (int n = 0; n < s.length(); n++) {
			char c = s.charAt(n);
			String fk = key + ":" + n + ":" + s.length();
			Object[] st = flips.get(fk);
			if (st == null) { st = new Object[] {c, c, 0L}; flips.put(fk, st); }
			// A changed glyph swaps over 160 ms, the old one rising 2 pixels as it fades out.
			if (((Character) st[1]) != c) { st[0] = st[1]; st[1] = c; st[2] = now; }
			float k = easeOut(clamp01((now - (long) st[2]) / 160f));
			String ch = pre + c;
			float cw = Character.isDigit(c) ? cell : Theme.width(font, ch);
			float gx = cx + (Character.isDigit(c) ? (cell - Theme.width(font, ch)) / 2f : 0f) * sc;
			float saved = alpha;
			if (k < 1f) {   // the digit leaving
				char oc = (Character) st[0];
				String och = pre + oc;
				float ogx = cx + (Character.isDigit(oc) ? (cell - Theme.width(font, och)) / 2f : 0f) * sc;
				alpha = saved * (1f - k);
				glyph(och, ogx, y - 2 * k, sc, color);
			}
			alpha = saved * k;
			glyph(ch, gx, y + 2 * (1f - k), sc, color);
			alpha = saved;
			cx += (cw + track) * sc;
		}
	}

	/** A number that glides from what it was to what it is. */
	private static final class Roll { double from, to, start; boolean set; long at(long target, double now, int ms) {
		if (!set) { from = to = target; set = true; start = now; }
		if (target != (long) to) { from = value(now, ms); to = target; start = now; }
		return Math.round(value(now, ms));
	}
	double value(double now, int ms) {
		// A duration of 0 turns counting off.
		if (ms <= 0) return to;
		double p = Math.min(1, (now - start) / ms);
		double k = 1 - Math.pow(1 - p, 3);   // ease-out cubic
		return from + (to - from) * k;
	}}
	private final java.util.Map<String, Roll> rolls = new java.util.HashMap<>();

	private long roll(String k, long target) {
		// Uses the monotonic nowMs and stage.roll. With 600 ms, a count from 0 to 6,000,000 shows
		// 5,250,000 halfway through, since 1 - 0.5³ = 0.875.
		return rolls.computeIfAbsent(k, x -> new Roll()).at(target, nowMs, i("stage.roll"));
	}

	/** A number formatted the way {@code target} is, showing {@code v}. */
	private static String digitsLike(long v, String target) {
		// Reads the suffix and decimal count off the formatted target and prints v the same way:
		// for target "12.5M" and v 9,876,543 it gives "9.9M". A target with no K, M, B or T suffix
		// prints v as a plain integer.
		if (target.isEmpty()) return net.fc.ec3.betting.Betting.fmt(v);
		char u = target.charAt(target.length() - 1);
		double div = switch (u) {
			case 'K' -> 1e3; case 'M' -> 1e6; case 'B' -> 1e9; case 'T' -> 1e12; default -> 1;
		};
		if (div == 1) return String.valueOf(v);
		int dot = target.indexOf('.');
		int dec = dot < 0 ? 0 : target.length() - 1 - dot - 1;
		return String.format(java.util.Locale.ROOT, "%." + dec + "f", v / div) + u;
	}

	// ---- text / number / player plumbing ----

	/** Splits a leading run of § codes ("§l", …) from the text, so each
	 *  glyph can be measured and drawn with them. */
	private static String body(String s) {
		// Leading § codes are taken in two-character pairs: "§l§oHi" splits into "§l§o" and "Hi".
		// Codes later in the string stay in the body.
		int i = 0; while (i + 1 < s.length() && s.charAt(i) == '§') i += 2; return s.substring(i);
	}
	private static String prefix(String s) {
		int i = 0; while (i + 1 < s.length() && s.charAt(i) == '§') i += 2; return s.substring(0, i);
	}

	/**
	 * Measures glyph by glyph, each with the prefix, and adds track for the n - 1 gaps, matching
	 * what text() draws.
	 */
	private float tw(String s) {
		String pre = prefix(s), plain = body(s);
		float w = 0; int n = 0;
		for (int i = 0; i < plain.length(); ) {
			int cp = plain.codePointAt(i);
			w += Theme.width(font, pre + new String(Character.toChars(cp)));
			i += Character.charCount(cp); n++;
		}
		return w + Math.max(0, n - 1) * track;
	}

	/**
	 * Skips drawing when the faded alpha is under 5. Each code point is drawn separately with the
	 * prefix so letter spacing can go between glyphs.
	 */
	private void text(String s, float x, float y, float sc, int color) {
		color = mulA(color, alpha);
		if ((color >>> 24) < 5) return;
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(sc, sc);
		String pre = prefix(s), plain = body(s);
		int cx = 0;
		for (int i = 0; i < plain.length(); ) {
			int cp = plain.codePointAt(i);
			String ch = pre + new String(Character.toChars(cp));
			Theme.text(g, font, ch, cx, 0, color, shadow);
			cx += Theme.width(font, ch) + track;
			i += Character.charCount(cp);
		}
		g.pose().popMatrix();
	}

	/** One already-formatted glyph, for per-digit flips. */
	private void glyph(String ch, float x, float y, float sc, int color) {
		color = mulA(color, alpha);
		if ((color >>> 24) < 5) return;
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(sc, sc);
		Theme.text(g, font, ch, 0, 0, color, shadow);
		g.pose().popMatrix();
	}

	/** The widest digit: every digit takes that width, so a ticking number
	 *  doesn't jitter as its digits change. */
	private int digitCell(String pre) {
		// Width of the widest digit in the given style, recomputed on each call.
		int m = 0;
		for (char dg = '0'; dg <= '9'; dg++) m = Math.max(m, Theme.width(font, pre + dg));
		return m;
	}

	/**
	 * Digits take the cell width and other characters their own. This walks chars rather than code
	 * points, unlike tw.
	 */
	private float numW(String pre, String s) {
		int cell = digitCell(pre);
		float w = 0;
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			w += Character.isDigit(c) ? cell : Theme.width(font, pre + c);
		}
		return w + Math.max(0, s.length() - 1) * track;
	}

	/** Draws with the digits centred in that same cell. */
	private void num(String pre, String s, float x, float y, float sc, int color) {
		color = mulA(color, alpha);
		if ((color >>> 24) < 5) return;
		int cell = digitCell(pre);
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(sc, sc);
		int cx = 0;
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			String ch = pre + c;
			int cw = Theme.width(font, ch);
			if (Character.isDigit(c)) {
				Theme.text(g, font, ch, cx + (cell - cw) / 2, 0, color, shadow);
				cx += cell;
			} else {
				Theme.text(g, font, ch, cx, 0, color, shadow);
				cx += cw;
			}
			cx += track;
		}
		g.pose().popMatrix();
	}

	/**
	 * Unresolved profiles keyed by lowercased name, used for players who are not in the
	 * connection's player list.
	 */
	private final java.util.Map<String, net.minecraft.world.item.component.ResolvableProfile> profiles
		= new java.util.HashMap<>();

	private void face(String user, float x, float y, float size) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		int tint = mulA(0xFFFFFFFF, alpha);
		if ((tint >>> 24) < 5) return;
		// The face is drawn at an integer size and scaled to the real one,
		// so position and size stay exactly where the frame put them.
		int is = Math.max(1, Math.round(size));
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(size / is, size / is);
		try {
			// Players found in the connection's player list, ignoring case, use their known skin.
			var pi = mc.getConnection() == null ? null
				: mc.getConnection().getPlayerInfoIgnoreCase(user);
			if (pi != null)
				net.minecraft.client.gui.components.PlayerFaceExtractor.extractRenderState(
					g, pi.getSkin(), 0, 0, is, tint);
			else {
				// Names beginning with '.' map to an empty key and the default skin. Because
				// computeIfAbsent stores nothing for a null result, that lookup repeats on each
				// call.
				String key = user.startsWith(".") ? "" : user;
				var p = profiles.computeIfAbsent(key.toLowerCase(java.util.Locale.ROOT),
					n -> n.isEmpty() ? null : net.minecraft.world.item.component.ResolvableProfile.createUnresolved(user));
				net.minecraft.world.entity.player.PlayerSkin skin = p != null
					? mc.playerSkinRenderCache().getOrDefault(p).playerSkin()
					: net.minecraft.client.resources.DefaultPlayerSkin.getDefaultSkin();
				net.minecraft.client.gui.components.PlayerFaceExtractor.extractRenderState(
					g, skin, 0, 0, is, tint);
			}
		} catch (Throwable t) {
			// Any failure draws a grey square in place of the face.
			g.fill(0, 0, is, is, mulA(0xFF555555, alpha));
		}
		g.pose().popMatrix();
	}

	/**
	 * Rounds up to whole seconds, so 0:01 shows until the time truly runs out: 61,001 ms is 62 s,
	 * or "1:02". An hour or more adds an hours field, so 3,600,000 ms is "1:00:00".
	 */
	static String clock(long ms) {
		long s = (ms + 999) / 1000;
		return s >= 3600
			? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
			: String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60);
	}

	static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
	/** Cubic ease-out. */
	static float easeOut(float t) { t = clamp01(t); float u = 1 - t; return 1 - u * u * u; }
	/**
	 * Cubic ease-in-out that is symmetric about 0.5, where it returns 0.5.
	 */
	static float easeInOut(float t) { t = clamp01(t); return t < 0.5f ? 4 * t * t * t
		: 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f; }
	/**
	 * Scales only the alpha byte, rounded and clamped to 0..255, leaving RGB unchanged:
	 * mulA(0xB80E0E12, 0.5f) has alpha 0x5C.
	 */
	static int mulA(int argb, float a) {
		int al = Math.max(0, Math.min(255, Math.round((argb >>> 24) * a)));
		return (al << 24) | (argb & 0xFFFFFF);
	}
	/**
	 * Linear per channel, alpha included; t 0 gives c0 and t 1 gives c1, with t clamped first.
	 */
	static int lerpColor(int c0, int c1, float t) {
		t = clamp01(t);
		int a0 = c0 >>> 24, r0 = (c0 >> 16) & 255, g0 = (c0 >> 8) & 255, b0 = c0 & 255;
		int a1 = c1 >>> 24, r1 = (c1 >> 16) & 255, g1 = (c1 >> 8) & 255, b1 = c1 & 255;
		return (Math.round(a0 + (a1 - a0) * t) << 24) | (Math.round(r0 + (r1 - r0) * t) << 16)
			| (Math.round(g0 + (g1 - g0) * t) << 8) | Math.round(b0 + (b1 - b0) * t);
	}

	// ---------------------------------------------------------------- slash commands

	public String command(String args) {
		// Parses the /bet stage arguments: a verb of on, off, preset, reset, demo or help, or a
		// part name optionally followed by a setting and value. Each change is saved straight
		// away, and every path returns a chat message with § colour codes.
		sync();
		String[] t = (args == null ? "" : args.strip()).split("\\s+");
		String verb = t.length == 0 ? "" : t[0].toLowerCase(java.util.Locale.ROOT);
		switch (verb) {
			case "", "help" -> {
				return "§6Auction screen §8· §f/bet stage §7opens the editor\n"
					+ " §f/bet stage on|off §8· §f/bet stage preset <side|mirror|stacked|spotlight> §8· §f/bet stage demo\n"
					+ " §f/bet stage <part> <setting> <value> §8· §f/bet stage <part> §7lists its settings · §f/bet stage reset [part]\n"
					+ " §7parts: §f" + String.join(" ", PARTS)
					+ "\n §7set the item first: §f/bet worth 9m §8· §f/bet cost paid|free|reauction §8· §f/bet itemname Golem Spawner";
			}
			case "on", "off" -> { set("stage.on", verb.equals("on") ? 1 : 0); save();
				return "§6Auction screen §8· " + (verb.equals("on") ? "§aON" : "§cOFF"); }
			case "preset" -> {
				if (t.length < 2) return "§cPresets: §f" + String.join(", ", PRESETS);
				String p = t[1].toLowerCase(java.util.Locale.ROOT);
				// The preset name must be one of PRESETS, compared in lowercase.
				if (!java.util.Arrays.asList(PRESETS).contains(p))
					return "§cPresets: §f" + String.join(", ", PRESETS);
				preset(p); save();
				return "§6Auction screen §8· §7layout §f" + PRESET_NAMES[java.util.Arrays.asList(PRESETS).indexOf(p)];
			}
			case "reset" -> {
				String part = t.length > 1 ? t[1].toLowerCase(java.util.Locale.ROOT) : null;
				if (part != null && !java.util.Arrays.asList(PARTS).contains(part))
					return "§cNo part §f" + part;
				reset(part); save();
				return "§6Auction screen §8· §7" + (part == null ? "everything" : partName(part)) + " back to default";
			}
			// The demo plays one loop from now; demoOnHud stays true until demoUntil passes.
			case "demo" -> { restartDemo(); demoUntil = System.currentTimeMillis() + D_LOOP;
				return "§6Auction screen §8· §7playing the demo once (34s)"; }
			default -> {
				if (!java.util.Arrays.asList(PARTS).contains(verb))
					return "§cNo part §f" + verb + " §8· §7parts: §f" + String.join(" ", PARTS);
				// A part given alone lists each of its settings as name=value in registration
				// order.
				if (t.length < 2) {
					StringBuilder sb = new StringBuilder("§6" + partName(verb) + " §8·");
					for (Def d : DEFS) if (d.part.equals(verb)) sb.append(" §7").append(d.name).append("§8=§f").append(d.show());
					return sb.toString();
				}
				Def d = BY.get(verb + "." + t[1].toLowerCase(java.util.Locale.ROOT));
				if (d == null) return "§cNo setting §f" + t[1] + " §con §f" + verb + " §8· §f/bet stage " + verb + " §7lists them";
				// Everything after the setting name is rejoined with single spaces, so text values
				// may contain spaces.
				String v = t.length > 2 ? String.join(" ", java.util.Arrays.copyOfRange(t, 2, t.length)) : "";
				String err = apply(d, v);
				if (err != null) return err;
				save();
				return "§6" + partName(d.part) + " · " + d.label + " §8· §f" + d.show();
			}
		}
	}

	public static String partName(String p) {
		for (int k = 0; k < PARTS.length; k++) if (PARTS[k].equals(p)) return PART_NAMES[k];
		return p;
	}

	/** Applies one typed value.  Returns an error message, or null. */
	public static String apply(Def d, String v) {
		// Returns a message for bad input; otherwise it stores the value through set or setS, and
		// the caller saves.
		v = v.strip();
		switch (d.type) {
			// Any value other than off, 0 or false (case-insensitive) turns the setting on,
			// including an empty value.
			case BOOL -> set(d.key, !(v.equalsIgnoreCase("off") || v.equals("0") || v.equalsIgnoreCase("false")) ? 1 : 0);
			case CHOICE -> {
				int k = -1;
				// Matches a choice ignoring spaces and case, so "oneline" picks "One line".
				// Failing that, a number is taken as an index.
				for (int n = 0; n < d.choices.length; n++)
					if (d.choices[n].replace(" ", "").equalsIgnoreCase(v.replace(" ", ""))) k = n;
				if (k < 0) try { k = Integer.parseInt(v); } catch (NumberFormatException ignored) {}
				if (k < 0 || k >= d.choices.length)
					return "§cPick one: §f" + String.join(", ", d.choices);
				set(d.key, k);
			}
			case COLOR -> {
				// reset removes the pin, so a linked colour follows the theme again and any other
				// colour returns to its default.
				if (v.equalsIgnoreCase("reset")) { IV.remove(d.key); return null; }
				Integer c = BetTheme.parseHex(v);
				if (c == null) return "§cThat isn't a colour §8· §7try §f#FFD24A §7or §f#80FFD24A §7(see-through)";
				set(d.key, c);
			}
			case TEXT -> setS(d.key, v.equalsIgnoreCase("none") ? "" : v);
			case INT -> {
				// Only settings whose unit is auto accept the word auto, which is stored as -1.
				if (v.equalsIgnoreCase("auto") && d.unit.equals("auto")) { set(d.key, -1); return null; }
				// Everything but digits, '.' and '-' is removed, so "45%" or "12px" read as
				// numbers. A pos value is then multiplied by 10, so 45.5 is stored as 455.
				String n = v.replaceAll("[^0-9.\\-]", "");
				if (n.isEmpty()) return "§c" + d.label + " needs a number §8(" + d.min + "–" + d.max + ")";
				try {
					double x = Double.parseDouble(n);
					// positions are stored ×10 so they can hold one decimal
					set(d.key, (int) Math.round(d.unit.equals("pos") ? x * 10 : x));
				} catch (NumberFormatException e2) { return "§c" + d.label + " needs a number"; }
			}
		}
		return null;
	}

	/**
	 * Splitting with limit -1 keeps a trailing empty token, so "title " gives two tokens and lists
	 * title's settings. Candidates are then filtered to those that start with the whole typed
	 * text, ignoring case.
	 */
	public static java.util.List<String> suggest(String rem) {
		java.util.List<String> out = new java.util.ArrayList<>();
		String[] t = rem.split(" ", -1);
		if (t.length <= 1) {
			for (String w : new String[] {"on", "off", "preset", "reset", "demo"}) out.add(w);
			for (String p : PARTS) out.add(p);
		} else if (t[0].equalsIgnoreCase("preset") && t.length == 2) {
			for (String p : PRESETS) out.add("preset " + p);
		} else if (t[0].equalsIgnoreCase("reset") && t.length == 2) {
			for (String p : PARTS) out.add("reset " + p);
		} else if (t.length == 2) {
			for (Def d : DEFS) if (d.part.equalsIgnoreCase(t[0])) out.add(t[0] + " " + d.name);
		} else if (t.length == 3) {
			Def d = BY.get(t[0].toLowerCase(java.util.Locale.ROOT) + "." + t[1].toLowerCase(java.util.Locale.ROOT));
			if (d != null) {
				String pre = t[0] + " " + t[1] + " ";
				switch (d.type) {
					case BOOL -> { out.add(pre + "on"); out.add(pre + "off"); }
					case CHOICE -> { for (String c : d.choices) out.add(pre + c.replace(" ", "")); }
					// A colour suggests its current value as hex, which apply reads back.
					case COLOR -> out.add(pre + BetTheme.hex(i(d.key)));
					default -> out.add(pre + (d.type == T.TEXT ? s(d.key) : String.valueOf(i(d.key))));
				}
			}
		}
		java.util.List<String> keep = new java.util.ArrayList<>();
		String low = rem.toLowerCase(java.util.Locale.ROOT);
		for (String o : out) if (o.toLowerCase(java.util.Locale.ROOT).startsWith(low)) keep.add(o);
		return keep;
	}

	// ---------------------------------------------------------------- escape

	private static long escEnded = -1;   // the round we already escaped

	/** True while the demo started by {@code /bet stage demo} is playing. */
	public boolean demoOnHud() { return System.currentTimeMillis() < demoUntil; }

	private long demoUntil = 0;

	/** Set when Esc dismissed the preview; cleared once an auction runs. */
	private static boolean escPreview = false;

	/** Esc dismisses the ended or preview screen.  Returns true when it
	 *  consumed the key. */
	public static boolean escape() {
		// Consumes Esc only while the stage is clearly shown (above 0.05), wanted, and not playing
		// the demo. In ENDED it records that round's end time so live() reports OFF for it; in
		// PREVIEW it sets escPreview until an auction runs. Live and last-call screens let the key
		// through.
		AuctionStage st = INSTANCE;
		if (st == null || st.shown <= 0.05f || !st.liveWanted || st.demoOnHud()) return false;
		Snap s = st.live();
		if (s.phase == ENDED) { escEnded = net.fc.ec3.betting.Betting.auctionEndedAt(); return true; }
		if (s.phase == PREVIEW) { escPreview = true; return true; }
		return false;
	}

	/** Who it sold to while the ended screen shows, or null. */
	public static String soldTo() {
		// Returns null while the ended screen is not up, when the sale was cancelled, or while
		// RemoteBet.viewing() is true.
		AuctionStage st = INSTANCE;
		if (st == null || st.config == null || !st.config.bettingEnabled
			|| net.fc.ec3.betting.RemoteBet.viewing()) return null;
		Snap s = st.live();
		return (s.phase == ENDED && !s.cancelled) ? s.leader : null;
	}

	/**
	 * Whether the bet card should step out of the way: the stage is on,
	 * set to hide the card, and currently wanted on screen.
	 */
	public static boolean coversCard() {
		// The liveWanted read here comes from the last HUD frame; sync makes sure the two flags
		// match the saved config.
		AuctionStage st = INSTANCE;
		if (st == null || st.config == null || !st.config.bettingEnabled
			|| RemoteBet.hideHere(RemoteBet.Part.STAGE)) return false;
		st.sync();
		return b("stage.on") && b("stage.hidecard") && st.liveWanted;
	}

	/** How much of the line above the hotbar stays while the stage is up. */
	public static float noticeMul() {
		// Fades the hotbar line inversely with the stage: at shown 0.7 it keeps 30%.
		AuctionStage st = INSTANCE;
		return (st != null && b("stage.hidenotes")) ? (1f - st.shown) : 1f;
	}
}
