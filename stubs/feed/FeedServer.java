// FeedServer: a stand-in for the app's data feed server, for running and testing the app here.
// It speaks the feed protocol as the app's client code (data.TQComm, TQCaster, TQPackParser,
// TQPackPool) speaks it: the logon handshake, zlib envelopes, symbol and offset requests, the
// double-login notice and the server-disconnect notice. Its answers come from a plain text data
// file (feed-data.txt beside this file; its header describes the format).
//
// Run:  java stubs/feed/FeedServer.java [data file] [port]      (defaults: feed-data.txt, 4200)
// Plain Java 17, no dependencies; one source file, so the single-file source launch works.

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public class FeedServer {

	static final Charset BIG5 = Charset.forName("Big5");
	static final Charset ASCII = StandardCharsets.ISO_8859_1;
	static final byte SOH = 1, EOT = 4;

	// Record classes the client sends (TQCaster) ...
	static final int C_LOGON_ID = 1, C_OFFSET = 2, C_SYMBOL = 10, C_LEAVE = 22, C_HNI = 23,
			C_HEARTBEAT = 24, C_LONG_SYMBOL = 34;

	/** The client counts a minute without data as a broken line, so running clients get the
	 *  time (record d) this often. */
	static final int TIME_EVERY_SECONDS = 20;

	final FeedData feed;
	final int port;
	final List<Session> sessions = new CopyOnWriteArrayList<>();
	final Map<String, Session> byId = new HashMap<>();
	volatile boolean stopping;

	FeedServer(FeedData feed, int port) {
		this.feed = feed;
		this.port = port;
	}

	public static void main(String[] args) throws Exception {
		Path dataFile = null;
		int port = 4200;
		for (String a : args) {
			if (a.matches("\\d{1,5}") && !Files.exists(Path.of(a)))
				port = Integer.parseInt(a);
			else
				dataFile = Path.of(a);
		}
		if (dataFile == null)
			dataFile = homeDir().resolve("feed-data.txt");
		FeedData feed = FeedData.load(dataFile);
		log("data " + dataFile + ": " + feed.symbols.size() + " symbols, " + feed.lineCount
				+ " lines, subscriber IDs " + feed.ids);
		new FeedServer(feed, port).serve();
	}

	/** The folder of this source file (or of the compiled class), else the working folder. */
	static Path homeDir() {
		try {
			Path p = Path.of(FeedServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return Files.isDirectory(p) ? p : p.getParent();
		} catch (Exception e) {
			return Path.of(".");
		}
	}

	static void log(String s) {
		System.out.println("[feed] " + s);
	}

	ServerSocket server;

	void serve() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(port));
		log("listening on port " + port);

		Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "feed-shutdown"));

		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "feed-time");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleAtFixedRate(() -> {
			for (Session s : sessions)
				if (s.running)
					s.sendTime();
		}, TIME_EVERY_SECONDS, TIME_EVERY_SECONDS, TimeUnit.SECONDS);

		int n = 0;
		while (!stopping) {
			Socket sock = server.accept();
			Session s = new Session(sock, ++n);
			s.thread = new Thread(s, "feed-client-" + n);
			sessions.add(s);
			s.thread.start();
		}
	}

	/** Shutdown hook: no new clients, HDC (record x) to every logged-on client, then a short wait
	 *  for them to go. */
	void shutdown() {
		stopping = true;
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Session s : sessions)
			if (s.id != null)
				s.sendAndFinish(Records.hdc());
		long deadline = System.currentTimeMillis() + 1500;
		for (Session s : sessions) {
			try {
				s.thread.join(Math.max(1, deadline - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				break;
			}
		}
		for (Session s : sessions)
			s.close();
		log("stopped");
	}

	/** Registers a logged-on session; an earlier session with the same ID gets the double-login
	 *  notice and is let go. */
	void loggedOn(Session s) {
		Session earlier;
		synchronized (byId) {
			earlier = byId.put(s.id, s);
		}
		if (earlier != null && earlier != s) {
			log("client " + earlier.no + ": double login, ID " + s.id + " logged on again as client " + s.no);
			earlier.sendAndFinish(Records.doubleLogin(s.id));
		}
	}

	void gone(Session s) {
		sessions.remove(s);
		if (s.id != null) {
			synchronized (byId) {
				byId.remove(s.id, s);
			}
		}
	}

	/** One connected client, served by its own thread. */
	class Session implements Runnable {
		final Socket sock;
		final int no;
		InputStream in;
		OutputStream out;
		Thread thread;
		volatile String id;         // set once the ID is accepted
		volatile boolean running;   // set once the HNI has arrived
		volatile boolean finishing; // a last record was sent; only waiting for the client to go
		private int seq;

		Session(Socket sock, int no) {
			this.sock = sock;
			this.no = no;
		}

		public void run() {
			log("client " + no + ": connected from " + sock.getRemoteSocketAddress());
			try {
				in = sock.getInputStream();
				out = sock.getOutputStream();
				sendRaw("TQ feed stand-in\r\nPlease select a service: ");
				if (!awaitText("tqtp", 30000))
					return;
				sendRaw("\r\nEnter subscriber ID: ");
				sock.setSoTimeout(0);
				byte[] payload;
				while ((payload = readEnvelope()) != null) {
					for (byte[] rec : splitRecords(payload))
						if (!finishing && !handle(rec))
							return;
				}
			} catch (SocketTimeoutException e) {
				// a finished session whose client did not hang up
			} catch (IOException e) {
				// the client went away
			} finally {
				close();
				gone(this);
				log("client " + no + ": closed" + (id != null ? " (ID " + id + ")" : ""));
			}
		}

		/** Handles one record; false closes the session. */
		boolean handle(byte[] rec) {
			if (rec.length == 0)
				return true;
			int cls = rec[0] & 0xFF;
			String text = new String(rec, 1, rec.length - 1, ASCII);
			if (cls == C_LOGON_ID) {
				if (id != null)
					return true;
				String given = text.trim();
				if (feed.ids.contains(given)) {
					id = given;
					log("client " + no + ": ID " + id + " logged on");
					send(Records.hhi(id));
					loggedOn(this);
				} else {
					log("client " + no + ": ID '" + given + "' refused");
					sendAndFinish(Records.loginFail(given));
				}
			} else if (cls == C_HNI) {
				if (id != null && !running) {
					running = true;
					sendTime();
				}
			} else if (cls == C_LEAVE) {
				return false;
			} else if (id == null) {
				// nothing but the logon before the ID is accepted
			} else if (cls == C_SYMBOL && text.length() >= 4) {
				String reqId = text.substring(0, 4);
				String name = text.substring(4).trim().toUpperCase();
				FeedData.Sym sym = feed.symbols.get(name);
				send(sym != null ? Records.symbol(reqId, sym) : Records.symbolNotFound(reqId, name));
			} else if (cls == C_LONG_SYMBOL && text.length() >= 4) {
				// symbols here are at most 10 characters, so a long one is not there
				send(Records.symbolNotFound(text.substring(0, 4), text.substring(4).trim().toUpperCase()));
			} else if (cls == C_OFFSET && text.length() >= 24 && text.charAt(10) == '#') {
				// request id (4), index (6), '#', base item (9), ' ', offset (3), count
				String index = text.substring(4, 10);
				FeedData.Sym sym = feed.byBase.get(text.substring(11, 20).trim());
				String value = null;
				try {
					int offset = Integer.parseInt(text.substring(21, 24).trim());
					if (sym != null)
						value = sym.lines.get(offset);
				} catch (NumberFormatException e) {
				}
				send(Records.offsetValue(index, value == null ? "" : value));
			}
			// heartbeats (24), removals and all other classes need no answer
			return true;
		}

		/** Reads raw text (the handshake is not enveloped) until it holds the word. */
		boolean awaitText(String word, int timeoutMillis) throws IOException {
			sock.setSoTimeout(timeoutMillis);
			StringBuilder sb = new StringBuilder();
			while (sb.indexOf(word) < 0) {
				int c = in.read();
				if (c < 0)
					return false;
				sb.append(Character.toLowerCase((char) c));
				if (sb.length() > 4096)
					sb.delete(0, 2048);
			}
			return true;
		}

		/** Reads one envelope and returns its inflated content; null at the end of the stream.
		 *  Bytes outside envelopes and broken envelopes are skipped. */
		byte[] readEnvelope() throws IOException {
			while (true) {
				int c = in.read();
				if (c < 0)
					return null;
				if (c != SOH)
					continue;
				int lo = in.read(), hi = in.read();
				if (lo < 0 || hi < 0)
					return null;
				int len = lo | (hi << 8);
				if (len < 8)
					continue;
				byte[] rest = in.readNBytes(len - 3); // sequence (2), zlib, checksum, EOT
				if (rest.length < len - 3)
					return null;
				if (rest[rest.length - 1] != EOT) {
					log("client " + no + ": envelope without EOT skipped");
					continue;
				}
				try {
					return inflate(rest, 2, len - 7);
				} catch (DataFormatException e) {
					log("client " + no + ": bad zlib data skipped");
				}
			}
		}

		void sendTime() {
			send(Records.time(ZonedDateTime.now(ZoneOffset.UTC)));
		}

		synchronized void sendRaw(String s) throws IOException {
			out.write(s.getBytes(ASCII));
			out.flush();
		}

		/** Sends one record in its own envelope. */
		synchronized void send(byte[] record) {
			if (finishing || out == null)
				return;
			try {
				out.write(envelope(record, ++seq));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		/** Sends a last record, then ends the output; the client is left to hang up (and is cut
		 *  off after 10 s if it does not). */
		synchronized void sendAndFinish(byte[] record) {
			send(record);
			finishing = true;
			running = false;
			try {
				sock.setSoTimeout(10000);
				sock.shutdownOutput();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			running = false;
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}

	// ---- envelopes -------------------------------------------------------------------------

	/** SOH, length low/high (compressed length + 7), sequence low/high, zlib stream, checksum
	 *  (byte sum of the header and the zlib bytes, as TQCaster computes it), EOT. */
	static byte[] envelope(byte[] record, int seq) {
		byte[] z = deflate(record, Deflater.DEFAULT_COMPRESSION);
		// The client inflates at most 20 times the compressed size: stay well under that.
		if (record.length > z.length * 10)
			z = deflate(record, Deflater.NO_COMPRESSION);
		int len = z.length + 7;
		if (len > 0xFFFF)
			throw new IllegalArgumentException("record too long for one envelope: " + record.length);
		byte[] e = new byte[len];
		e[0] = SOH;
		e[1] = (byte) len;
		e[2] = (byte) (len >> 8);
		e[3] = (byte) seq;
		e[4] = (byte) (seq >> 8);
		System.arraycopy(z, 0, e, 5, z.length);
		int sum = 0;
		for (int i = 0; i < len - 2; i++)
			sum += e[i];
		e[len - 2] = (byte) sum;
		e[len - 1] = EOT;
		return e;
	}

	static byte[] deflate(byte[] data, int level) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		Deflater d = new Deflater(level);
		try (DeflaterOutputStream zo = new DeflaterOutputStream(bo, d)) {
			zo.write(data);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			d.end();
		}
		return bo.toByteArray();
	}

	static byte[] inflate(byte[] buf, int off, int len) throws DataFormatException {
		Inflater inf = new Inflater();
		try {
			inf.setInput(buf, off, len);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			while (!inf.finished()) {
				int n = inf.inflate(chunk);
				if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
					throw new DataFormatException("truncated zlib stream");
				bo.write(chunk, 0, n);
				if (bo.size() > (1 << 20))
					throw new DataFormatException("envelope too large");
			}
			return bo.toByteArray();
		} finally {
			inf.end();
		}
	}

	/** Records inside an envelope are separated by 0x00. */
	static List<byte[]> splitRecords(byte[] payload) {
		List<byte[]> recs = new ArrayList<>();
		int start = 0;
		for (int i = 0; i <= payload.length; i++) {
			if (i == payload.length || payload[i] == 0) {
				if (i > start) {
					byte[] r = new byte[i - start];
					System.arraycopy(payload, start, r, 0, r.length);
					recs.add(r);
				}
				start = i + 1;
			}
		}
		return recs;
	}

	// ---- records the server sends (read by TQPackParser) --------------------------------------

	static class Records {

		/** HHI: logon accepted. The client reads fixed fields but uses none of them. */
		static byte[] hhi(String id) {
			String now = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
			return ascii("y" + pad("FEEDSTUB", 8) + "HHI " + "001" + "Y" + "N" + now.substring(8)
					+ pad("feed stand-in", 16) + now.substring(0, 8) + pad("stub 1.0", 12) + "000"
					+ "0000000000000000000000000" + "logon ok " + id + "\r\n");
		}

		static byte[] loginFail(String id) {
			return ascii("z0000LOGIN FAIL: unknown subscriber ID " + id);
		}

		static byte[] doubleLogin(String id) {
			return ascii("g double login: ID " + id + " has logged on again elsewhere");
		}

		static byte[] hdc() {
			return ascii("xHDC feed server shutting down");
		}

		/** Time of day, d + DDMMYYYY + HHMMSS (GMT; the client adds its time zone). */
		static byte[] time(ZonedDateTime t) {
			return ascii("d" + t.format(DateTimeFormatter.ofPattern("ddMMyyyyHHmmss")));
		}

		/** Symbol profile, record n: request id (4), symbol (10), base code (10), base item (10,
		 *  right-aligned), English text (20), Chinese text (20 bytes, Big5), item list (up to its
		 *  first space), access group (3), market (10), type (1), one byte, full page, '*',
		 *  remark, '*'. */
		static byte[] symbol(String reqId, FeedData.Sym s) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			bo.writeBytes(ascii("n" + reqId + pad(s.name, 10) + pad("FD." + s.name, 10)
					+ lpad(s.base, 10) + pad(s.english, 20)));
			bo.writeBytes(big5Pad(s.chinese, 20));
			bo.writeBytes(ascii("ABCDEFGHIJ " + "001" + pad("HKJC", 10) + "R" + " " + "race.fpg*"
					+ "stand-in feed data*"));
			return bo.toByteArray();
		}

		static byte[] symbolNotFound(String reqId, String name) {
			return ascii("z" + reqId + "SYMBOL (" + name + ") NOT FOUND");
		}

		/** One offset line, record e: flag, the client's index (6), the value in Big5. */
		static byte[] offsetValue(String index, String value) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			bo.writeBytes(ascii("e" + " " + index));
			bo.writeBytes(big5(value));
			return bo.toByteArray();
		}

		static byte[] ascii(String s) {
			return s.getBytes(ASCII);
		}

		static String pad(String s, int n) {
			return s.length() >= n ? s.substring(0, n) : s + " ".repeat(n - s.length());
		}

		static String lpad(String s, int n) {
			return s.length() >= n ? s.substring(s.length() - n) : " ".repeat(n - s.length()) + s;
		}

		/** Big5 bytes of s, space padded (or cut at a whole character) to n bytes. */
		static byte[] big5Pad(String s, int n) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			for (int i = 0; i < s.length(); i++) {
				byte[] c = big5(s.substring(i, i + 1));
				if (bo.size() + c.length > n)
					break;
				bo.writeBytes(c);
			}
			while (bo.size() < n)
				bo.write(' ');
			return bo.toByteArray();
		}
	}

	static byte[] big5(String s) {
		return s.getBytes(BIG5);
	}

	// ---- the data file -----------------------------------------------------------------------

	/** The feed's content, read from the data file (format: see the file's header). */
	static class FeedData {
		final Set<String> ids = new LinkedHashSet<>();
		final Map<String, Sym> symbols = new LinkedHashMap<>();
		final Map<String, Sym> byBase = new HashMap<>();
		int lineCount;

		static class Sym {
			String name, english, chinese, base;
			final Map<Integer, String> lines = new HashMap<>();
		}

		static FeedData load(Path file) throws IOException {
			FeedData d = new FeedData();
			List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
			CharsetEncoder big5 = BIG5.newEncoder().onUnmappableCharacter(CodingErrorAction.REPORT);
			for (int no = 1; no <= lines.size(); no++) {
				String line = lines.get(no - 1);
				if (line.isBlank() || line.startsWith("#"))
					continue;
				String where = file.getFileName() + ":" + no + ": ";
				String[] f = line.split(" ", 3);
				if (f[0].equals("ID")) {
					d.ids.add(line.substring(3).trim());
				} else if (f[0].equals("SYM")) {
					if (f.length < 3 || f[1].length() > 10)
						throw new IOException(where + "expected SYM <symbol, up to 10 characters> <English>|<Chinese>");
					Sym s = new Sym();
					s.name = f[1].toUpperCase();
					String[] texts = f[2].split("\\|", 2);
					s.english = texts[0].trim();
					s.chinese = texts.length > 1 ? texts[1].trim() : "";
					s.base = "FD" + String.format("%04d", d.symbols.size() + 1);
					d.symbols.put(s.name, s);
					d.byBase.put(s.base, s);
				} else {
					Sym s = d.symbols.get(f[0].toUpperCase());
					if (s == null)
						throw new IOException(where + "symbol " + f[0] + " has no SYM line above");
					int offset;
					try {
						offset = Integer.parseInt(f.length > 1 ? f[1] : "");
					} catch (NumberFormatException e) {
						throw new IOException(where + "expected <symbol> <offset> <value>");
					}
					if (offset < 0 || offset > 999)
						throw new IOException(where + "offset out of 0..999");
					String value = f.length > 2 ? f[2] : "";
					try {
						big5.encode(CharBuffer.wrap(value));
					} catch (CharacterCodingException e) {
						throw new IOException(where + "value has characters that Big5 cannot carry");
					}
					s.lines.put(offset, value);
					d.lineCount++;
				}
			}
			if (d.ids.isEmpty())
				throw new IOException(file + ": no ID lines");
			return d;
		}
	}
}
