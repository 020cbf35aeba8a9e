/*
 * Runs a host account and a viewer account against each other over loopback. This JVM plays the
 * host, and a child launcher plays the viewer, driven by lines written to its stdin and read back
 * through a queue that a reader thread fills. awaitViewer and awaitHost tick both clients 100 ms
 * at a time, for up to 20 s, until a condition holds. pair() runs the two-code handshake. Most
 * tests pair, check what crosses the link, then end the link.
 */
package net.fc.ec3.betting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fc.ec3.EC3Client;
import net.fc.ec3.Game;

/**
 * The remote link. This JVM is the host account; the viewer account is a second launcher started
 * as a child process, on loopback, typed to through its stdin.
 */
class RemoteBetTest {
    /**
     * One viewer process serves the whole class; start() launches it and stop() ends it.
     */
    static Process viewer;
    static Writer toViewer;
    /**
     * Lines the viewer printed, added by the reader thread and taken by awaitViewer, which drops
     * the ones that don't match.
     */
    static final BlockingQueue<String> FROM_VIEWER = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws IOException {
        // Loopback is set here and passed to the viewer with -D, so both accounts use it.
        System.setProperty("entityculling3.loopback", "true");
        Game.start();
        Game.type("/bet on", "/bet winkey pay");
        // The viewer gets a fresh temp folder, apart from the host's Game.dir.
        Path dir = Files.createTempDirectory("ec3-viewer");
        viewer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dentityculling3.loopback=true",
                "net.fabricmc.loader.launch.Launcher", "Viewer", dir.toString(), "play.donutsmp.net")
                .redirectErrorStream(true).start();
        toViewer = new java.io.OutputStreamWriter(viewer.getOutputStream(), StandardCharsets.UTF_8);
        // Reads the viewer's merged stdout and stderr line by line until the stream closes.
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(viewer.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) FROM_VIEWER.add(l);
            } catch (IOException ignored) {}
        });
        // A daemon thread, so the reader never keeps the test JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @AfterAll
    static void stop() throws Exception {
        Game.type("/bet remote off");
        // The viewer may already be gone with its stdin closed; then quit can't be written.
        try { view("quit"); } catch (IOException ignored) {}
        // The viewer gets five seconds to exit on its own, and is then killed.
        if (!viewer.waitFor(5, TimeUnit.SECONDS)) viewer.destroyForcibly();
    }

    static void view(String... lines) throws IOException {
        for (String l : lines) toViewer.write(l + "\n");
        // Flushed at once, or the viewer wouldn't see the lines while awaitViewer waits for its
        // answer.
        toViewer.flush();
    }

    /** Ticks both accounts until the viewer prints a line matching {@code regex}; its first group, or the line. */
    static String awaitViewer(String regex) throws IOException {
        Pattern p = Pattern.compile(regex);
        StringBuilder seen = new StringBuilder();
        // Each pass ticks the viewer, then the host, by 100 ms and drains what the viewer printed;
        // lines that don't match are kept only for the failure message.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            view("wait 100");
            Game.type("wait 100");
            for (String l; (l = FROM_VIEWER.poll()) != null; ) {
                seen.append(l).append('\n');
                Matcher m = p.matcher(l);
                // A regex with a group gives back that group, e.g. the six digits of the allow
                // code.
                if (m.find()) return m.groupCount() > 0 ? m.group(1) : l;
            }
        }
        // fail throws an AssertionFailedError, so nothing is ever returned from here.
        return fail("the viewer never printed /" + regex + "/; it printed:\n" + seen);
    }

    /** Ticks both accounts until {@code cond} holds on the host. */
    static void awaitHost(BooleanSupplier cond, String what) throws IOException {
        // The condition is checked before ticking, so one that already holds returns at once.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            if (cond.getAsBoolean()) return;
            view("wait 100");
            Game.type("wait 100");
        }
        fail("host: " + what);
    }

    /**
     * Pairs the viewer with this account: the host's code typed there, the viewer's code typed here. By port,
     * the viewer joins at the port the host's status shows instead of finding the host.
     */
    static void pair(boolean byPort) throws IOException {
        // The host gets its code first; its status message shows the matching join command.
        Game.type("/bet remote host");
        String code = RemoteBet.hostCode();
        assertNotNull(code, Game.lastChat());
        assertTrue(Game.lastChat().contains("/bet remote join " + code), Game.lastChat());
        String at = "";
        if (byPort) {
            Game.type("/bet remote");
            // By port, the port number is read from the host's status line and appended to
            // 127.0.0.1.
            Matcher m = Pattern.compile("port (\\d+)").matcher(Game.lastChat());
            assertTrue(m.find(), Game.lastChat());
            at = " 127.0.0.1:" + m.group(1);
        }
        view("/bet remote chat on", "/bet remote join " + code + at);
        // The viewer answers with its own six-digit allow code, which the host must type back
        // before the link forms.
        String mine = awaitViewer("/bet remote allow (\\d{6})");
        assertTrue(RemoteBet.waitingForAllow());
        Game.type("/bet remote allow " + mine);
        awaitHost(RemoteBet::linked, "linked after the allow code");
        awaitViewer("running Host's bets");
    }


    @Test
    void viewerMirrorsTheBooksAndItsActionsRunOnTheHost() throws Exception {
        // Steve's bet exists before pairing, so the viewer sees it through the mirrored books.
        Game.type("chat Steve paid you $200");
        pair(false);
        // While remoted, the host's card is hidden; show card unhides it, and the change is saved
        // to remote.txt.
        assertTrue(RemoteBet.hideHere(RemoteBet.Part.CARD), "the host's card hides while remoted");
        Game.type("/bet remote show card");
        assertFalse(RemoteBet.hideHere(RemoteBet.Part.CARD));
        // The file must start with hidden= and, by the lookahead, have no card anywhere after it.
        assertTrue(Files.readString(Game.dir.resolve("entityculling3/betting/remote.txt")).matches("(?s)hidden=(?!.*card).*"));

        view("tab /bet St");
        // The viewer's TAB after /bet offers Steve, a name taken from the host's books.
        awaitViewer("\\[tab\\] Steve");                          // the host's bet, mirrored

        view("/bet win");
        // The viewer's win is judged on the host, and the /pay goes out from the host's account.
        awaitHost(() -> Bets.of("Steve").status == Betting.Status.WIN, "the viewer's win ran here");
        awaitHost(() -> Game.sent().contains("/pay Steve 400"), "the payout went from this account");

        view("/bet mult 3");
        awaitHost(() -> EC3Client.CONFIG.bettingMultiplier == 3.0, "the viewer's rule change applied here");
        // The rule change is live in the config, but settings.txt still says 2.0; remote undo then
        // puts the 2.0 back in the config.
        assertTrue(Files.readString(Game.dir.resolve("entityculling3/settings.txt")).contains("bettingMultiplier=2.0"),
                "a rule from the viewer is for this session only");
        Game.type("/bet remote undo");
        assertEquals(2.0, EC3Client.CONFIG.bettingMultiplier);

        view("/bet remote off");
        awaitHost(() -> !RemoteBet.linked(), "the link ends when the viewer leaves");
        // After the viewer leaves, the host still hosts but shows no code.
        Game.type("wait 200", "/bet remote");
        assertTrue(Game.lastChat().contains("hosting, no code"), Game.lastChat());
        Game.type("/bet remote off");
    }

    @Test
    void hiddenArrowKeysJudgeNothingOnTheHost() throws Exception {
        Game.type("chat Alex paid you $300");
        pair(false);
        Game.type("press win");
        // While remoted, the host's arrow keys do nothing until show keys.
        assertEquals(Betting.Status.PENDING, Bets.of("Alex").status, "the arrow keys are hidden here while remoted");
        Game.type("/bet remote show keys", "press win");
        assertEquals(Betting.Status.WIN, Bets.of("Alex").status);
        Game.type("/bet remote hide keys");
        unpair();
    }

    @Test
    void aDeclinedRuleChangeGoesBackOnTheViewer() throws Exception {
        pair(false);
        view("/bet mult 6");
        // A 6× multiplier from the viewer is held by RemoteGuard for the host's OK; escape
        // declines it.
        awaitHost(RemoteGuard::holding, "a 6x payout waits for the host's OK");
        Game.type("wait 750", "key escape");
        awaitViewer("Declined on the host");
        view("/bet settings");
        // The viewer's settings read Payout x2.0 again.
        assertEquals("2.0", awaitViewer("Payout x(\\S+)"), "the viewer shows the host's multiplier again");
        unpair();
    }

    /** The viewer leaves first, as a user ends a session, then the host stops hosting. */
    static void unpair() throws IOException {
        view("/bet remote off");
        awaitHost(() -> !RemoteBet.linked(), "the link ends when the viewer leaves");
        Game.type("/bet remote off");
    }

    @Test
    void hostEndingTheLinkTellsTheViewer() throws Exception {
        // Paired by port rather than by finding the host.
        pair(true);
        Game.type("/bet remote off");
        assertFalse(RemoteBet.active());
        Game.type("wait 500");
        view("wait 100", "/bet remote");
        String status = awaitViewer("\\[chat\\] (Remote · .*)");
        assertFalse(status.contains("reconnecting"), "the viewer was told the host ended it: " + status);
        view("/bet remote off");
    }

    @Test
    void pairingInputsAreChecked() {
        // Each bad input gets its own message: a five-digit code, an address without a port, an
        // allow with nobody waiting, undo with no changes, an unknown part to hide, and joining
        // while hosting.
        Game.type("/bet remote off", "/bet remote join 12345");
        assertTrue(Game.lastChat().contains("The code is 6 numbers"), Game.lastChat());
        Game.type("/bet remote join 123456 127.0.0.1");
        assertTrue(Game.lastChat().contains("needs the port"), Game.lastChat());
        Game.type("/bet remote allow 123456");
        assertTrue(Game.lastChat().contains("Nobody is waiting"), Game.lastChat());
        Game.type("/bet remote undo");
        assertTrue(Game.lastChat().contains("No rule changes"), Game.lastChat());
        Game.type("/bet remote hide bogus");
        assertTrue(Game.lastChat().contains("Hide what?"), Game.lastChat());
        Game.type("/bet remote host", "/bet remote join 123456");
        assertTrue(Game.lastChat().contains("This account is hosting"), Game.lastChat());
        Game.type("/bet remote off");
        assertFalse(RemoteBet.active());
    }
}
