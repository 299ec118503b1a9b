// stand-in replacement for the catalog, mini-app API, sign-in and host-update servers that the app calls; not the real service.
// Run: java stubs/server/StubServer.java <dataDir> <keystore.p12> <storePassword> [port=443]
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.net.ssl.*;

@SuppressWarnings({"unchecked", "rawtypes"})
public class StubServer {
  static final Charset U = StandardCharsets.UTF_8;
  static final SecureRandom RND = new SecureRandom();
  static Path data;
  static final List<Object> events = new ArrayList<>();
  static final Map<String, String> codes = new HashMap<>(), tokens = new HashMap<>();
  static final Map<String, Long> ids = new HashMap<>();
  static final Map<String, List<Map>> scores = new HashMap<>();

  static class Fail extends RuntimeException {
    final int code;
    Fail(int c, String m) { super(m); code = c; }
  }

  record Res(int code, String type, byte[] body) {}

  public static void main(String[] a) throws Exception {
    data = Paths.get(a[0]);
    char[] pw = a[2].toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new FileInputStream(a[1]), pw);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    int port = a.length > 3 ? Integer.parseInt(a[3]) : 443;
    HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    s.createContext("/", StubServer::handle);
    s.setExecutor(Executors.newCachedThreadPool());
    s.start();
    log("listening 127.0.0.1:" + port);
  }

  static void log(String line) { System.out.println(line); }

  static void handle(HttpExchange x) throws IOException {
    Res r;
    try {
      byte[] body = x.getRequestBody().readAllBytes();
      synchronized (StubServer.class) {
        r = route(x.getRequestMethod(), x.getRequestURI(), x.getRequestHeaders(), body);
      }
    } catch (Fail f) {
      r = json(f.code, Map.of("error", f.getMessage()));
    } catch (NoSuchFileException e) {
      r = json(404, Map.of("error", "not found"));
    } catch (Exception e) {
      log("error " + e);
      r = json(500, Map.of("error", "" + e));
    }
    log("http " + x.getRequestMethod() + " " + x.getRequestURI() + " " + r.code);
    x.getResponseHeaders().set("Content-Type", r.type);
    x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
    try (OutputStream o = x.getResponseBody()) { o.write(r.body); }
  }

  static Res route(String m, URI u, Headers h, byte[] body) throws Exception {
    String p = u.getRawPath();
    Map<String, String> q = query(u.getRawQuery());
    boolean get = m.equals("GET"), post = m.equals("POST");

    // ---- catalog-api.example
    if (get && p.equals("/api/v1/catalog")) {
      Map c = (Map) read("catalog/catalog.json");
      List<Object> apps = new ArrayList<>();
      for (Object o : list(c.get("apps"))) {
        if (!(o instanceof Map a)) continue;
        Map app = new LinkedHashMap(a);
        byte[] z = zip(app);
        if (z != null) {
          app.put("packageUrl", "https://catalog-api.example/packages/" + app.get("appId") + "-" + app.get("version") + ".zip");
          app.put("packageSize", (long) z.length);
          app.put("sha256", sha(z));
        }
        apps.add(app);
      }
      return json(200, kv("testMode", c.getOrDefault("testMode", false), "testCode", c.getOrDefault("testCode", ""), "apps", apps));
    }
    if (get && p.startsWith("/packages/")) {
      String n = dec(p.substring(10));
      for (Object o : list(((Map) read("catalog/catalog.json")).get("apps"))) {
        byte[] z = o instanceof Map a && n.equals(a.get("appId") + "-" + a.get("version") + ".zip") ? zip(a) : null;
        if (z != null) return new Res(200, "application/zip", z);
      }
    }

    // ---- miniapp-api.example
    if (post && p.equals("/api/v1/events/batch")) {
      Map b = body(body);
      if (!(b.get("events") instanceof List l)) throw new Fail(400, "缺少 events");
      events.add(b);
      int n = 0;
      for (Object e : l) {
        if (!(e instanceof Map ev)) continue;
        n++;
        log("event " + ev.get("appId") + " " + ev.get("type") + " " + js(ev));
      }
      return json(200, Map.of("accepted", n));
    }
    if (get && p.equals("/api/v1/weather/current")) return json(200, read("miniapp/weather.json"));
    if (get && p.equals("/api/v1/news/feed")) {
      List<Object> items = new ArrayList<>();
      for (Object o : news()) if (o instanceof Map a) items.add(pick(a, "id", "title", "summary", "source", "publishedAt"));
      return json(200, Map.of("items", items));
    }
    if (get && p.equals("/api/v1/news/article")) {
      String id = q.get("id");
      if (id == null || id.isBlank()) throw new Fail(400, "缺少新闻编号");
      for (Object o : news()) if (o instanceof Map a && id.equals(s(a.get("id")))) return json(200, pick(a, "id", "title", "source", "publishedAt", "body"));
      throw new Fail(404, "没有这篇新闻");
    }
    if (get && p.equals("/api/v1/music/random")) {
      Set<String> ex = csv(q.get("exclude")), exa = csv(q.get("excludeArtists"));
      List<Map> ok = new ArrayList<>();
      for (Object o : tracks()) {
        if (o instanceof Map t && !ex.contains(s(t.get("id"))) && !exa.contains(s(t.get("artist")))) ok.add(t);
      }
      if (ok.isEmpty()) throw new Fail(404, "没有可播放的歌曲");
      Map t = pick(ok.get(RND.nextInt(ok.size())), "id", "title", "artist", "durationMs");
      t.put("url", "https://miniapp-api.example/api/v1/music/stream/" + t.get("id") + ".wav");
      return json(200, Map.of("track", t));
    }
    String ms = "/api/v1/music/stream/";
    if (get && p.startsWith(ms) && p.endsWith(".wav")) {
      String id = dec(p.substring(ms.length(), p.length() - 4));
      // The stub answers with silence, not the song's audio: the clip is always quiet and lasts
      // between 0.1 and 2 seconds, whatever the track's durationMs says.
      for (Object o : tracks()) if (o instanceof Map t && id.equals(s(t.get("id")))) return new Res(200, "audio/wav", wav(num(t.get("durationMs"))));
      throw new Fail(404, "没有这首歌");
    }
    String lb = "/api/v1/leaderboards/";
    if (p.startsWith(lb)) {
      String rest = p.substring(lb.length());
      boolean submit = post && rest.endsWith("/scores");
      String app = dec(submit ? rest.substring(0, rest.length() - 7) : rest);
      if (!(submit || get) || app.isEmpty() || app.contains("/")) throw new Fail(404, "not found");
      String auth = h.getFirst("Authorization");
      String acct = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
      if (acct == null) throw new Fail(401, "登录已过期");
      List<Map> all = scores.computeIfAbsent(app, k -> new ArrayList<>());
      long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
      if (submit) {
        Map b = body(body), e = kv("account", acct);
        for (String k : List.of("score", "jumps", "durationMs")) {
          if (!(b.get(k) instanceof Number v) || v.doubleValue() < 0) throw new Fail(400, "成绩参数无效");
          e.put(k, v.longValue());
        }
        e.put("at", System.currentTimeMillis());
        all.add(e);
        log("score " + app + " " + acct + " " + e.get("score"));
        for (Map r : board(all, midnight)) {
          if (acct.equals(r.get("account"))) return json(200, kv("rank", r.get("rank"), "best", r.get("score"), "period", "today"));
        }
      }
      String period = "all".equals(q.get("period")) ? "all" : "today";
      return json(200, kv("period", period, "entries", board(all, period.equals("all") ? Long.MIN_VALUE : midnight)));
    }

    // ---- auth.example
    if (post && p.matches("/api/tv/(sms|email)/(send-code|auth)")) {
      boolean email = p.startsWith("/api/tv/email/");
      Map b = body(body);
      String acct = s(b.get(email ? "email" : "phone")).trim();
      if (acct.isEmpty()) throw new Fail(400, email ? "请输入邮箱地址" : "请输入手机号");
      if (s(b.get("deviceId")).isBlank()) throw new Fail(400, "缺少设备标识");
      if (p.endsWith("/send-code")) {
        // Unlike a real sign-in service, which delivers the code to the phone or mailbox, this
        // stub only writes the code to the console log, so a tester has to read it from there.
        String c = String.format("%06d", RND.nextInt(1_000_000));
        codes.put(acct, c);
        log("code " + acct + " " + c);
        return json(200, Map.of("sent", true));
      }
      String c = s(b.get("code")).trim();
      if (c.isEmpty()) throw new Fail(400, "请输入验证码");
      if (!c.equals(codes.get(acct))) throw new Fail(400, "验证码错误或已过期");
      codes.remove(acct);
      byte[] t = new byte[24];
      RND.nextBytes(t);
      String token = HexFormat.of().formatHex(t);
      tokens.put(token, acct);
      long id = ids.computeIfAbsent(acct, k -> 10001L + ids.size());
      log("login " + acct);
      return json(200, kv("token", token, "user", kv("id", id, "account", acct)));
    }

    // ---- host-service.example
    if (get && p.equals("/api/v1/host/update")) {
      Map up = update();
      if (up == null) return json(200, Map.of("available", false));
      String vc = q.getOrDefault("versionCode", "0").trim();
      if (!vc.matches("-?\\d{1,18}")) throw new Fail(400, "versionCode 无效");
      long have = Long.parseLong(vc);
      long latest = num(up.get("latestVersionCode"));
      String apk = s(up.get("apk"));
      return json(200, kv("available", latest > have, "required", Boolean.TRUE.equals(up.get("required")),
          "latestVersionCode", latest, "latestVersionName", s(up.get("latestVersionName")),
          "apkUrl", "https://host-service.example/downloads/" + apk,
          "sha256", sha(Files.readAllBytes(data.resolve("host").resolve(apk))), "releaseNotes", s(up.get("releaseNotes"))));
    }
    if (get && p.startsWith("/downloads/")) {
      Map up = update();
      String n = dec(p.substring(11));
      if (up != null && n.equals(up.get("apk"))) {
        return new Res(200, "application/vnd.android.package-archive", Files.readAllBytes(data.resolve("host").resolve(n)));
      }
    }
    throw new Fail(404, "not found");
  }

  // update.json if it names an existing file in data/host, else null
  static Map update() throws IOException {
    if (!Files.isRegularFile(data.resolve("host/update.json"))) return null;
    Object o = read("host/update.json");
    String apk = o instanceof Map m ? s(m.get("apk")) : "";
    return apk.matches("[\\w.-]+") && Files.isRegularFile(data.resolve("host").resolve(apk)) ? (Map) o : null;
  }

  // best score per account since the given time, by score desc, then earlier
  static List<Map> board(List<Map> all, long since) {
    Map<Object, Map> best = new LinkedHashMap<>();
    for (Map e : all) {
      if ((long) e.get("at") >= since) best.merge(e.get("account"), e, (a, b) -> (long) b.get("score") > (long) a.get("score") ? b : a);
    }
    List<Map> l = new ArrayList<>(best.values());
    l.sort(Comparator.comparingLong((Map e) -> -(long) e.get("score")).thenComparingLong(e -> (long) e.get("at")));
    List<Map> out = new ArrayList<>();
    for (Map e : l) {
      out.add(kv("rank", out.size() + 1, "account", e.get("account"), "score", e.get("score"), "jumps", e.get("jumps"), "durationMs", e.get("durationMs")));
    }
    return out;
  }

  // deterministic zip of data/catalog/apps/<appId>/ (sorted entries, fixed time); null without folder
  static byte[] zip(Map app) throws IOException {
    String id = s(app.get("appId"));
    if (!id.matches("[\\w.-]+") || id.matches("\\.+")) return null;
    Path dir = data.resolve("catalog/apps").resolve(id);
    if (!Files.isDirectory(dir)) return null;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (Stream<Path> w = Files.walk(dir); ZipOutputStream z = new ZipOutputStream(b)) {
      for (String n : (Iterable<String>) w.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString().replace('\\', '/')).sorted()::iterator) {
        ZipEntry e = new ZipEntry(n);
        e.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
        z.putNextEntry(e);
        z.write(Files.readAllBytes(dir.resolve(n)));
        z.closeEntry();
      }
    }
    return b.toByteArray();
  }

  // silent PCM WAV, 8 kHz mono 8-bit, durationMs clamped to 0.1..2 s
  static byte[] wav(long durationMs) {
    int n = (int) Math.max(100, Math.min(durationMs, 2000)) * 8;
    ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
    // PCM format 1, 1 channel, 8000 Hz, 8000 B/s, block align 1, 8 bits
    b.put("RIFF".getBytes(U)).putInt(36 + n).put("WAVEfmt ".getBytes(U)).putInt(16).putInt(0x10001)
        .putInt(8000).putInt(8000).putInt(0x80001).put("data".getBytes(U)).putInt(n);
    while (b.hasRemaining()) b.put((byte) 0x80);
    return b.array();
  }

  static List news() throws IOException { return list(((Map) read("miniapp/news.json")).get("items")); }
  static List tracks() throws IOException { return list(((Map) read("miniapp/tracks.json")).get("tracks")); }
  static Object read(String rel) throws IOException { return new J(Files.readString(data.resolve(rel), U)).parse(); }
  static List list(Object o) { return o instanceof List l ? l : List.of(); }
  static String s(Object o) { return o == null ? "" : String.valueOf(o); }
  static long num(Object o) { return o instanceof Number n ? n.longValue() : 0; }
  static String sha(byte[] b) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); }

  static Map kv(Object... a) {
    Map m = new LinkedHashMap();
    for (int i = 0; i < a.length; i += 2) m.put(a[i], a[i + 1]);
    return m;
  }

  static Map pick(Map src, String... keys) {
    Map m = new LinkedHashMap();
    for (String k : keys) if (src.containsKey(k)) m.put(k, src.get(k));
    return m;
  }

  static Set<String> csv(String v) { return Arrays.stream(s(v).split(",")).map(String::trim).collect(Collectors.toSet()); }

  static String dec(String v) {
    try { return URLDecoder.decode(v, U); } catch (IllegalArgumentException e) { throw new Fail(400, "bad url encoding"); }
  }

  static Map<String, String> query(String raw) {
    Map<String, String> m = new HashMap<>();
    if (raw != null) for (String p : raw.split("&")) {
      int i = p.indexOf('=');
      m.putIfAbsent(dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1)));
    }
    return m;
  }

  static Map body(byte[] b) {
    Object o;
    try { o = new J(new String(b, U)).parse(); } catch (RuntimeException e) { o = null; }
    if (o instanceof Map m) return m;
    throw new Fail(400, "请求不是有效的 JSON 对象");
  }

  static Res json(int code, Object o) { return new Res(code, "application/json; charset=utf-8", js(o).getBytes(U)); }

  // ---- minimal JSON (objects keep key order; integers become Long, other numbers Double)
  static String js(Object o) { StringBuilder b = new StringBuilder(); w(b, o); return b.toString(); }

  static void w(StringBuilder b, Object o) {
    String sep = "";
    if (o instanceof Map<?, ?> m) {
      b.append('{');
      for (var e : m.entrySet()) { b.append(sep); sep = ","; q(b, s(e.getKey())); b.append(':'); w(b, e.getValue()); }
      b.append('}');
    } else if (o instanceof List<?> l) {
      b.append('[');
      for (Object e : l) { b.append(sep); sep = ","; w(b, e); }
      b.append(']');
    } else if (o instanceof String v) q(b, v);
    else b.append(o);
  }

  static void q(StringBuilder b, String v) {
    b.append('"');
    for (char c : v.toCharArray()) {
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
      else b.append(c);
    }
    b.append('"');
  }

  static class J {
    final String s;
    int i;
    J(String s) { this.s = s; }

    Object parse() { Object v = val(); ws(); if (i < s.length()) throw err(); return v; }
    RuntimeException err() { return new IllegalArgumentException("bad json at " + i); }
    void ws() { while (i < s.length() && " \t\r\n\uFEFF".indexOf(s.charAt(i)) >= 0) i++; }
    char peek() { ws(); if (i >= s.length()) throw err(); return s.charAt(i); }
    boolean more(char end) { char c = peek(); i++; if (c == ',') return true; if (c == end) return false; throw err(); }

    Object val() {
      char c = peek();
      if (c == '{') {
        i++;
        Map<String, Object> m = new LinkedHashMap<>();
        if (peek() == '}') { i++; return m; }
        do {
          String k = peek() == '"' ? str() : null;
          if (k == null || peek() != ':') throw err();
          i++;
          m.put(k, val());
        } while (more('}'));
        return m;
      }
      if (c == '[') {
        i++;
        List<Object> l = new ArrayList<>();
        if (peek() != ']') do l.add(val()); while (more(']'));
        else i++;
        return l;
      }
      if (c == '"') return str();
      for (String w : new String[] {"true", "false", "null"}) {
        if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : (Object) w.equals("true"); }
      }
      int st = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      String n = s.substring(st, i);
      try { return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n); } catch (NumberFormatException e) { throw err(); }
    }

    String str() {
      StringBuilder b = new StringBuilder();
      i++;
      while (true) {
        char c = s.charAt(i++);
        if (c == '"') return b.toString();
        if (c != '\\') { b.append(c); continue; }
        char e = s.charAt(i++);
        if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
        else { int k = "bfnrt".indexOf(e); b.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : e); }
      }
    }
  }
}
