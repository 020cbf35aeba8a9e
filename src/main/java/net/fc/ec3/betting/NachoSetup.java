/*
 * Writes a fixed preset of config values and keeps a one-level undo for it. apply reads the
 * current value of every preset key by reflection on Config's public fields and writes them as
 * key=value lines to a backup file in the betting directory. Only after that write succeeds does
 * it set and save the preset. undo replays the backup lines through Config.set, saves, then
 * deletes the file, and canUndo only checks that the file exists, so the file is the only state
 * carried between calls.
 */
package net.fc.ec3.betting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fc.ec3.Config;

/** A preset look in one command: {@code /bet nachosetup} writes the
 *  card, the overlays, the auction screen, the HUD, the bet breaks,
 *  the colours and a few settings into the config, and
 *  {@code /bet nachosetup undo} gives your own values back.
 *
 *  The undo isn't a blind default-reset: before writing, every
 *  setting the preset touches is copied to before-nacho-setup.txt, and
 *  undo reads that copy back, so each setting returns to what it was
 *  before. One level only; the file is plain key=value text. */
public final class NachoSetup {

    private NachoSetup() {}

    /** config field name -> value to set */
    private static final Map<String, String> SETUP = new LinkedHashMap<>();
    private static void put(String k, String v) { SETUP.put(k, v); }
    static {
        put("bettingMinBet", "10000000");
        put("bettingMaxBet", "1000000000");
        put("bettingMultiplier", "2.0");
        put("bettingGameFees", "Paper:1:ts,BlackJack:2:ts,1 Ely Arrow:323000000:x");
        put("bettingTagStep", "1000000");
        put("bettingHudRows", "3");
        put("bettingShowPayouts", "true");
        put("betHudAnchor", "TOP_RIGHT");
        put("betHudX", "5");
        put("betHudY", "0");
        put("betHudScale", "110");
        put("betHudHidden", "session");
        put("betHudPartSizes", "title=108,terms=120,donrule=80");
        put("betHudBoundL", "0.7605820105820106");
        put("betHudBoundT", "0.0347");
        put("betHudBoundR", "0.9907407407407407");
        put("betHudBoundB", "0.6208");
        put("betCardLook", "p=12;t=11;b=8;g=0;s=0");
        put("betThemeColors", "stripe=91FFB84A,bg=BC000000,gcbg=C8000000,gcstripe=91FFB84A");
        put("betThemeSizes", "name=105");
        put("betGameColors", "elytra arrow=FF4062FF,4 elytra arrows=FFB5E86B,5 elytra arrow=FF4062FF,arrow game=FFF52EFF,paper game=FFFF1CF3,1 elytra arrow=FFC792EA,2 elytra arrows=FF5FD4C4,3 elytra arrows=FFFF9E64,black jack=FFB5E86B,paper=FFD41FC6,blackjack=FF4DEA00,1 ely arrow=FFEA0F19");
        put("hudOutline", "false");
        put("nachoFontHud", "false");
        put("nachoFontMenu", "false");
        put("menuScale", "85");
        put("betGamesCard", "on=0;an=2;x=0;y=0;sc=114;bl=0;bt=634;br=253;bb=1000;ti=PRICES;st=1;ta=0;dv=1;bo=0;sp=0;ly=1;co=1;mx=0;pd=12;rg=2;cg=16;ts=175;bx=1;dr=0;au=0;bt2=0;mb=1;we=BET {amt};wt=+{amt} ON BET;wx={amt} AFTER BET");
        put("betOverlayTop", "on=1;a=BOTTOM_RIGHT;x=15;y=54;s=100;v=2;sh=1;bm=21;tr=-1;gp=3;al=2;ns=200;ic=3;t=TOP WINNERS;r=3;t2=TOP WINNERS;sc=1;hd=1;bg=0;l1=TOTAL GIVEN AWAY;l2=GIVEN AWAY THIS STREAM;ln=3;c1=ffffd24a;c2=ff00f134;c3=ffffb84a;c4=ffffffff;c5=ffe8413a;op=100;ls=100;c6=b0ffffff;tg=4;sg=14;cg=5;hs=10;rs=100;nm=1;dl=1;fu=0;ly=0;pp=1;fl=1;ro=900;po=30;hr=1;hb=0;ps=0;hsd=0;hv=0;dg=1;cs=50;cgp=4;nt=;cps=0;cms=2600;bv=6");
        put("betOverlayGiven", "on=1;a=BOTTOM_RIGHT;x=15;y=15;s=100;v=2;sh=1;bm=10;tr=-1;gp=3;al=2;ns=200;ic=0;t=TOP WINS THIS STREAM;r=3;t2=TOP WINS ALL TIME;sc=2;hd=1;bg=0;l1=TOTAL GIVEN AWAY;l2=THIS STREAMS STUFF;ln=1;c1=ffffd24a;c2=ffffffff;c3=ffffffff;c4=ffffd24a;c5=ffe8413a;op=100;ls=100;c6=b0ffffff;tg=5;sg=10;cg=5;hs=10;rs=100;nm=1;dl=1;fu=0;ly=0;pp=1;fl=1;ro=900;po=30;hr=1;hb=0;ps=0;hsd=0;hv=0;dg=1;cs=50;cgp=4;nt=;cps=0;cms=2600;bv=6");
        put("betOverlayBal", "on=1;a=BOTTOM_RIGHT;x=16;y=112;s=160;v=2;sh=1;bm=15;tr=-1;gp=3;al=2;ns=100;ic=3;t=TOP WINS THIS STREAM;r=3;t2=TOP WINS ALL TIME;sc=2;hd=1;bg=0;l1=TOTAL GIVEN AWAY;l2=GIVEN AWAY THIS STREAM;ln=3;c1=ffffffff;c2=ff00ff3a;c3=baffffff;c4=a5ffffff;c5=ff00d940;op=100;ls=110;c6=b0ffffff;tg=2;sg=10;cg=5;hs=15;rs=100;nm=1;dl=1;fu=0;ly=0;pp=1;fl=0;ro=450;po=120;hr=1;hb=1;ps=0;hsd=0;hv=0;dg=2;cs=50;cgp=4;nt=;cps=3;cms=2600;bv=6");
        put("betNoticeOn", "true");
        put("betNoticeX", "0");
        put("betNoticeY", "52");
        put("betNoticeScale", "100");
        put("betNoticeSecs", "3");
        put("betCoinOn", "true");
        put("betCoinMs", "520");
        put("noticeSeconds", "6");
        put("betAuctionStage", "v=1;sound.music=1;sound.musicvol=0;title.x=62;title.y=930;timer.y=171;timer.barh=3;item.y=602;name.y=424;worth.x=300;worth.y=809;worth.al=1;worth.va=2;worth.talign=1;leader.x=692;leader.y=520;leader.va=2;leader.talign=1;list.x=692;list.y=549;list.talign=1;profit.x=300;profit.y=838;profit.al=1;profit.size=65;profit.talign=1;hint.x=692;hint.y=361;hint.talign=1");
        put("bettingAuctionSeconds", "39");
        put("bettingAuctionMinBid", "1");
        put("bettingAuctionIncrement", "1");
        put("betAuction", "r=0;s=0;o=0");
        put("bettingStreamDelaySeconds", "0");
        put("bettingAutoRefund", "false");
        put("bettingWinAutoPay", "false");
        put("bettingNoDoubling", "false");
        put("bettingDoubleRefund", "true");
        put("bettingCloseDoubleRefund", "true");
        put("bettingDoubleFrom", "1.95");
        put("bettingDoubleTo", "2.1");
        put("bettingCloseFrom", "1.75");
        put("bettingCloseTo", "2.3");
        put("bettingDoubleWindowMin", "5.0");
        put("betPace", "on=1;gap=350;re=1;tr=3;hd=1;ln=0");
        put("betGroup", "v=2;m=1;f=2;w=0;e=1;t=1;h=1;n=2;b=0;c=0;gc=1;sp=1");
        put("betMarkerOn", "true");
        put("betMarkerText", "==== BREAK {time} ====");
        put("betMarkerColor", "F6DA68");
        put("betMarkerFade", "F6AF29");
        put("betMarkerBold", "true");
    }

    /** backup file name: key=value per line */
    private static final String BACKUP = "before-nacho-setup.txt";

    public static boolean canUndo() {
        Path p = backupFile();
        return p != null && Files.exists(p);
    }

    /** writes the preset and returns the chat line to show */
    public static String apply(Config c) {
        if (c == null) return "§cNo config loaded.";
        // The header line starts with '#', which undo skips when reading the file back.
        StringBuilder old = new StringBuilder(
                "# Your Casino Helper settings before Rico's setup. /bet nachosetup undo puts them back.\n");
        for (String k : SETUP.keySet()) {
            String v = read(c, k);
            // A null from read means the key is missing from the backup, so undo cannot restore
            // that setting even though apply overwrites it.
            if (v != null) old.append(k).append('=').append(v).append('\n');
        }
        Path p = backupFile();
        // Returning here leaves the config untouched, because the backup must exist before
        // anything is changed.
        if (p == null) return "§cCouldn't save a backup of your setup, so nothing changed (no betting directory).";
        try {
            // the backup is written first: no backup, no changes
            Files.createDirectories(p.getParent());
            // writeString replaces any earlier backup, so applying twice makes the backup hold the
            // preset's own values and undo then restores those.
            Files.writeString(p, old.toString());
        } catch (Exception e) {
            return "§cCouldn't save a backup of your setup, so nothing changed (" + e.getMessage() + ").";
        }
        // All keys are set in SETUP order and then saved once; nothing is persisted if setting
        // throws first.
        for (Map.Entry<String, String> e : SETUP.entrySet()) c.set(e.getKey(), e.getValue());
        c.save();
        return "§6Rico's setup §8· §7card, overlays, auction screen, colours and settings copied §8· §f/bet nachosetup undo§7 to go back";
    }

    /** restores the backup, then deletes it */
    public static String undo(Config c) {
        if (c == null) return "§cNo config loaded.";
        Path p = backupFile();
        if (p == null || !Files.exists(p))
            return "§7Nothing to undo §8· §7Rico's setup hasn't been applied here.";
        try {
            // Only the backup lines are applied, so settings the preset never touched keep their
            // current values.
            for (String line : Files.readAllLines(p)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // The split is at the first '=', so values that contain '=' survive. For example,
                // "betHudPartSizes=title=108,terms=120,donrule=80" gives the key "betHudPartSizes"
                // and the value "title=108,terms=120,donrule=80". eq > 0 skips lines with no '='
                // or with an empty key.
                int eq = line.indexOf('=');
                if (eq > 0) c.set(line.substring(0, eq), line.substring(eq + 1));
            }
            c.save();
            // The file is deleted only after save succeeds; if reading or saving throws, the
            // backup stays and undo can run again.
            Files.deleteIfExists(p);
            return "§6Your setup is back §8· §7everything Rico's setup changed was put back";
        } catch (Exception e) {
            return "§cUndo failed: " + e.getMessage();
        }
    }

    /** current value of a config field as text, or null if it can't be read */
    private static String read(Config c, String key) {
        try {
            // getField finds only public fields. An enum is written by name(), so "TOP_RIGHT"
            // reads back as the same text, and a null field becomes the text "null".
            Object v = Config.class.getField(key).get(c);
            return v instanceof Enum<?> en ? en.name() : String.valueOf(v);
        } catch (Exception e) { return null; }
    }

    /** null when there is no betting directory: callers treat that as "no backup" */
    private static Path backupFile() {
        // Without a betting directory there is no backup path, and both apply and undo refuse to
        // act.
        Path dir = Betting.dir();
        return dir == null ? null : dir.resolve(BACKUP);
    }
}
