package net.fc.ec3.betting;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fc.ec3.Config;
import net.fc.ec3.EC3Client;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public final class RemoteBet { private RemoteBet() {}
	static final int DISCOVERY_PORT = 47231;
	private static final byte[] PROBE = "EC3RB?1".getBytes(StandardCharsets.UTF_8);
	private static final String ANSWER = "EC3RB!1|";
	private static final long CODE_MS = 5L * 60_000;
	private static final java.security.SecureRandom RNG = new java.security.SecureRandom();

	private static final String RELAY = "relay.example";
	private static final Set<java.net.Socket> RELAY_SOCKS = java.util.concurrent.ConcurrentHashMap.newKeySet();
	enum Role { OFF, HOST, VIEW }
	private static volatile Role role = Role.OFF;

	private static ServerSocket server;
	private static DatagramSocket beacon;
	private static volatile String hostCode;
	private static volatile long hostCodeUntil;
	private static int badTries;

	private static final java.util.concurrent.BlockingQueue<String> ALLOW = new java.util.concurrent.LinkedBlockingQueue<>();
	private static volatile boolean awaitingAllow;

	private static volatile Link link;
	private static volatile byte[] resume;
	private static volatile String peer = "";
	private static volatile long linkedAt;
	private static volatile InetSocketAddress hostAddr;
	private static volatile String viewCode;
	private static volatile boolean mirroring;
	private static volatile boolean leaving;
	private static volatile long offset;
	private static volatile long bestRtt = Long.MAX_VALUE;
	private static volatile long bestRttAt;
	private static long lastPing;
	private static volatile boolean applying;

	private static ItemStack heldOverride;
	private static Config cfg() { return EC3Client.CONFIG; }
	private static Minecraft mc() { return Minecraft.getInstance(); }

	public static void init(java.nio.file.Path configDir) {
		prefsFile = configDir.resolve("betting").resolve("remote.txt");
		loadPrefs();
		ClientTickEvents.END_CLIENT_TICK.register(RemoteBet::tick);
		net.fc.ec3.Notice.hook = RemoteBet::onNotice;
		net.fc.ec3.Config.saveHook = RemoteBet::onSave;
		RemoteGuard.init(configDir);
	}

	public static boolean mirrored() { return mirroring; }

	public enum Part {
		CARD("Bet card", "the lineup card"),
		STAGE("Auction screen", "the full-screen auction"),
		SOUNDS("Auction sounds", "countdown, bids, music"),
		LINES("Lines above the hotbar", "+ BET, WIN, LOSE…"),
		OVERLAYS("Stream overlays", "top wins, given away, balance"),
		KEYS("Arrow keys", "← → stop judging bets here");
		public final String label, desc; Part(String l, String d) { label = l; desc = d; }
	}
	private static final EnumSet<Part> HIDDEN = EnumSet.allOf(Part.class);
	private static boolean chatLines = false;
	private static java.nio.file.Path prefsFile;
	public static boolean hidden(Part p) { return HIDDEN.contains(p); }
	public static void setHidden(Part p, boolean on) {
		if (on) HIDDEN.add(p); else HIDDEN.remove(p);
		savePrefs();
	}
	public static void setAllHidden(boolean on) {
		if (on) HIDDEN.addAll(EnumSet.allOf(Part.class)); else HIDDEN.clear();
		savePrefs();
	}
	public static int hiddenState() { return HIDDEN.size() == Part.values().length ? 0 : HIDDEN.isEmpty() ? 1 : 2; }

	public static boolean chatLines() { return chatLines; }
	public static void setChatLines(boolean on) { chatLines = on; savePrefs(); }

	private static void savePrefs() {
		StringBuilder sb = new StringBuilder("hidden=");
		for (Part p : HIDDEN) sb.append(p.name().toLowerCase(java.util.Locale.ROOT)).append(',');
		sb.append("\nchat=").append(chatLines)
		  .append("\nlayout=").append(wantHostLook ? "host" : "mine").append('\n');
		try {
			if (prefsFile != null) {
				java.nio.file.Files.createDirectories(prefsFile.getParent());
				java.nio.file.Files.writeString(prefsFile, sb.toString());
			}
		} catch (IOException ignored) {}
	}
	private static void loadPrefs() {
		try {
			if (prefsFile == null || !java.nio.file.Files.exists(prefsFile)) return;
			for (String line : java.nio.file.Files.readAllLines(prefsFile)) {
				if (line.startsWith("hidden=")) {
					HIDDEN.clear();
					for (String n : line.substring(7).split(","))
						for (Part p : Part.values()) if (p.name().equalsIgnoreCase(n.strip())) HIDDEN.add(p);
				} else if (line.startsWith("chat=")) chatLines = line.endsWith("true");
				else if (line.startsWith("layout=")) wantHostLook = line.endsWith("host");
			}
		} catch (IOException ignored) {}
	}

	public static boolean hideHere(Part p) {
		if (role != Role.HOST || !HIDDEN.contains(p)) return false;
		Link l = link; return (l != null && l.live) || resume != null;
	}

	public static boolean hosting() { return role == Role.HOST; }
	public static boolean remoting() { return role == Role.VIEW; }
	public static boolean linked() { Link l = link; return l != null && l.live; }
	public static String hostCode() { return role == Role.HOST && hostCode != null && System.currentTimeMillis() < hostCodeUntil ? hostCode : null; }
	public static float codeLeft() { return hostCode() == null ? 0f : Math.max(0, (hostCodeUntil - System.currentTimeMillis()) / (float) CODE_MS); }
	public static long codeMsLeft() { return hostCode() == null ? 0 : Math.max(0, hostCodeUntil - System.currentTimeMillis()); }
	public static String viewCode() { return role == Role.VIEW && !linked() ? viewCode : null; }
	public static long ping() { return bestRtt == Long.MAX_VALUE ? -1 : bestRtt; }
	public static long since() { return linkedAt; }
	public static String spacedCode(String c) { return c == null ? "" : spaced(c); }
	public static boolean active() { return role != Role.OFF; }
	public static boolean waitingForAllow() { return role == Role.HOST && awaitingAllow; }
	public static boolean viewing() { return role == Role.VIEW && mirroring; }
	public static boolean applying() { return applying; }
	public static String peerName() { return peer != null && !peer.isEmpty() ? peer : "?"; }
	static ItemStack heldOverride() { return heldOverride; }
	static String sentLine() { return "§7→ sent to §f" + peerName(); }

	static boolean fwd(String action, String... args) {
		if (!viewing()) return false;
		Link l = link;
		if (l == null || !l.live) {
			net.fc.ec3.Notice.show("§c✗ Remote link down §8· §7not sent §8· §7reconnecting to §f" + peerName(), 3);
			return true;
		}
		try {
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeUTF(action); o.writeInt(args.length);
			for (String a : args) o.writeUTF(a == null ? "" : a);
			l.send('A', b.toByteArray());
		} catch (IOException ignored) {}
		return true;
	}
	static String heldForHost() {
		if (!viewing()) return "";
		return itemText(Betting.heldItem());
	}

	public static String command(String args) {
		String a = args == null ? "" : args.strip();
		String[] p = a.isEmpty() ? new String[0] : a.split("\\s+");
		String verb = p.length == 0 ? "" : p[0].toLowerCase(java.util.Locale.ROOT);
		switch (verb) {
			case "host": return startHost();
			case "join":
				if (p.length < 2) return "§cType the code from the other account §8· §f/bet remote join 123456";
				return startJoin(p[1], p.length >= 3 ? p[2] : null);
			case "allow":
				if (p.length < 2) return "§cType the code on the other account's screen §8· §f/bet remote allow 123456";
				return allow(p[1]);
			case "hide": case "show": {
				boolean on = verb.equals("hide");
				String what = p.length >= 2 ? p[1].toLowerCase(java.util.Locale.ROOT) : "all";
				if (what.equals("all") || what.equals("everything")) { setAllHidden(on); return "§6Remote §8· §7while someone runs your bets, this account " + (on ? "§fshows nothing" : "§fshows everything too"); }
				for (Part pt : Part.values()) if (pt.name().equalsIgnoreCase(what)) {
					setHidden(pt, on); return "§6Remote §8· §f" + pt.label + " §7" + (on ? "hidden here while remoted" : "still shows here while remoted");
				}
				return "§cHide what? §8· §fall card stage sounds lines overlays keys";
			}
			case "chat": {
				boolean on = p.length < 2 ? !chatLines : p[1].equalsIgnoreCase("on");
				setChatLines(on);
				return "§6Remote §8· §7pairing messages " + (on ? "§falso go in chat" : "§fonly above the hotbar §8· §7chat stays clean on stream");
			}
			case "layout": {
				String w = p.length >= 2 ? p[1].toLowerCase(java.util.Locale.ROOT) : (borrowing ? "mine" : "host");
				if (w.startsWith("k")) return keepLook();
				return useHostLook(w.startsWith("h") || w.startsWith("their") || w.equals("on"));
			}
			case "approve": case "approvals": case "guard":
				return RemoteGuard.command(a.substring(p[0].length()).strip());
			case "undo":
				if (role == Role.HOST && !HOST_SET.isEmpty()) { undoSessionRules(); return "§6Remote §8· §7your own rules are back"; }
				return "§8No rule changes from the other account to undo";
			case "off": case "stop": case "end":
				return stop(true);
			default:
				return status();
		}
	}

	public static String shortState() {
		Link l = link; boolean up = l != null && l.live;
		return switch (role) {
			case OFF -> "§7Off";
			case HOST -> up ? "§aLinked" : (awaitingAllow ? "§eType their code"
					: hostCode() != null ? "§eWaiting for them" : resume != null ? "§cDropped §8· §7waiting" : "§7Hosting");
			case VIEW -> up ? "§aLinked" : (mirroring ? "§cDropped §8· §7reconnecting" :
					viewCode != null ? "§eWaiting for them" : "§eConnecting…");
		};
	}

	public static String statusLine() { return status().replaceFirst("^§6Remote §8· ", ""); }

	public static String status() {
		Link l = link;
		return switch (role) {
			case OFF -> "§6Remote §8· §7off §8· §f/bet remote host §7on the account the money goes to, then §f/bet remote join <code> §7on this one";
			case HOST -> l != null && l.live ? "§6Remote §8· §a● §f" + peerName() + " §7is running your bets §8· §7since " + net.fc.ec3.betting.Betting.fmtStamp(linkedAt) + (hiddenState() == 0 ? " §8· §7hidden here" : hiddenState() == 2 ? " §8· §7partly hidden here" : "") + " §8· §f/bet remote off"
							: awaitingAllow ? "§6Remote §8· §e" + peerName() + " §7is waiting §8· §7type the code on their screen: §f/bet remote allow <code>"
							: hostCode != null ? "§6Remote §8· §7waiting §8· §7code §f§l" + spaced(hostCode) + " §8· §7on the other account: §f/bet remote join " + hostCode
									+ (server != null ? " §8· §7port §f" + server.getLocalPort() : "")
							: resume != null ? "§6Remote §8· §7" + peerName() + " dropped §8· §7waiting for it to come back §8· §f/bet remote off"
							: "§6Remote §8· §7hosting, no code §8· §f/bet remote host §7for a new one";
			case VIEW -> l != null && l.live ? "§6Remote §8· §a● §7running §f" + peerName() + "§7's bets §8· §7" + (bestRtt == Long.MAX_VALUE ? "" : bestRtt + " ms §8· ") + "§f/bet remote off"
							: mirroring ? "§6Remote §8· §c● §7link to §f" + peerName() + " §7dropped §8· §7reconnecting…"
							: "§6Remote §8· §7connecting…";
		};
	}

	private static String spaced(String c) { return c.length() == 6 ? c.substring(0, 3) + " " + c.substring(3) : c; }
	private static String newCode() { return String.format("%06d", RNG.nextInt(1_000_000)); }

	private static synchronized String startHost() {
		if (role == Role.VIEW) return "§cThis account is remoting §f" + peerName() + " §8· §f/bet remote off §7first";
		Link l = link;
		if (l != null && l.live) return "§6Remote §8· §f" + peerName() + " §7is already connected §8· §f/bet remote off §7to end it";
		try {
			if (server == null || server.isClosed()) {
				server = new ServerSocket();
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(0));
				ServerSocket s = server;
				thread("EC3 remote accept", () -> acceptLoop(s));
			}
			if (beacon == null || beacon.isClosed()) {
				DatagramSocket d = new DatagramSocket(null);
				d.setReuseAddress(true);
				d.bind(new InetSocketAddress(DISCOVERY_PORT));
				beacon = d;
				thread("EC3 remote beacon", () -> beaconLoop(d));
			}
		} catch (IOException ex) {
			return "§cCouldn't open the remote port §8· §7" + ex.getMessage();
		}
		role = Role.HOST;
		hostCode = newCode();
		hostCodeUntil = System.currentTimeMillis() + CODE_MS;
		badTries = 0;
		String code = hostCode;
		relayListen(room("pair|" + code), () -> role == Role.HOST && code.equals(hostCode)
				&& System.currentTimeMillis() < hostCodeUntil);
		return "§6Remote §8· §7code §f§l" + spaced(hostCode)
				+ " §8· §7on the account you'll stream from type §f/bet remote join " + hostCode
				+ " §8· §7works once, for 5 min";
	}

	private static String allow(String code) {
		if (role != Role.HOST || !awaitingAllow) return "§8Nobody is waiting to remote this account";
		ALLOW.offer(code.replaceAll("\\D", ""));
		return "§7Checking…";
	}

	private static void beaconLoop(DatagramSocket d) {
		byte[] buf = new byte[64];
		while (!d.isClosed()) {
			try {
				DatagramPacket pk = new DatagramPacket(buf, buf.length);
				d.receive(pk);
				if (role != Role.HOST) continue;
				if (pk.getLength() != PROBE.length || !java.util.Arrays.equals(java.util.Arrays.copyOf(buf, PROBE.length), PROBE)) continue;
				ServerSocket s = server;
				if (s == null) continue;
				byte[] ans = (ANSWER + s.getLocalPort() + "|" + myName()).getBytes(StandardCharsets.UTF_8);
				d.send(new DatagramPacket(ans, ans.length, pk.getSocketAddress()));
			} catch (IOException ex) { if (d.isClosed()) return; }
		}
	}

	private static void acceptLoop(ServerSocket s) {
		while (!s.isClosed()) {
			try {
				Socket c = s.accept();
				thread("EC3 remote host", () -> hostConn(c));
			} catch (IOException ex) { if (s.isClosed()) return; }
		}
	}

	private static void hostConn(Socket c) {
		Link l = null;
		try {
			c.setTcpNoDelay(true);
			c.setSoTimeout(15_000);
			l = new Link(c);
			Hello me = Hello.make(myName());
			Hello them = Hello.read(l.readRaw());
			boolean fresh = them.mode == 0;
			l.writeRaw(me.bytes((byte) them.mode));
			byte[] tr = transcript(them, me, them.mode);
			byte[] shared = ecdh(me.kp, them.pub);
			byte[] secret;
			String code = null;
			if (fresh) {
				code = hostCode;
				if (code == null || System.currentTimeMillis() > hostCodeUntil) {
					l.writeRaw(bytes("NO|expired"));
					return;
				}
				secret = bytes("pair|" + code);
			} else {
				byte[] r = resume;
				if (r == null) { l.writeRaw(bytes("NO|forgotten")); return; }
				secret = concat(bytes("resume|"), r);
			}
			byte[] keyA = hmac(hmac(concat(them.nonce, me.nonce), shared), secret);
			byte[] theirProof = l.readRaw();
			if (!MessageDigest.isEqual(theirProof, hmac(keyA, concat(bytes("viewer|"), tr)))) {
				l.writeRaw(bytes("NO|code"));
				if (fresh) wrongCode();
				return;
			}
			// A resume from anyone but the last peer is refused before the host's proof, while the
			// viewer still reads refusals.
			if (!fresh && !them.name.equalsIgnoreCase(peer)) { l.writeRaw(bytes("NO|who")); return; }
			l.writeRaw(hmac(keyA, concat(bytes("host|"), tr)));
			byte[] base, nextResume = resume;
			if (fresh) {
				mc().execute(RemoteBet::undoSessionRules);
				hostCode = null;
				ALLOW.clear();
				awaitingAllow = true;
				peer = them.name;
				local("§6Remote §8· §f" + them.name + " §7wants to run your bets §8· §7type the code on §ftheir §7screen: §f/bet remote allow <code>", 15);
				String ok = null;
				c.setSoTimeout(0);
				// the code shown on the viewer's screen is typed here and checked by the viewer, three tries
				for (int tries = 0; tries < 3 && ok == null; tries++) {
					String typed = ALLOW.poll(CODE_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
					if (typed == null) break;
					l.writeRaw(hmac(keyA, bytes("allow|" + typed)));
					String reply = new String(l.readRaw(), StandardCharsets.UTF_8);
					if (reply.equals("OK")) ok = typed;
					else local("§c✗ That's not the code on §f" + them.name + "§c's screen §8· §7" + (3 - tries - 1) + " tr" + (3 - tries - 1 == 1 ? "y" : "ies") + " left", 5);
				}
				awaitingAllow = false;
				if (ok == null) {
					local("§6Remote §8· §cpairing cancelled §8· §f/bet remote host §7for a new code", 5);
					return;
				}
				base = hmac(keyA, bytes("session|" + ok));
				nextResume = hmac(keyA, bytes("resume|" + ok));
			} else base = hmac(keyA, bytes("session"));
			c.setSoTimeout(0);
			l.keys(hmac(base, bytes("h2v")), hmac(base, bytes("v2h")), (byte) 'H', (byte) 'V');
			Link old = link;
			if (old != null && old != l) old.close();
			boolean newResume = resume == null || !java.util.Arrays.equals(resume, nextResume);
			resume = nextResume;
			if (newResume) {
				byte[] r = nextResume;
				relayListen(room(r), () -> role == Role.HOST && resume != null && java.util.Arrays.equals(resume, r));
			}
			peer = them.name;
			linkedAt = System.currentTimeMillis();
			link = l;
			l.paired = true;
			l.live = true;
			mc().execute(() -> { RemoteBet.resetSent(); RemoteBet.hostPush(true); });
			local("§6Remote §8· §a● §f" + them.name + " §7is running your bets §8· §7every /pay still goes from here §8· §f/bet remote off §7ends it", 6);
			hostLoop(l);
		} catch (Exception ignored) {
		} finally {
			if (l != null) {
				boolean wasLive = l.paired;
				l.close();
				if (wasLive && link == l) {
					link = null;
					if (role == Role.HOST) local("§6Remote §8· §c" + peerName() + " dropped §8· §7it reconnects by itself", 4);
				}
			}
		}
	}

	private static void wrongCode() {
		if (++badTries >= 3) {
			hostCode = null;
			local("§c✗ Wrong remote code 3 times §8· §7code burned §8· §f/bet remote host §7for a new one", 6);
		} else local("§c✗ Someone typed a wrong remote code §8· §7" + (3 - badTries) + " left", 4);
	}

	private static void hostLoop(Link l) throws IOException {
		while (!l.closed) {
			byte[] f = l.recv();
			char t = (char) f[0];
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(f, 1, f.length - 1));
			switch (t) {
				case 'Q' -> {
					long t0 = in.readLong();
					java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
					DataOutputStream pongOut = new DataOutputStream(b);
					pongOut.writeLong(t0);
					pongOut.writeLong(System.currentTimeMillis());
					l.send('P', b.toByteArray());
				}
				case 'A' -> {
					String action = in.readUTF();
					String[] args = new String[in.readInt()];
					for (int i = 0; i < args.length; i++) args[i] = in.readUTF();
					mc().execute(() -> RemoteGuard.offer(action, args, () -> applyAction(action, args)));
				}
				case 'C' -> {
					Map<String, String> vals = new LinkedHashMap<>();
					int n = in.readInt();
					for (int i = 0; i < n; i++) vals.put(in.readUTF(), in.readUTF());
					mc().execute(() -> RemoteGuard.offerRules(vals, () -> applyRules(vals)));
				}
				case 'X' -> {
					resume = null;
					l.close();
					mc().execute(() -> {
						RemoteGuard.linkEnded();
						undoSessionRules();
						local("§6Remote §8· §f" + peerName() + " §7ended it §8· §7your own rules are back", 4);
					});
					return;
				}
			}
		}
	}

	private static void applyAction(String action, String[] params) {
		applying = true;
		String reply = null;
		try {
			switch (action) {
				case "win" -> Betting.markWin(mc());
				case "winitem" -> Betting.markWinItem();
				case "shopbuy" -> Betting.shopBought(params[0], Long.parseLong(params[1]));
				case "lose" -> Betting.markLose();
				case "refundhud" -> Betting.refundFromHud();
				case "refund" -> { long id = Long.parseLong(params[0]);
					for (Betting.Entry e : Betting.all()) if (e.id == id) { Betting.refund(e); break; } }
				case "refundauc" -> Betting.refundAuction(Integer.parseInt(params[0]));
				case "refundcmd" -> reply = Betting.refundCommand(params[0].isEmpty() ? null : params[0]);
				case "mult+" -> Betting.multiplierUp();
				case "mult-" -> Betting.multiplierDown();
				case "sessname" -> Betting.nameCurrentSession(params[0]);
				case "reset" -> Betting.resetSession(params[0].isEmpty() ? null : params[0]);
				case "resetall" -> Betting.resetAll();
				case "tribute" -> { if (!Betting.tribute(params[0], Long.parseLong(params[1])))
					reply = "§c" + myName() + " isn't in a server §8· §7gift not sent"; }
				case "worth" -> Betting.setAuctionWorth(Long.parseLong(params[0]));
				case "itemkind" -> Betting.setAuctionKind(Integer.parseInt(params[0]));
				case "togglecost" -> { long id = Long.parseLong(params[0]);
					for (Betting.Entry e : Betting.all()) if (e.id == id) { Betting.toggleCost(e); break; } }
				case "itemname" -> Betting.setAuctionItemName(params[0]);
				case "start" -> {
					ItemStack it = params.length > 3 ? itemFrom(params[3], ItemStack.EMPTY) : ItemStack.EMPTY;
					heldOverride = it.isEmpty() ? null : it;
					try { Betting.startAuction(Integer.parseInt(params[0]), Long.parseLong(params[1]), Long.parseLong(params[2])); }
					finally { heldOverride = null; }
				}
				case "stop" -> Betting.stopAuction("1".equals(params[0]));
			}
		} catch (Exception ignored) {
		} finally { applying = false; }
		if (reply != null) RemoteBet.reply(reply);
		hostPush(false);
	}

	static void tellViewer(String text) { reply(text); }
	static String hostOwn(String field) { return role == Role.HOST ? HOST_ORIG.get(field) : null; }

	private static void reply(String text) {
		Link l = link;
		if (l == null || !l.live) return;
		try { l.send('R', utf(text)); } catch (IOException ignored) {}
	}

	private static synchronized String startJoin(String code, String addr) {
		if (role == Role.HOST) return "§cThis account is hosting a remote §8· §f/bet remote off §7first";
		Link l = link;
		if (l != null && l.live) return "§6Remote §8· §7already running §f" + peerName() + " §8· §f/bet remote off §7first";
		String c = code.replaceAll("\\D", "");
		if (c.length() != 6) return "§cThe code is 6 numbers §8· §7it's on the other account's screen";
		InetSocketAddress given = null;
		if (addr != null) {
			try {
				int colon = addr.lastIndexOf(':');
				given = colon > 0
						? new InetSocketAddress(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1)))
						: null;
			} catch (Exception ex) { return "§cAddress looks wrong §8· §7use §fip:port"; }
			if (given == null) return "§cAddress needs the port too §8· §fip:port §7(the host's §f/bet remote §7shows it)";
		}
		role = Role.VIEW;
		leaving = false;
		// A code shown for an earlier pairing is not this one's.
		viewCode = null;
		InetSocketAddress g = given;
		thread("EC3 remote join", () -> joinFresh(c, g));
		return "§6Remote §8· §7looking for the host…";
	}

	private static void joinFresh(String code, InetSocketAddress given) {
		List<InetSocketAddress> found = given != null ? List.of(given) : discover();
		if (found.isEmpty()) {
			java.net.Socket s;
			try { s = dialRelay("view", room("pair|" + code)); }
			catch (Exception ex) { fail("§c✗ Couldn't reach the remote relay §8· §7" + ex.getMessage()); return; }
			if (s == null) { fail("§c✗ No host found with that code §8· §7run §f/bet remote host §7on the other account and use the new code (codes last 5 min, one use)"); return; }
			try { String r = connect(s, null, code, null); if (r != null) fail(r); }
			catch (Exception ex) { fail("§c✗ Couldn't connect through the relay §8· §7" + ex.getMessage()); }
			return;
		}
		String why = "§c✗ Couldn't connect";
		for (InetSocketAddress a : found) {
			try {
				String r = connect(open(a), a, code, null);
				if (r != null) { why = r; if (r.contains("not the code")) break; }
				else return;
			} catch (Exception ex) { why = "§c✗ Couldn't reach the host §8· §7" + ex.getMessage(); }
		}
		fail(why);
	}

	private static void fail(String msg) {
		mc().execute(RemoteBet::endMirror);
		role = Role.OFF;
		local(msg, 6);
		chat(msg);
	}

	private static List<InetSocketAddress> discover() {
		List<InetSocketAddress> out = new ArrayList<>();
		try (DatagramSocket d = new DatagramSocket()) {
			d.setBroadcast(true);
			d.setSoTimeout(250);
			List<InetAddress> targets = new ArrayList<>();
			targets.add(InetAddress.getLoopbackAddress());
			// The entityculling3.loopback setting keeps the probe on this machine.
			if (!Boolean.getBoolean("entityculling3.loopback")) {
				targets.add(InetAddress.getByName("255.255.255.255"));
				for (NetworkInterface ni : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
					if (!ni.isUp()) continue;
					for (InterfaceAddress ia : ni.getInterfaceAddresses())
						if (ia.getBroadcast() != null && ia.getAddress() instanceof Inet4Address) targets.add(ia.getBroadcast());
				}
			}
			long until = System.currentTimeMillis() + 1200;
			for (int round = 0; round < 3 && out.isEmpty(); round++) {
				for (InetAddress t : targets) {
					try { d.send(new DatagramPacket(PROBE, PROBE.length, t, DISCOVERY_PORT)); } catch (IOException ignored) {}
				}
				byte[] buf = new byte[128];
				while (System.currentTimeMillis() < until) {
					try {
						DatagramPacket pk = new DatagramPacket(buf, buf.length);
						d.receive(pk);
						String s = new String(buf, 0, pk.getLength(), StandardCharsets.UTF_8);
						if (!s.startsWith(ANSWER)) continue;
						String[] p = s.substring(ANSWER.length()).split("\\|", 2);
						InetSocketAddress a = new InetSocketAddress(pk.getAddress(), Integer.parseInt(p[0]));
						if (!out.contains(a)) out.add(a);
					} catch (SocketTimeoutException te) {
						if (!out.isEmpty()) break;
					}
				}
				until = System.currentTimeMillis() + 1200;
			}
		} catch (Exception ignored) {}
		return out;
	}

	private static java.net.Socket open(InetSocketAddress a) throws IOException {
		java.net.Socket s = new java.net.Socket();
		try { s.connect(a, 2000); return s; }
		catch (IOException ex) { s.close(); throw ex; }
	}

	private static String connect(java.net.Socket s, InetSocketAddress a, String code, byte[] resumeWith) throws Exception {
		s.setTcpNoDelay(true);
		s.setSoTimeout(15_000);
		Link l = new Link(s);
		try {
			byte mode = (byte) (resumeWith == null ? 0 : 1);
			Hello me = Hello.make(myName());
			l.writeRaw(me.bytes(mode));
			byte[] raw = l.readRaw();
			if (startsWith(raw, "NO|")) return refusal(raw);
			Hello them = Hello.read(raw);
			byte[] tr = transcript(me, them, mode);
			byte[] shared = ecdh(me.kp, them.pub);
			byte[] secret = resumeWith == null ? bytes("pair|" + code) : concat(bytes("resume|"), resumeWith);
			byte[] keyA = hmac(hmac(concat(me.nonce, them.nonce), shared), secret);
			l.writeRaw(hmac(keyA, concat(bytes("viewer|"), tr)));
			byte[] proof = l.readRaw();
			if (startsWith(proof, "NO|")) return refusal(proof);
			if (!MessageDigest.isEqual(proof, hmac(keyA, concat(bytes("host|"), tr))))
				return "§c✗ That host couldn't prove it has the code §8· §7not connecting";
			byte[] base, nextResume = resumeWith;
			if (resumeWith == null) {
				String mine = newCode();
				viewCode = mine;
				peer = them.name;
				String ask = "§6Remote §8· §7now on §f" + them.name + " §7type: §f/bet remote allow " + mine;
				local(ask, 30);
				chat(ask);
				s.setSoTimeout((int) CODE_MS + 5000);
				byte[] want = hmac(keyA, bytes("allow|" + mine));
				boolean ok = false;
				for (int tries = 0; tries < 3; tries++) {
					byte[] got = l.readRaw();
					ok = MessageDigest.isEqual(got, want);
					l.writeRaw(bytes(ok ? "OK" : "NO"));
					if (ok) break;
				}
				if (!ok) return "§c✗ Wrong code typed on §f" + them.name + " §c3 times §8· §7start again";
				base = hmac(keyA, bytes("session|" + mine));
				nextResume = hmac(keyA, bytes("resume|" + mine));
			} else base = hmac(keyA, bytes("session"));
			s.setSoTimeout(0);
			l.keys(hmac(base, bytes("v2h")), hmac(base, bytes("h2v")), (byte) 'V', (byte) 'H');
			resume = nextResume;
			hostAddr = a;
			peer = them.name;
			linkedAt = System.currentTimeMillis();
			bestRtt = Long.MAX_VALUE;
			link = l;
			l.paired = true;
			l.live = true;
			mc().execute(RemoteBet::beginMirror);
			ping(l);
			if (resumeWith == null) {
				String ok = "§6Remote §8· §a● §7running §f" + them.name + "§7's bets §8· §7your own payments are ignored until §f/bet remote off";
				local(ok, 6);
				chat(ok);
			}
			else local("§6Remote §8· §a● §7back on §f" + them.name, 3);
			try { viewLoop(l); } catch (IOException ignored) {}
			return null;
		} finally {
			boolean wasLive = l.paired;
			l.close();
			if (wasLive && link == l) {
				link = null;
				if (!leaving && role == Role.VIEW) {
					local("§6Remote §8· §c● §7link to §f" + peerName() + " §7dropped §8· §7reconnecting…", 4);
					thread("EC3 remote rejoin", RemoteBet::rejoin);
				}
			}
		}
	}

	private static String refusal(byte[] raw) {
		String why = new String(raw, StandardCharsets.UTF_8).substring(3);
		return switch (why) {
			case "expired" -> "§c✗ That code expired or was used §8· §f/bet remote host §7again for a new one";
			case "code" -> "§c✗ That's not the code §8· §7check the other account's screen";
			case "forgotten", "who" -> "§c✗ The host forgot this link §8· §7pair again with a new code";
			default -> "§c✗ The host said no";
		};
	}

	private static void rejoin() {
		long giveUp = System.currentTimeMillis() + 120_000;
		while (!leaving && role == Role.VIEW && System.currentTimeMillis() < giveUp) {
			byte[] r = resume;
			InetSocketAddress a = hostAddr;
			if (r == null) break;
			try {
				java.net.Socket s = a != null ? open(a) : dialRelay("view", room(r));
				if (s != null) {
					String why = connect(s, a, null, r);
					if (why == null) return;
					if (why.contains("forgot")) break;
				}
			} catch (Exception ignored) {}
			if (a != null) {
				for (InetSocketAddress f : discover())
					if (f.getAddress().equals(a.getAddress())) hostAddr = f;
			}
			try { Thread.sleep(1000); } catch (InterruptedException ie) { return; }
		}
		if (!leaving && role == Role.VIEW) {
			mc().execute(() -> { endMirror(); role = Role.OFF; });
			local("§6Remote §8· §cgave up on §f" + peerName() + " §8· §7your own books are back §8· §f/bet remote join §7to pair again", 6);
		}
	}

	private static void viewLoop(Link l) throws IOException {
		while (!l.closed) {
			byte[] f = l.recv();
			char t = (char) f[0];
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(f, 1, f.length - 1));
			switch (t) {
				case 'S' -> { Snapshot sn = Snapshot.read(in);
					mc().execute(() -> applySnapshot(sn)); }
				case 'L' -> {
					Map<String, String> vals = new HashMap<>();
					int n = in.readInt();
					for (int i = 0; i < n; i++) vals.put(in.readUTF(), RemoteBet.readBig(in));
					mc().execute(() -> applyHostLook(vals));
				}
				case 'P' -> {
					long t0 = in.readLong();
					long hostNow = in.readLong();
					long now = System.currentTimeMillis();
					long rtt = now - t0;
					// keep the fastest round trip seen in the last 30 s for the clock offset
					if (rtt > bestRtt && now - bestRttAt <= 30_000) break;
					bestRtt = rtt;
					bestRttAt = now;
					offset = hostNow - (t0 + rtt / 2);
				}
				case 'N' -> {
					String msg = in.readUTF();
					int secs = in.readInt();
					mc().execute(() -> net.fc.ec3.Notice.show(msg, secs));
				}
				case 'R' -> { String msg = in.readUTF();
					mc().execute(() -> { net.fc.ec3.Notice.show(msg, 4); chat(msg); }); }
				case 'X' -> {
					// The host ended it: no reconnect, and back on your own books.
					leaving = true;
					resume = null;
					l.close();
					mc().execute(() -> { endMirror(); role = Role.OFF; });
					local("§6Remote §8· §f" + peerName() + " §7ended it §8· §7back on your own books and balance", 4);
					return;
				}
			}
		}
	}

	private static void ping(Link l) {
		lastPing = System.currentTimeMillis();
		try {
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			new DataOutputStream(b).writeLong(lastPing);
			l.send('Q', b.toByteArray());
		} catch (IOException ignored) {}
	}

	private static boolean isLook(String n) {
		return n.startsWith("betHud") || n.startsWith("betTheme") || n.startsWith("betNotice")
				|| n.startsWith("betCoin") || n.startsWith("betOverlay") || n.equals("betGameColors")
				|| n.equals("betAuctionStage") || n.equals("betGamesCard") || n.equals("betCardLook")
				|| n.equals("bettingHudRows") || n.equals("bettingShowPayouts");
	}
	private static final java.util.Set<String> GROUP_RULE_KEYS = java.util.Set.of("m", "n", "sp");

	private static final String GROUP = "betGroup";
	private static final List<java.lang.reflect.Field> RULES = new ArrayList<>();
	private static final List<java.lang.reflect.Field> LOOK = new ArrayList<>();
	static {
		for (java.lang.reflect.Field f : net.fc.ec3.Config.class.getFields()) {
			if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
			String n = f.getName();
			if (n.equals(GROUP)) { RULES.add(f); LOOK.add(f); }
			else if (isLook(n)) LOOK.add(f);
			else if (n.startsWith("betting") || n.equals("betPace") || n.equals("betAuction")
					|| n.equals("betGivenBase")) RULES.add(f);
		}
	}

	// the group field mixes rule keys and look keys; only the requested kind is read or written
	private static String part(net.fc.ec3.Config c, java.lang.reflect.Field f, boolean rule) {
		try {
			Object v = f.get(c);
			if (!f.getName().equals(GROUP)) return String.valueOf(v);
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : BetPrefs.parse((String) v).entrySet())
				if (GROUP_RULE_KEYS.contains(e.getKey()) == rule) sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
			return sb.toString();
		} catch (Exception e) { return ""; }
	}

	private static void setPart(net.fc.ec3.Config c, java.lang.reflect.Field f, boolean rule, String v) {
		try {
			if (!f.getName().equals(GROUP)) { Object o = parse(f.getType(), v); if (o != null) f.set(c, o); return; }
			Map<String, String> m = BetPrefs.parse((String) f.get(c));
			m.keySet().removeIf(k -> GROUP_RULE_KEYS.contains(k) == rule);
			for (Map.Entry<String, String> e : BetPrefs.parse(v).entrySet())
				if (GROUP_RULE_KEYS.contains(e.getKey()) == rule) m.put(e.getKey(), e.getValue());
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : m.entrySet()) { if (sb.length() > 0) sb.append(';');
				sb.append(e.getKey()).append('=').append(e.getValue()); }
			f.set(c, sb.toString());
		} catch (Exception ignored) {}
	}

	private static Map<String, String> parts(net.fc.ec3.Config c, List<java.lang.reflect.Field> fs, boolean rule) {
		Map<String, String> m = new LinkedHashMap<>();
		for (java.lang.reflect.Field f : fs) m.put(f.getName(), part(c, f, rule));
		return m;
	}
	private static final Map<String, String> OWN = new HashMap<>();
	private static final Map<String, String> SHOWN = new HashMap<>();
	private static final Map<String, String> OWN_LOOK = new HashMap<>();
	private static final Map<String, String> HOST_LOOK = new HashMap<>();
	private static volatile boolean borrowing;
	private static boolean wantHostLook = false;

	private static void beginMirror() {
		if (mirroring || cfg() == null) return;
		OWN.clear();
		SHOWN.clear();
		HOST_LOOK.clear();
		OWN.putAll(parts(cfg(), RULES, true));
		mirroring = true;
	}

	private static void endMirror() {
		if (!mirroring) return;
		mirroring = false;
		net.fc.ec3.Config c = cfg();
		if (c != null) {
			for (java.lang.reflect.Field f : RULES)
				if (OWN.containsKey(f.getName())) setPart(c, f, true, OWN.get(f.getName()));
			if (borrowing) for (java.lang.reflect.Field f : LOOK)
				if (OWN_LOOK.containsKey(f.getName())) setPart(c, f, false, OWN_LOOK.get(f.getName()));
		}
		borrowing = false;
		OWN_LOOK.clear();
		HOST_LOOK.clear();
		Betting.mirrorEnd();
		BalanceFeed.mirror(-1L, false, 0L, 0L);
	}

	public static boolean usingHostLook() { return borrowing; }
	public static boolean hostLookKnown() { return !HOST_LOOK.isEmpty(); }
	public static boolean wantHostLook() { return wantHostLook; }

	public static String useHostLook(boolean on) {
		wantHostLook = on;
		savePrefs();
		net.fc.ec3.Config c = cfg();
		if (!viewing() || c == null) return on ? "§6Remote §8· §7you'll wear the host's layout next time you remote"
				: "§6Remote §8· §7your own layout";
		if (on == borrowing) return on ? "§6Remote §8· §7already on §f" + peerName() + "§7's layout"
				: "§6Remote §8· §7already on your own layout";
		if (on) {
			if (HOST_LOOK.isEmpty()) return "§c" + peerName() + " §cneeds the new jar to share its layout";
			OWN_LOOK.clear();
			OWN_LOOK.putAll(parts(c, LOOK, false));
			for (java.lang.reflect.Field f : LOOK)
				if (HOST_LOOK.containsKey(f.getName())) setPart(c, f, false, HOST_LOOK.get(f.getName()));
			borrowing = true;
			return "§6Remote §8· §7using §f" + peerName() + "§7's layout §8· §7anything you move now is just for this session §8· §fKeep it §7to make it yours";
		}
		for (java.lang.reflect.Field f : LOOK)
			if (OWN_LOOK.containsKey(f.getName())) setPart(c, f, false, OWN_LOOK.get(f.getName()));
		OWN_LOOK.clear();
		borrowing = false;
		return "§6Remote §8· §7back on your own layout";
	}

	public static String keepLook() {
		if (!borrowing || cfg() == null) return "§8Nothing to keep §8· §7you're on your own layout";
		borrowing = false;
		OWN_LOOK.clear();
		wantHostLook = false;
		savePrefs();
		cfg().save();
		return "§6Remote §8· §a✓ §7this layout is yours now §8· §7it stays after the remote ends";
	}

	private static void applyHostLook(Map<String, String> vals) {
		if (!mirroring || cfg() == null) return;
		Map<String, String> was = new HashMap<>(HOST_LOOK);
		HOST_LOOK.clear();
		HOST_LOOK.putAll(vals);
		if (borrowing) {
			for (java.lang.reflect.Field f : LOOK) {
				String v = vals.get(f.getName());
				if (v != null && !v.equals(was.get(f.getName()))) setPart(cfg(), f, false, v);
			}
		} else if (wantHostLook && was.isEmpty()) useHostLook(true);
	}
	private static final Map<String, String> PARKED_R = new HashMap<>();
	private static final Map<String, String> PARKED_L = new HashMap<>();
	// before a save the mirrored values are parked and the account's own ones written, after it they come back
	private static void onSave(net.fc.ec3.Config c, Boolean before) {
		if (c != cfg()) return;
		if (role == Role.HOST) { hostSave(c, before); return; }
		if (!mirroring) return;
		if (before) {
			Map<String, String> changed = new LinkedHashMap<>();
			PARKED_R.clear(); PARKED_L.clear();
			for (java.lang.reflect.Field f : RULES) {
				String k = f.getName();
				String cur = part(c, f, true);
				if (SHOWN.containsKey(k) && !cur.equals(SHOWN.get(k))) changed.put(k, cur);
				PARKED_R.put(k, cur);
				if (OWN.containsKey(k)) setPart(c, f, true, OWN.get(k));
			}
			if (borrowing) for (java.lang.reflect.Field f : LOOK) {
				String k = f.getName();
				PARKED_L.put(k, part(c, f, false));
				if (OWN_LOOK.containsKey(k)) setPart(c, f, false, OWN_LOOK.get(k));
			}
			if (!changed.isEmpty()) sendRules(changed);
		} else {
			for (java.lang.reflect.Field f : RULES) if (PARKED_R.containsKey(f.getName())) setPart(c, f, true, PARKED_R.get(f.getName()));
			for (java.lang.reflect.Field f : LOOK) if (PARKED_L.containsKey(f.getName())) setPart(c, f, false, PARKED_L.get(f.getName()));
			PARKED_R.clear(); PARKED_L.clear();
		}
	}

	private static void sendRules(Map<String, String> vals) {
		Link l = link;
		if (l == null || !l.live) {
			net.fc.ec3.Notice.show("§c✗ Remote link down §8· §7setting not sent", 3);
			return;
		}
		try {
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeInt(vals.size());
			for (Map.Entry<String, String> e : vals.entrySet()) { o.writeUTF(e.getKey()); o.writeUTF(e.getValue()); }
			l.send('C', b.toByteArray());
		} catch (IOException ignored) {}
	}

	public static int sessionRules() { return HOST_SET.size(); }

	private static void applyRules(Map<String, String> vals) {
		net.fc.ec3.Config c = cfg();
		if (c == null) return;
		String enable = null;
		int n = 0;
		for (Map.Entry<String, String> e : vals.entrySet()) {
			for (java.lang.reflect.Field f : RULES) {
				String k = f.getName();
				if (!k.equals(e.getKey()) || k.equals("bettingSession")) continue;
				if (!f.getName().equals(GROUP) && parse(f.getType(), e.getValue()) == null) break;
				if (!HOST_ORIG.containsKey(k)) HOST_ORIG.put(k, part(c, f, true));
				if (k.equals("bettingEnabled")) { enable = e.getValue(); HOST_SET.put(k, enable); n++; break; }
				setPart(c, f, true, e.getValue());
				HOST_SET.put(k, part(c, f, true));
				n++;
				break;
			}
		}
		HOST_SET.entrySet().removeIf(en -> en.getValue().equals(HOST_ORIG.get(en.getKey())) && HOST_ORIG.remove(en.getKey()) != null);
		boolean en = enable != null && Boolean.parseBoolean(enable);
		if (enable != null && en != c.bettingEnabled) EC3Client.setBettingEnabled(en); else c.save();
		if (n > 0) local("§6Remote §8· §f" + peerName() + " §7changed " + (n == 1 ? "a rule" : n + " rules") + " §8· §7just for this session", 3);
		hostPush(false);
	}
	private static final Map<String, String> HOST_ORIG = new HashMap<>();
	private static final Map<String, String> HOST_SET = new HashMap<>();

	private static void hostSave(net.fc.ec3.Config c, boolean before) {
		if (HOST_SET.isEmpty()) return;
		if (before) {
			PARKED_H.clear();
			for (java.lang.reflect.Field f : RULES) {
				String k = f.getName();
				if (!HOST_SET.containsKey(k)) continue;
				String cur = part(c, f, true);
				if (cur.equals(HOST_SET.get(k))) { PARKED_H.put(k, cur); setPart(c, f, true, HOST_ORIG.get(k)); }
				else { HOST_SET.remove(k); HOST_ORIG.remove(k); }
			}
		} else {
			for (java.lang.reflect.Field f : RULES) if (PARKED_H.containsKey(f.getName())) setPart(c, f, true, PARKED_H.get(f.getName()));
			PARKED_H.clear();
		}
	}
	private static final Map<String, String> PARKED_H = new HashMap<>();

	public static void undoSessionRules() {
		net.fc.ec3.Config c = cfg();
		if (c == null || HOST_SET.isEmpty()) { HOST_SET.clear(); HOST_ORIG.clear(); return; }
		Map<String, String> orig = new HashMap<>(HOST_ORIG);
		java.util.Set<String> keys = new java.util.HashSet<>(HOST_SET.keySet());
		HOST_SET.clear();
		HOST_ORIG.clear();
		String enable = null;
		for (java.lang.reflect.Field f : RULES) {
			String k = f.getName();
			if (!keys.contains(k) || !orig.containsKey(k)) continue;
			if (k.equals("bettingEnabled")) { enable = orig.get(k); continue; }
			setPart(c, f, true, orig.get(k));
		}
		boolean en = enable != null && Boolean.parseBoolean(enable);
		if (enable != null && en != c.bettingEnabled) EC3Client.setBettingEnabled(en); else c.save();
		hostPush(false);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Object parse(Class<?> t, String s) {
		try {
			if (t == String.class) return s;
			if (t == boolean.class) return Boolean.parseBoolean(s);
			if (t == int.class) return Integer.parseInt(s);
			if (t == long.class) return Long.parseLong(s);
			if (t == double.class) return Double.parseDouble(s);
			if (t == float.class) return Float.parseFloat(s);
			if (t.isEnum()) for (Object o : ((Class) t).getEnumConstants()) if (((Enum) o).name().equals(s)) return o;
		} catch (Exception ignored) {}
		return null;
	}

	private static String sentCfg = "", sentHead = "", sentLook = "";
	private static byte[] sentLive = new byte[0];
	private static final Map<Long, String> SENT_ROWS = new HashMap<>();
	private static int sentRev = -1;
	private static long rowsScanAt;
	private static long liveSentAt;

	static void resetSent() { sentCfg = ""; sentLook = ""; sentHead = ""; sentLive = new byte[0];
		SENT_ROWS.clear(); sentRev = -1; }

	static void changed() { if (role == Role.HOST) hostPush(false); }

	static void hostPush(boolean full) {
		Link l = link;
		if (role != Role.HOST || l == null || !l.live || cfg() == null) return;
		try {
			long now = System.currentTimeMillis();
			String cfgText = rulesText(cfg());
			boolean cfgCh = !cfgText.equals(sentCfg);
			Map<String, String> look = parts(cfg(), LOOK, false);
			String lookText = look.toString();
			if (full || !lookText.equals(sentLook)) {
				java.io.ByteArrayOutputStream lookBuf = new java.io.ByteArrayOutputStream();
				DataOutputStream lookOut = new DataOutputStream(lookBuf);
				lookOut.writeInt(look.size());
				for (Map.Entry<String, String> e : look.entrySet()) {
					lookOut.writeUTF(e.getKey());
					writeBig(lookOut, e.getValue());
				}
				l.send('L', lookBuf.toByteArray());
				sentLook = lookText;
			}
			String head = net.fc.ec3.betting.Betting.headText();
			boolean headCh = !stripRunning(head).equals(stripRunning(sentHead))
					|| (!head.equals(sentHead) && now - liveSentAt > 5000);
			List<String> rows = null;
			boolean rowsFull = full || SENT_ROWS.isEmpty();
			if (rowsFull || net.fc.ec3.betting.Betting.rev() != sentRev || now - rowsScanAt > 500) {
				rowsScanAt = now;
				List<net.fc.ec3.betting.Betting.Entry> all = net.fc.ec3.betting.Betting.all();
				List<String> changedRows = new ArrayList<>();
				List<String> every = new ArrayList<>(all.size());
				int seen = 0;
				for (net.fc.ec3.betting.Betting.Entry e : all) {
					String enc = e.encode();
					every.add(enc);
					String was = SENT_ROWS.get(e.id);
					if (was != null) seen++;
					if (!enc.equals(was)) changedRows.add(enc);
				}
				if (seen != SENT_ROWS.size()) rowsFull = true;
				if (rowsFull) {
					SENT_ROWS.clear();
					for (net.fc.ec3.betting.Betting.Entry e : all) SENT_ROWS.put(e.id, e.encode());
					rows = every;
				} else if (!changedRows.isEmpty()) {
					for (net.fc.ec3.betting.Betting.Entry e : all) SENT_ROWS.put(e.id, e.encode());
					rows = changedRows;
				}
				sentRev = net.fc.ec3.betting.Betting.rev();
			}
			java.io.ByteArrayOutputStream liveBuf = new java.io.ByteArrayOutputStream();
			DataOutputStream liveOut = new DataOutputStream(liveBuf);
			liveOut.writeLong(net.fc.ec3.betting.BalanceFeed.value());
			liveOut.writeBoolean(net.fc.ec3.betting.BalanceFeed.isExact());
			liveOut.writeLong(net.fc.ec3.betting.BalanceFeed.lastDelta());
			liveOut.writeLong(net.fc.ec3.betting.BalanceFeed.deltaAt());
			net.fc.ec3.betting.Betting.writeLive(liveOut);
			byte[] live = liveBuf.toByteArray();
			// the last 8 bytes alone only force a resend every 5 s
			boolean liveCh = live.length != sentLive.length
					|| !java.util.Arrays.equals(live, 0, live.length - 8, sentLive, 0, sentLive.length - 8)
					|| (!java.util.Arrays.equals(live, sentLive) && now - liveSentAt > 5000);
			if (!full && !cfgCh && !headCh && rows == null && !liveCh) return;

			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeLong(now);
			o.writeBoolean(cfgCh || full); if (cfgCh || full) writeBig(o, cfgText);
			o.writeBoolean(headCh || full); if (headCh || full) writeBig(o, head);
			o.writeBoolean(rows != null); if (rows != null) { o.writeBoolean(rowsFull); writeBig(o, String.join("\n", rows)); }
			o.writeInt(live.length); o.write(live);
			l.send('S', b.toByteArray());
			sentCfg = cfgText;
			if (headCh || full) sentHead = head;
			sentLive = live;
			liveSentAt = now;
		} catch (Exception ignored) {}
	}

	private static String stripRunning(String head) {
		int i = head.lastIndexOf("live|");
		return i < 0 ? head : head.substring(0, i);
	}

	private static String rulesText(net.fc.ec3.Config c) {
		StringBuilder sb = new StringBuilder();
		for (java.lang.reflect.Field f : RULES) sb.append(f.getName()).append('\u0001').append(part(c, f, true)).append('\u0002');
		return sb.toString();
	}

	private record Snapshot(long hostNow, String cfg, String head, boolean rowsFull, String rows, byte[] live) {
		static Snapshot read(DataInputStream in) throws IOException {
			long now = in.readLong();
			String cfg = null, head = null, rows = null; boolean full = false;
			byte[] live;
			if (in.readBoolean()) cfg = readBig(in);
			if (in.readBoolean()) head = readBig(in);
			if (in.readBoolean()) { full = in.readBoolean(); rows = readBig(in); }
			live = new byte[in.readInt()]; in.readFully(live);
			return new Snapshot(now, cfg, head, full, rows, live);
		}
	}

	private static void applySnapshot(Snapshot s) {
		if (!mirroring || cfg() == null) return;
		if (s.cfg != null) {
			Map<String, String> vals = new HashMap<>();
			for (String pair : s.cfg.split("\u0002")) { int i = pair.indexOf('\u0001'); if (i > 0) vals.put(pair.substring(0, i), pair.substring(i + 1)); }
			for (java.lang.reflect.Field f : RULES) {
				String v = vals.get(f.getName());
				if (v == null) continue;
				setPart(cfg(), f, true, v);
				SHOWN.put(f.getName(), part(cfg(), f, true));
			}
		}
		java.util.List<String> rows = s.rows == null ? null : (s.rows.isEmpty() ? java.util.List.of() : java.util.List.of(s.rows.split("\n")));
		net.fc.ec3.betting.Betting.mirrorBooks(s.head, rows, s.rowsFull);
		try {
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(s.live));
			long off = offset;
			long v = in.readLong();
			boolean exact = in.readBoolean();
			long d = in.readLong();
			long dAt = in.readLong();
			net.fc.ec3.betting.BalanceFeed.mirror(v, exact, d, dAt > 0 ? dAt - off : dAt);
			net.fc.ec3.betting.Betting.readLive(in, off);
		} catch (IOException ignored) {}
	}

	private static void tick(Minecraft mc) {
		RemoteGuard.tick();
		if (role == Role.HOST) {
			if (hostCode != null && System.currentTimeMillis() > hostCodeUntil) {
				hostCode = null;
				local("§6Remote §8· §7code expired §8· §f/bet remote host §7for a new one", 4);
			}
			hostPush(false);
		} else if (role == Role.VIEW) {
			Link l = link;
			if (l != null && l.live && System.currentTimeMillis() - lastPing > 2000) ping(l);
		}
	}

	private static synchronized String stop(boolean say) {
		Role was = role;
		leaving = true;
		Link l = link;
		if (l != null && l.live) try { l.send('X', new byte[0]); } catch (IOException ignored) {}
		try { Thread.sleep(30); } catch (InterruptedException ignored) {}
		if (l != null) l.close();
		link = null;
		resume = null;
		hostCode = null;
		awaitingAllow = false;
		ALLOW.offer("");
		try { if (server != null) server.close(); } catch (IOException ignored) {}
		if (beacon != null) beacon.close();
		for (java.net.Socket rs : RELAY_SOCKS) { try { rs.close(); } catch (IOException ignored) {} }
		RELAY_SOCKS.clear();
		server = null;
		beacon = null;
		role = Role.OFF;
		if (was == Role.VIEW) endMirror();
		if (was == Role.HOST) {
			if (mc().isSameThread()) { RemoteGuard.linkEnded(); undoSessionRules(); }
			else mc().execute(() -> { RemoteGuard.linkEnded(); undoSessionRules(); });
		}
		if (was == Role.OFF) return "§6Remote §8· §7already off";
		return was == Role.VIEW ? "§6Remote §8· §7off §8· §7back on your own books and balance"
				: "§6Remote §8· §7off §8· §7nobody can run your bets now";
	}

	// forwards betting notices to the viewer; notices raised by local() stay here
	private static void onNotice(String msg, Integer secs) {
		if (role != Role.HOST || LOCAL.get()) return;
		Link l = link;
		if (l == null || !l.live) return;
		if (!applying && !StackWalker.getInstance()
				.walk(st -> st.anyMatch(f -> f.getClassName().startsWith("net.fc.ec3.betting."))))
			return;
		try {
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeUTF(msg);
			o.writeInt(secs);
			l.send('N', b.toByteArray());
		} catch (IOException ignored) {}
	}

	private static final ThreadLocal<Boolean> LOCAL = ThreadLocal.withInitial(() -> false);
	private static void local(String msg, int secs) {
		Runnable r = () -> { LOCAL.set(true);
			try { net.fc.ec3.Notice.show(msg, secs); } finally { LOCAL.set(false); } };
		if (mc().isSameThread()) r.run(); else mc().execute(r);
	}

	private static void chat(String msg) {
		if (!chatLines) return;
		Runnable r = () -> { if (mc().player != null) mc().player.sendSystemMessage(net.minecraft.network.chat.Component.literal(msg)); };
		if (mc().isSameThread()) r.run(); else mc().execute(r);
	}

	private static String room(String secret) { return room(bytes(secret)); }
	private static String room(byte[] secret) {
		try {
			byte[] h = java.security.MessageDigest.getInstance("SHA-256")
					.digest(concat(bytes("ec3rb-room|"), secret));
			StringBuilder b = new StringBuilder();
			for (byte x : h) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception ex) { throw new IllegalStateException(ex); }
	}

	private static java.net.Socket dialRelay(String role, String room) throws IOException {
		java.net.Socket plain = new java.net.Socket();
		plain.setTcpNoDelay(true);
		plain.connect(new InetSocketAddress(RELAY, 443), 6000);
		javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)
				((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
				.createSocket(plain, RELAY, 443, true);
		try {
			javax.net.ssl.SSLParameters sp = s.getSSLParameters();
			sp.setEndpointIdentificationAlgorithm("HTTPS");
			s.setSSLParameters(sp);
			s.setSoTimeout(10_000);
			s.startHandshake();
			java.io.OutputStream o = s.getOutputStream();
			o.write(("GET /relay/v1?role=" + role + "&room=" + room + " HTTP/1.1\r\n"
					+ "Host: " + RELAY + "\r\nConnection: Upgrade\r\nUpgrade: ec3rb\r\nUser-Agent: ec3rb/1\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			o.flush();
			java.io.InputStream in = s.getInputStream();
			StringBuilder head = new StringBuilder();
			int c;
			while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
				c = in.read();
				if (c < 0 || head.length() > 8192) throw new IOException("relay closed");
				head.append((char) c);
			}
			String status = head.toString().split("\r\n", 2)[0];
			if (status.startsWith("HTTP/1.1 404")) { s.close(); return null; }
			if (!status.startsWith("HTTP/1.1 101")) throw new IOException("relay said " + status);
			return s;
		} catch (IOException ex) { s.close(); throw ex; }
	}

	private static void relayListen(String room, java.util.function.BooleanSupplier still) {
		thread("EC3 remote relay", () -> {
			int backoff = 2000;
			while (still.getAsBoolean()) {
				java.net.Socket s = null;
				boolean handed = false;
				try {
					s = dialRelay("host", room);
					if (s == null) throw new IOException("refused");
					RELAY_SOCKS.add(s);
					s.setSoTimeout(45_000);
					java.io.InputStream in = s.getInputStream();
					backoff = 2000;
					// the relay sends 'G' once a viewer has joined the room
					while (still.getAsBoolean()) {
						int c = in.read();
						if (c < 0) throw new IOException("relay closed");
						if (c != 'G') continue;
						s.setSoTimeout(0);
						RELAY_SOCKS.remove(s);
						java.net.Socket got = s;
						handed = true;
						thread("EC3 remote host", () -> hostConn(got));
						break;
					}
				} catch (Exception ex) {
					try { Thread.sleep(backoff); } catch (InterruptedException ie) { return; }
					backoff = Math.min(backoff * 2, 30_000);
				} finally {
					if (s != null && !handed) {
						RELAY_SOCKS.remove(s);
						try { s.close(); } catch (IOException ignored) {}
					}
				}
			}
		});
	}

	private static String myName() { return mc().getUser() != null ? mc().getUser().getName() : "?"; }

	private static void thread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}
	private static String itemCacheText = "";
	private static ItemStack itemCacheStack = ItemStack.EMPTY;

	static String itemText(ItemStack st) {
		if (st == null || st.isEmpty()) return "";
		if (st == itemCacheStack) return itemCacheText;
		String out = "";
		try {
			var ops = mc().player.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE);
			out = net.minecraft.world.item.ItemStack.CODEC.encodeStart(ops, st)
					.result().map(Object::toString).orElse("");
		} catch (Throwable ignored) {}
		itemCacheStack = st;
		itemCacheText = out;
		return out;
	}
	static ItemStack itemFrom(String text, ItemStack current) {
		if (text == null || text.isEmpty()) return ItemStack.EMPTY;
		if (text.equals(itemText(current))) return current;
		try {
			var ops = mc().player.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE);
			ItemStack st = net.minecraft.world.item.ItemStack.CODEC
					.parse(ops, com.google.gson.JsonParser.parseString(text))
					.result().orElse(ItemStack.EMPTY);
			itemCacheStack = st;
			itemCacheText = text;
			return st;
		} catch (Throwable t) { return ItemStack.EMPTY; }
	}
	private static final class Hello {
		KeyPair kp;
		PublicKey pub;
		byte[] pubBytes;
		byte[] nonce;
		String name;
		int mode;

		static Hello make(String name) throws Exception {
			Hello h = new Hello();
			h.kp = KeyPairGenerator.getInstance("X25519").generateKeyPair();
			h.pub = h.kp.getPublic();
			h.pubBytes = h.pub.getEncoded();
			h.nonce = new byte[16];
			RNG.nextBytes(h.nonce);
			h.name = name;
			return h;
		}
		byte[] bytes(byte mode) throws IOException {
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeUTF("EC3RB1");
			o.writeByte(mode);
			o.writeUTF(name);
			o.writeShort(pubBytes.length);
			o.write(pubBytes);
			o.write(nonce);
			return b.toByteArray();
		}
		static Hello read(byte[] raw) throws Exception {
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(raw));
			if (!"EC3RB1".equals(in.readUTF())) throw new IOException("not a remote");
			Hello h = new Hello();
			h.mode = in.readByte();
			h.name = in.readUTF();
			h.pubBytes = new byte[in.readUnsignedShort()];
			in.readFully(h.pubBytes);
			h.nonce = new byte[16];
			in.readFully(h.nonce);
			h.pub = KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(h.pubBytes));
			return h;
		}
	}

	private static byte[] transcript(Hello viewer, Hello host, int mode) {
		return concat(concat(concat(viewer.pubBytes, host.pubBytes),
				concat(viewer.nonce, host.nonce)), bytes(mode + "|" + viewer.name + "|" + host.name));
	}

	private static byte[] ecdh(KeyPair mine, PublicKey theirs) throws Exception {
		KeyAgreement ka = KeyAgreement.getInstance("X25519");
		ka.init(mine.getPrivate());
		ka.doPhase(theirs, true);
		return ka.generateSecret();
	}

	private static byte[] hmac(byte[] key, byte[] data) {
		try {
			Mac m = Mac.getInstance("HmacSHA256");
			m.init(new SecretKeySpec(key, "HmacSHA256"));
			return m.doFinal(data);
		} catch (Exception ex) { throw new IllegalStateException(ex); }
	}
	private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

	private static byte[] utf(String s) throws IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		new DataOutputStream(b).writeUTF(s);
		return b.toByteArray();
	}

	private static boolean startsWith(byte[] a, String p) {
		byte[] b = bytes(p);
		if (a.length < b.length) return false;
		for (int i = 0; i < b.length; i++) if (a[i] != b[i]) return false;
		return true;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] o = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, o, a.length, b.length);
		return o;
	}

	private static void writeBig(DataOutputStream o, String s) throws IOException {
		byte[] b = bytes(s);
		o.writeInt(b.length);
		o.write(b);
	}

	private static String readBig(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0 || n > 64 * 1024 * 1024) throw new IOException("too big");
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static final class Link {
		final Socket sock;
		final DataInputStream in;
		final DataOutputStream out;
		volatile boolean live, closed, paired;
		private SecretKeySpec sendKey, recvKey;
		private byte sendDir, recvDir;
		private long sendCtr, recvCtr;
		private final java.util.concurrent.BlockingQueue<byte[]> outQ = new java.util.concurrent.LinkedBlockingQueue<>();

		Link(Socket s) throws IOException {
			sock = s;
			in = new DataInputStream(new java.io.BufferedInputStream(s.getInputStream()));
			out = new DataOutputStream(new java.io.BufferedOutputStream(s.getOutputStream()));
		}
		void writeRaw(byte[] b) throws IOException {
			synchronized (out) {
				out.writeInt(b.length);
				out.write(b);
				out.flush();
			}
		}
		byte[] readRaw() throws IOException {
			int n = in.readInt();
			if (n < 0 || n > 64 * 1024 * 1024) throw new IOException("bad frame");
			byte[] b = new byte[n];
			in.readFully(b);
			return b;
		}
		void keys(byte[] send, byte[] recv, byte sDir, byte rDir) {
			sendKey = new SecretKeySpec(send, "AES");
			recvKey = new SecretKeySpec(recv, "AES");
			sendDir = sDir;
			recvDir = rDir;
			thread("EC3 remote send", this::writer);
		}
		void send(char type, byte[] body) throws IOException {
			if (closed) throw new IOException("closed");
			byte[] f = new byte[1 + body.length];
			f[0] = (byte) type;
			System.arraycopy(body, 0, f, 1, body.length);
			outQ.offer(f);
		}
		private void writer() {
			try {
				while (!closed) {
					byte[] f = outQ.poll(1, java.util.concurrent.TimeUnit.SECONDS);
					if (f == null) continue;
					javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
					c.init(javax.crypto.Cipher.ENCRYPT_MODE, sendKey,
							new javax.crypto.spec.GCMParameterSpec(128, iv(sendDir, sendCtr++)));
					writeRaw(c.doFinal(f));
				}
			} catch (Exception ex) {
				close();
			}
		}
		byte[] recv() throws IOException {
			byte[] raw = readRaw();
			try {
				javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
				c.init(javax.crypto.Cipher.DECRYPT_MODE, recvKey,
						new javax.crypto.spec.GCMParameterSpec(128, iv(recvDir, recvCtr++)));
				byte[] f = c.doFinal(raw);
				if (f.length == 0) throw new IOException("empty");
				return f;
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new IOException("tampered frame");
			}
		}
		// 12-byte nonce: direction byte, then the frame counter big-endian in the last 8 bytes
		private static byte[] iv(byte dir, long ctr) {
			byte[] iv = new byte[12];
			iv[0] = dir;
			for (int i = 0; i < 8; i++) iv[4 + i] = (byte) (ctr >>> (56 - 8 * i));
			return iv;
		}
		void close() {
			closed = true;
			live = false;
			try { sock.close(); } catch (IOException ignored) {}
		}
	}
}
