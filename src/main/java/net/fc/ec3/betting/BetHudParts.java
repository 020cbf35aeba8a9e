package net.fc.ec3.betting;

import java.util.List;

import net.fc.ec3.Config;

/**
 * The parts of the bet card that can be switched off or resized, and the commands for that and
 * for the card's boundary on screen.
 */
public final class BetHudParts {
    private BetHudParts() {}

    /** key, label and one-line description of a card part. */
    public record Part(String key, String label, String desc) {}

    /**
     * The order here is the order of the listing. Keys are matched ignoring case.
     */
    public static final List<Part> ALL = List.of(
        new Part("title", "Title", "The card's name at the top"),
        new Part("session", "Mode line", "GAMBLE · SESSION 5 / AUCTION · LIVE"),
        new Part("terms", "Terms", "Min–max bet and the payout"),
        new Part("nodouble", "No doubling", "The NO DOUBLING line"),
        new Part("games", "Games", "The games menu"),
        new Part("donrule", "Donation rule", "UNDER X = A DONATION"),
        new Part("labels", "Section labels", "NOW UP, NEXT UP, TOP BID, RECENT"),
        new Part("lineup", "Next up", "The bets waiting after the one up"),
        new Part("waiting", "More waiting", "The count of bets past the lineup"),
        new Part("feed", "Auction feed", "Recent bids, tips and refunds"),
        new Part("auction", "Auction details", "MIN BID, INCREMENT, NEXT ≥, LAST CALL"),
        new Part("profit", "Profit", "The PROFIT line"),
        new Part("payouts", "Paid out + net", "PAID OUT and NET under profit"));

    public static Part find(String key) {
        if (key == null) return null;
        for (Part p : ALL) if (p.key().equalsIgnoreCase(key.trim())) return p;
        return null;
    }

    public static List<String> keys() {
        return ALL.stream().map(Part::key).toList();
    }

    /** Bare call = the part list with their flags and sizes; "&lt;part&gt;" toggles one;
     *  "&lt;part&gt; on|off|hide" sets one; "&lt;part&gt; size N" or "&lt;part&gt; N%" sets its size,
     *  "&lt;part&gt; size" resets it to 100%; "all [off]" switches every part; "reset" turns every
     *  part on at 100%. Returns the text to show. */
    public static String command(Config c, String args) {
        // An empty or null argument ends up as no action and only shows the list.
        String[] a = args == null ? new String[0] : args.strip().toLowerCase(java.util.Locale.ROOT).split("\\s+");
        if (a.length >= 1 && !a[0].isEmpty()) {
            if (a[0].equals("all") || a[0].equals("reset")) {
                // "reset" always switches parts on. "all" switches them on unless the second word
                // is "off".
                boolean on = a[0].equals("reset") || a.length < 2 || !a[1].equals("off");
                for (Part p : ALL) {
                    c.setBetPart(p.key(), on);
                    if (a[0].equals("reset")) c.setBetPartSize(p.key(), 100);
                }
            } else {
                Part p = find(a[0]);
                if (p == null) return "§cNo card part §f" + a[0] + " §8· §7parts: §f" + String.join(", ", keys());
                // "<part> size 130" / "<part> 130%" sets the size, "<part> size" resets it — the flags stay
                String num = a.length >= 3 && a[1].equals("size") ? a[2]
                    : a.length == 2 && a[1].matches("[0-9]+%?") ? a[1] : null;
                if (num != null) {
                    // A non-numeric or too-large number lands here and shows the usage line.
                    try { c.setBetPartSize(p.key(), Integer.parseInt(num.replace("%", ""))); }
                    catch (NumberFormatException e) { return "§c/bet modules " + p.key() + " size <50-300>"; }
                } else if (a.length >= 2 && a[1].equals("size")) c.setBetPartSize(p.key(), 100);
                else {
                    // A bare part name toggles it. Any second word other than "off" or "hide"
                    // switches it on.
                    boolean on = a.length < 2 ? !c.betPartOn(p.key())
                        : !(a[1].equals("off") || a[1].equals("hide"));
                    c.setBetPart(p.key(), on);
                }
            }
            // Settings are saved only when an argument was given. A bare call only shows the list.
            c.save();
        }
        StringBuilder sb = new StringBuilder("§6Card parts §8· §7/bet modules <part> on|off|size <50-300>");
        for (Part p : ALL) {
            // Size 100 is the default and is left out of the listing.
            int sz = c.betPartSize(p.key());
            sb.append("\n ").append(c.betPartOn(p.key()) ? "§a● " : "§8○ ").append("§f").append(p.key())
                .append(sz != 100 ? " §6" + sz + "%" : "")
                .append(" §8· §7").append(p.desc());
        }
        return sb.toString();
    }

    /** The card's boundary as fractions of the screen. "left top right bottom" in percent sets
     *  it; "reset", "off" or "full" restore the full screen; an empty call only shows it. */
    public static String boundsCommand(Config c, String args) {
        String s = args == null ? "" : args.strip().toLowerCase(java.util.Locale.ROOT);
        if (s.equals("reset") || s.equals("off") || s.equals("full")) {
            c.betHudBoundL = 0; c.betHudBoundT = 0; c.betHudBoundR = 1; c.betHudBoundB = 1; c.save();
        } else if (!s.isEmpty()) {
            String[] p = s.split("[\\s,]+");
            try {
                // A wrong word count reuses the usage message through the same catch.
                if (p.length != 4) throw new NumberFormatException();
                double l = pct(p[0]), t = pct(p[1]), r = pct(p[2]), b = pct(p[3]);
                // This also rejects right ≤ left or bottom ≤ top. For example, "0 0 35 70" passes
                // as 0, 0, 0.35, 0.7.
                if (r - l < .05 || b - t < .05)
                    return "§cThe boundary has to be at least 5% wide and tall.";
                c.betHudBoundL = l; c.betHudBoundT = t; c.betHudBoundR = r; c.betHudBoundB = b; c.save();
            } catch (NumberFormatException e) {
                return "§c/bet bounds <left> <top> <right> <bottom> §8(% of the screen, e.g. §f0 0 35 70§8) "
                    + "· §f/bet bounds reset §8· §f/bet move§8 to drag it";
            }
        }
        return "§6Boundary §8· §7the card never grows past §f" + Math.round(c.betHudBoundL * 100) + "% "
            + Math.round(c.betHudBoundT * 100) + "% → " + Math.round(c.betHudBoundR * 100) + "% "
            + Math.round(c.betHudBoundB * 100) + "% §8· §7it shrinks to fit inside "
            + "§8· §f/bet move§7 to drag it";
    }

    private static double pct(String v) {
        // Percents are clamped to 0–100 and stored as fractions, so "150" becomes 1.0 and "-5"
        // becomes 0.
        return Math.max(0, Math.min(100, Double.parseDouble(v.replace("%", "")))) / 100.0;
    }
}
