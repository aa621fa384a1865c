// Stand-in for the app's servers (the *.example hosts and graph.facebook.com): one local program that
// answers by Host header and path, with catalogues built below, generated images and the real work where
// the app expects it (effects, uploads, text rendering). stubs/hosts points the host names at 127.0.0.1.
// Run from /work/main as root (ports 80 and 443; -Dstub.http.port/-Dstub.https.port change them):
//   java -Dstub.keystore=/tmp/stub.p12 -Dstub.storepass=changeit stubs/server/StubServer.java [dataDir]
// The HTTPS keystore (api.example, graph.facebook.com) is made at build time and not committed:
//   keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias stub -dname CN=api.example
//     -ext SAN=dns:api.example,dns:graph.facebook.com -keystore /tmp/stub.p12 -storetype PKCS12
//     -storepass changeit -keypass changeit
// The client trusts it with -Djavax.net.ssl.trustStore=/tmp/stub.p12. Without a keystore only HTTP runs.
// dataDir (default <java.io.tmpdir>/stubserver) keeps uploads and rendered texts (served under /tmp/)
// devices.txt, the device registry's record, and stats.txt, the other apps' click counts.
import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.font.*;
import java.awt.geom.*;
import java.awt.image.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class StubServer {
	static final String G = "https://graph.facebook.com/", STATIC = "http://static.example/";
	static File dir, tmp;
	static final AtomicInteger ids = new AtomicInteger(900);
	static final List<String[]> creations = new CopyOnWriteArrayList<>(); // id,title,author,other,app,link,ext,url
	static final String[] CREATION_KEYS = {"id", "title", "author", "other", "app", "link", "ext", "url"};
	static final String[][] CATS = {{"1", "New"}, {"2", "Animals"}, {"3", "Faces"}, {"4", "Backgrounds"}, {"5", "Love"}};
	static final Map<String, String> SUBCATS = Map.of("1", "Fresh,Popular", "2", "Cats,Dogs,Birds",
			"3", "Hats,Glasses,Moustaches", "5", "Hearts,Roses");
	static final String[][] EFFECTS = {{"301", "Grayscale"}, {"302", "Invert"}, {"303", "Sepia"}, {"304", "Pixelate"},
			{"305", "Mirror"}};
	static final String[] PRESET_KEYS = {"id", "title", "font_id", "color", "color1", "color2", "texture_id", "stroke",
			"stroke_color", "stroke_width", "shadow", "shadow_size", "shadow_color", "glossy", "alignment",
			"transparency", "notsupported"};
	static final String[][] PRESETS = {
			{"11", "Sunset", "3", "gradient", "FFCC00", "FF3300", "", "true", "000000", "2", "blur", "1", "000000", "true", "center", "0", ""},
			{"12", "Comic", "14", "solid", "FFEE00", "000000", "", "true", "000000", "4", "solid", "0", "000000", "false", "center", "0", ""},
			{"13", "Ghost", "27", "solid", "FFFFFF", "000000", "", "false", "000000", "2", "blur", "2", "3355FF", "false", "left", "40", "zh,ja"},
			{"14", "Brick", "8", "texture", "FFFFFF", "000000", "1703", "true", "FFFFFF", "2", "none", "1", "000000", "false", "center", "0", ""},
			{"15", "Ocean", "21", "gradient", "00CCFF", "003399", "", "false", "000000", "2", "solid", "1", "000000", "true", "right", "0", ""},
			{"16", "Neon", "33", "solid", "FF33CC", "000000", "", "true", "FFFFFF", "1", "blur", "2", "FF33CC", "false", "center", "10", "th"}};
	static final String[] STYLES = {"", " Bold", " Italic", " Bold Italic"};
	static final Map<String, String> FB = new LinkedHashMap<>(); // graph id -> name
	static final Map<String, List<String>> FB_KIDS = new HashMap<>(); // user -> albums, album -> photos
	static final String FB_GONE = "100002023"; // Ana's album still lists this photo, deleted since: it answers an error
	static String[] families;

	public static void main(String[] a) throws Exception {
		System.setProperty("java.awt.headless", "true");
		dir = new File(a.length > 0 ? a[0] : System.getProperty("java.io.tmpdir") + "/stubserver");
		(tmp = new File(dir, "tmp")).mkdirs();
		families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		String[] apps = {"lanritro", "photomontager", "superbanner", "photofacer"};
		for (int i = 1; i <= 13; i++) { // pages of 4; the third is a video (its still is served as lg_<id>.jpg)
			String ext = i == 3 ? "mp4" : "jpg";
			creations.add(new String[]{"" + (500 + i), "Creation " + i, "Author " + i, i % 2 == 0 ? "Made on a rainy day" : "",
					apps[i % 4], i == 1 ? "http://studio.example/" : "", ext, "http://cdn.creations.example/feature/orig_" + (500 + i) + "." + ext});
		}
		String[][] users = {{"100001", "Stub User"}, {"100002", "Ana Friend"}, {"100003", "Ben Friend"}};
		for (String[] u : users) {
			FB.put(u[0], u[1]);
			for (int al = 1; al <= 2; al++) {
				String aid = u[0] + "0" + al;
				FB.put(aid, u[1].split(" ")[0] + (al == 1 ? "'s holidays" : "'s friends"));
				FB_KIDS.computeIfAbsent(u[0], k -> new ArrayList<>()).add(aid);
				for (int p = 1; p <= 3; p++) {
					FB.put(aid + p, "Photo " + p);
					FB_KIDS.computeIfAbsent(aid, k -> new ArrayList<>()).add(aid + p);
				}
			}
		}
		start(HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), Integer.getInteger("stub.http.port", 80)), 0));
		String ks = System.getProperty("stub.keystore", a.length > 1 ? a[1] : null);
		if (ks != null) {
			char[] pw = System.getProperty("stub.storepass", a.length > 2 ? a[2] : "changeit").toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(new File(ks), pw), pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), Integer.getInteger("stub.https.port", 443)), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			start(https);
		}
		System.out.println("StubServer data in " + dir);
	}

	static void start(HttpServer s) {
		s.createContext("/", StubServer::handle);
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		System.out.println("StubServer listening on " + s.getAddress());
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
			Map<String, String> q = query(raw);
			System.out.println(ex.getRequestMethod() + " " + host + path + (raw == null ? "" : "?" + raw));
			Matcher m;
			if (host.equals("graph.facebook.com")) graph(ex, path, q);
			else if (path.startsWith("/main/")) post(ex, "http://" + host + "/", path, q);
			else if ((m = Pattern.compile("/json/(\\w+)/([^/]+)").matcher(path)).matches()) json(ex, m.group(1), m.group(2), q);
			else if (path.equals("/creations.json")) {
				List<String> l = new ArrayList<>();
				for (String[] c : creations) l.add(obj(CREATION_KEYS, c));
				send(ex, 200, "application/json", "[" + String.join(",", page(l, num(q.get("page")), 4)) + "]");
			} else if (path.equals("/creations/new")) creationForm(ex, q);
			else if (path.equals("/creations/create")) {
				for (String[] c : creations) // the form names the uploaded creation by its url
					if (c[7].equals(q.get("url"))) { c[1] = q.getOrDefault("title", c[1]); c[2] = q.getOrDefault("author", c[2]); }
				ex.getResponseHeaders().set("Location", q.getOrDefault("redirect_to", "/"));
				send(ex, 302, "text/plain", "");
			} else if ((m = Pattern.compile("/devices/(create|delete)_mobile/1").matcher(path)).matches()) {
				Files.writeString(new File(dir, "devices.txt").toPath(), m.group(1) + " " + raw + "\n",
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				send(ex, 200, "application/json", "{\"data\":[{\"status\":\"ok\"}]}");
			} else if (path.startsWith("/stats/")) { // the other apps' click counter: each request kept in stats.txt
				Files.writeString(new File(dir, "stats.txt").toPath(), host + path + "?" + raw + "\n",
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				send(ex, 200, "text/plain", "ok");
			} else if (path.startsWith("/tmp/")) {
				File f = new File(tmp, new File(path).getName());
				if (f.exists()) send(ex, 200, f.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
				else send(ex, 404, "text/plain", "not found");
			} else if (path.matches(".*\\.(jpg|jpeg|png)")) image(ex, path);
			else if (path.endsWith(".mp4") || path.startsWith("/json/")) send(ex, 404, "text/plain", "not found");
			else send(ex, 200, "text/html", "<html><head><title>" + host + "</title></head><body><h1>" + host
					+ "</h1><p>Local page for " + esc(path) + "</p></body></html>");
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "error: " + e);
		}
	}

	// ---- JSON catalogues ----

	static void json(HttpExchange ex, String name, String pg, Map<String, String> q) throws IOException {
		List<String> l = new ArrayList<>();
		int size = 20;
		switch (name) {
			case "get_sticker" -> { // the page part is the sticker's id
				l.add(obj("effid", pg, "base", STATIC + "stickers/", "src", pg + ".png"));
				pg = "1";
			}
			case "sticker_cats" -> {
				for (String[] c : CATS) l.add(obj("catid", c[0], "name", c[1]));
				l.add(obj("name", "Seasons")); // an entry with no catid, which the app leaves out
			}
			case "sticker_subcats" -> {
				String cat = q.getOrDefault("catid", ""), names = SUBCATS.get(cat);
				if (names != null) for (String n : names.split(",")) l.add(obj("subcatid", cat + (l.size() + 1), "name", n));
				if (cat.equals("2")) l.add(obj("name", "Fish")); // no subcatid: the app leaves it out
			}
			case "stickers", "backgrounds" -> {
				boolean st = name.equals("stickers");
				String set = st ? q.getOrDefault("subcatid", "0") : q.containsKey("new") ? "new" : q.getOrDefault("cat", "popular");
				for (int i = 1; i <= 12; i++)
					l.add(obj("effid", set + "_" + i, "base", STATIC + name + "/", "src", set + "_" + i + (st ? ".png" : ".jpg")));
				size = 6;
			}
			case "effects" -> { for (String[] e : EFFECTS) l.add(obj("effid", e[0], "name", e[1])); }
			case "news" -> {
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy", Locale.US);
				long now = System.currentTimeMillis();
				l.add(obj("id", "1", "created_at", df.format(new Date(now)), "type_message", "info", "title", "New stickers",
						"message", "Fresh sticker packs are ready to use.", "follow_url", "http://studio.example/",
						"target", "android", "other", ""));
				l.add(obj("id", "2", "created_at", df.format(new Date(now - 2 * 86400000L)), "type_message", "update",
						"title", "Update available", "message", "Version 99.0 brings new effects.",
						"follow_url", "market://details?id=com.lanritro", "target", "lanritro@android", "other", "99.0"));
			}
			case "other_apps" -> {
				boolean amazon = "amazon".equals(q.get("platform"));
				for (String app : new String[]{"Lanritro", "PhotoMontager", "SuperBanner", "PhotoFacer"}) {
					String id = app.toLowerCase(Locale.US);
					l.add(obj("app", app, "image_url", "http://cdn.vendor.example/cdn/images/apps/" + id + ".png",
							"follow_url", (amazon ? "amzn://apps/android?p=com." : "market://details?id=com.") + id,
							"stats_url", "http://api.otherapps.example/stats/click?app=" + id + "&from=" + q.get("app"),
							"description", app + " for your photos"));
				}
			}
			case "fonts" -> {
				for (int i = 1; i <= 44; i++) {
					String id = "" + (i <= 41 ? i : i + 62); // 1..41, then 104..106 (the locale defaults)
					Font f = fontFor(id);
					l.add(obj("title", f.getFamily() + STYLES[f.getStyle()], "effid", id, "notsupported", i % 4 == 0 ? "zh,ja,kr,th" : ""));
				}
				l.add(40, obj("title", "Untitled", "effid", "90")); // no notsupported: the app leaves it out

				size = 12;
			}
			case "bubbles" -> { // shapes as bubble() draws them
				for (int i = 1; i <= 8; i++) l.add(obj("title", new String[]{"Square", "Round", "Cloud"}[("" + i).hashCode() % 3] + " " + i, "effid", "" + i));
				l.add(5, obj("title", "Torn")); // no effid: the app leaves it out
				size = 4;
			}
			case "banner" -> { for (int i = 1; i <= 12; i++) l.add(obj("title", "Texture " + i, "effid", "" + (1700 + i))); size = 6; }
			case "banner_presets" -> { for (String[] p : PRESETS) l.add(obj(PRESET_KEYS, p)); size = 4; }
			default -> { send(ex, 404, "application/json", "{\"data\":[]}"); return; }
		}
		send(ex, 200, "application/json", data(page(l, num(pg), size)));
	}

	static void creationForm(HttpExchange ex, Map<String, String> q) throws IOException {
		String url = esc(q.getOrDefault("url", "")), to = esc(q.getOrDefault("redirect_to", "/"));
		send(ex, 200, "text/html", "<html><head><title>Share your creation</title></head><body><h1>Share your creation</h1>"
				+ "<img src=\"" + url + "\" width=\"240\"><form action=\"/creations/create\" method=\"get\">"
				+ "<input type=\"hidden\" name=\"url\" value=\"" + url + "\"><input type=\"hidden\" name=\"redirect_to\" value=\"" + to + "\">"
				+ "<p><input name=\"title\" placeholder=\"Title\"></p><p><input name=\"author\" placeholder=\"Your name\"></p>"
				+ "<p><input type=\"submit\" value=\"Send\"></p></form></body></html>");
	}

	// ---- graph.facebook.com ----

	static void graph(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		String[] seg = path.substring(1).split("/");
		String id = seg[0].equals("me") ? "100001" : seg[0], edge = seg.length > 1 ? seg[1] : "";
		List<String> kids = FB_KIDS.getOrDefault(id, List.of()), l = new ArrayList<>();
		if (!FB.containsKey(id) || id.equals(FB_GONE))
			graphError(ex, "Unsupported get request. Object with ID '" + seg[0] + "' does not exist.", "GraphMethodException", 100);
		else if (edge.equals("picture")) { // public, like the real one (which redirects to its CDN)
			String type = q.getOrDefault("type", "");
			int w = type.equals("source") ? 640 : type.equals("large") ? 200 : 130;
			sendImage(ex, solid(w, type.equals("source") ? 480 : w, hue("fb" + id)), false, null);
		} else if (q.getOrDefault("access_token", "").isEmpty())
			graphError(ex, "An active access token must be used to query information about the current user.", "OAuthException", 2500);
		else if (edge.isEmpty()) send(ex, 200, "application/json", obj("id", id, "name", FB.get(id)));
		else if (edge.equals("friends") && id.equals("100001")) {
			for (String f : FB.keySet()) if (f.length() == 6 && !f.equals(id)) l.add(obj("id", f, "name", FB.get(f)));
			send(ex, 200, "application/json", data(l));
		} else if (edge.equals("albums") && id.length() == 6) {
			for (String k : kids) l.add(obj("id", k, "name", FB.get(k), "cover_photo", FB_KIDS.get(k).get(0)));
			send(ex, 200, "application/json", data(l));
		} else if (edge.equals("photos") && id.length() == 8) {
			for (String k : kids) l.add(obj("id", k, "name", FB.get(k), "picture", G + k + "/picture", "source", G + k + "/picture?type=source"));
			send(ex, 200, "application/json", data(l));
		} else graphError(ex, "Unknown path components: /" + edge, "OAuthException", 2500);
	}

	// Sent as 404: the JDK's HttpURLConnection raises FileNotFoundException (which the SDK answers by
	// reading the error stream, as Android's does for any code >= 400) only for 404 and 410.
	static void graphError(HttpExchange ex, String msg, String type, int code) throws IOException {
		send(ex, 404, "application/json", "{\"error\":{\"message\":" + str(msg) + ",\"type\":" + str(type) + ",\"code\":" + code + "}}");
	}

	// ---- POSTs to the processing server (Constants.ServerPage and its mirrors) ----

	static void post(HttpExchange ex, String root, String path, Map<String, String> q) throws IOException {
		Map<String, byte[]> f = form(ex, q);
		byte[] image = f.get("image");
		switch (path) {
			case "/main/effect" -> {
				String e = text(f, "effid");
				if (image == null || Arrays.stream(EFFECTS).noneMatch(x -> x[0].equals(e))) send(ex, 400, "text/plain", "unknown effect or no image");
				else sendImage(ex, effect(ImageIO.read(new ByteArrayInputStream(image)), e), true, null);
			}
			case "/main/upload" -> {
				int id = ids.incrementAndGet();
				Files.write(new File(tmp, "0_" + id + "_0.jpg").toPath(), encode(ImageIO.read(new ByteArrayInputStream(image)), false));
				creations.add(new String[]{"" + id, "Creation " + id, "Lanritro user", "", "lanritro", "", "jpg", root + "tmp/0_" + id + "_0.jpg"});
				answerUrl(ex, root, id);
			}
			case "/main/create_superbanner" -> {
				Map<String, String> p = new HashMap<>();
				for (String k : f.keySet()) p.put(k, text(f, k));
				int id = ids.incrementAndGet();
				String t = p.getOrDefault("text[text]", ""); // marker texts for the failures: the render fails, the PNG is missing
				if (t.equals("#fail-post")) { send(ex, 500, "text/plain", "render failed"); return; }
				if (t.equals("#fail-download")) id = -id; // a name never written
				else Files.write(new File(tmp, "1_" + id + ".png").toPath(), encode(render(p), true));
				answerUrl(ex, root, id);
			}
			default -> send(ex, 404, "text/plain", "not found");
		}
	}

	// The callers read the Content-Type header "<root>&<name>&<prefix>" and then download
	// <root>tmp/0_<prefix>_0.jpg (SendToFeatured) or <root>tmp/1_<name>.png (AddText).
	static void answerUrl(HttpExchange ex, String root, int id) throws IOException {
		send(ex, 200, root + "&" + id + "&" + id, "ok");
	}

	static Map<String, byte[]> form(HttpExchange ex, Map<String, String> q) throws IOException {
		Map<String, byte[]> m = new HashMap<>();
		q.forEach((k, v) -> m.put(k, v.getBytes(StandardCharsets.UTF_8)));
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] raw = ex.getRequestBody().readAllBytes();
		String body = new String(raw, StandardCharsets.ISO_8859_1); // one char a byte
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (!b.find()) // urlencoded
			query(new String(raw, StandardCharsets.UTF_8)).forEach((k, v) -> m.put(k, v.getBytes(StandardCharsets.UTF_8)));
		else
			for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
				int h = part.indexOf("\r\n\r\n");
				Matcher n = Pattern.compile("(?:^|[; ])name=\"([^\"]*)\"", Pattern.MULTILINE).matcher(h < 0 ? "" : part.substring(0, h));
				if (n.find()) m.put(n.group(1), part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		return m;
	}

	// ---- images ----

	static void image(HttpExchange ex, String path) throws IOException {
		String id = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.\\w+$", "");
		Matcher m = Pattern.compile("/feature/(md_|lg_|orig_)?(\\w+)\\.jpg").matcher(path);
		File up = m.matches() ? new File(tmp, "0_" + m.group(2) + "_0.jpg") : null;
		if (up != null && up.exists()) { // a creation uploaded through /main/upload
			send(ex, 200, "image/jpeg", Files.readAllBytes(up.toPath()));
			return;
		}
		boolean font = path.contains("font_previews/"), sticker = path.contains("/stickers/"),
				small = path.contains("preview") || path.contains("/md_") || path.contains("/apps/");
		BufferedImage img = sticker ? new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB)
				: solid(font ? 420 : small ? 130 : 640, font ? 70 : small ? 130 : 480, small ? Color.WHITE : hue(path));
		Graphics2D g = hq(img.createGraphics());
		if (font) { // the font's name written in it
			g.setFont(fontFor(id).deriveFont(30f));
			g.setColor(Color.BLACK);
			g.drawString(g.getFont().getFamily() + STYLES[g.getFont().getStyle()], 10, 48);
		} else if (path.contains("bubbles_previews/")) bubble(g, id, 10, 15, 110, 80, 25);
		else if (path.contains("photoscripter_previews/")) {
			g.setPaint(new TexturePaint(texture(id), new Rectangle(0, 0, 64, 64)));
			g.fillRect(0, 0, 130, 130);
		} else if (path.contains("superbanner_presets_previews/") && preset(id) != null) img = render(presetParams(preset(id), preset(id)[1]));
		else if (path.contains("effect_previews/") && Arrays.stream(EFFECTS).anyMatch(x -> x[0].equals(id))) {
			g.setPaint(new GradientPaint(0, 0, hue(id), 130, 130, hue(id + "b")));
			g.fillRect(0, 0, 130, 130);
			g.setColor(Color.WHITE);
			g.fillOval(35, 35, 60, 60);
			img = effect(img, id);
		} else if (sticker) { // a disc on transparency
			g.setColor(hue(path));
			g.fillOval(10, 10, 180, 180);
			g.setColor(hue(path).darker());
			g.setStroke(new BasicStroke(8));
			g.drawOval(10, 10, 180, 180);
		} else if (small) {
			g.setColor(hue(path));
			g.fillRect(0, 0, 130, 130);
		}
		g.dispose();
		// Sticker bytes go out untyped: Adjust.bringSticker reads them with URL.getContent(), which on
		// the JDK turns image/* into an ImageProducer instead of the InputStream Android gives.
		sendImage(ex, img, path.endsWith(".png"), sticker ? "application/octet-stream" : null);
	}

	static BufferedImage effect(BufferedImage in, String effid) {
		int w = in.getWidth(), h = in.getHeight(), bs = Math.max(2, Math.max(w, h) / 32);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int c = in.getRGB(x, y), a = c >>> 24, r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
				switch (effid) {
					case "301" -> r = g = b = (r * 299 + g * 587 + b * 114) / 1000;
					case "302" -> { r = 255 - r; g = 255 - g; b = 255 - b; }
					case "303" -> {
						int sr = (int) (.393 * r + .769 * g + .189 * b), sg = (int) (.349 * r + .686 * g + .168 * b);
						b = Math.min(255, (int) (.272 * r + .534 * g + .131 * b));
						r = Math.min(255, sr);
						g = Math.min(255, sg);
					}
					case "304" -> c = in.getRGB(Math.min(w - 1, x / bs * bs + bs / 2), Math.min(h - 1, y / bs * bs + bs / 2));
					default -> c = in.getRGB(w - 1 - x, y); // 305, mirror
				}
				out.setRGB(x, y, effid.compareTo("304") >= 0 ? c : a << 24 | r << 16 | g << 8 | b); // 304, 305 move pixels
			}
		return out;
	}

	// The text image AddText asks for: its fields text[text], text[font], text[alignment], text[color]
	// (+ text[color2] for a gradient, or text[texture]), text[transparency], text[shadow]/_size/_color,
	// text[strokewidth]/text[strokecolor], text[glossy], text[bubble_id], no_bg.
	static BufferedImage render(Map<String, String> p) {
		Font font = fontFor(p.getOrDefault("text[font]", "9"));
		FontRenderContext frc = new FontRenderContext(null, true, true);
		String[] lines = p.getOrDefault("text[text]", "").split("\r?\n");
		LineMetrics lm = font.getLineMetrics("Ag", frc);
		GlyphVector[] gv = new GlyphVector[lines.length];
		double maxW = 1;
		for (int i = 0; i < lines.length; i++) {
			gv[i] = font.createGlyphVector(frc, lines[i]);
			maxW = Math.max(maxW, gv[i].getLogicalBounds().getWidth());
		}
		Path2D shape = new Path2D.Float();
		String al = p.getOrDefault("text[alignment]", "center");
		for (int i = 0; i < lines.length; i++) {
			double w = gv[i].getLogicalBounds().getWidth();
			float x = (float) (al.equals("left") ? 0 : al.equals("right") ? maxW - w : (maxW - w) / 2);
			shape.append(gv[i].getOutline(x, lm.getAscent() + i * lm.getHeight()), false);
		}
		int sw = 3 * num(p.getOrDefault("text[strokewidth]", "0")), off = 0, tail = 0;
		String shadow = p.get("text[shadow]"), bubble = p.get("text[bubble_id]");
		if (shadow != null) off = switch (p.getOrDefault("text[shadow_size]", "normal")) { case "small" -> 3; case "large" -> 10; default -> 6; };
		int pad = sw + 2 * off + (bubble != null ? 50 : 12);
		if (bubble != null) tail = 40;
		int W = (int) maxW + 2 * pad, H = (int) (lm.getHeight() * lines.length) + 2 * pad + tail;
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = hq(img.createGraphics());
		if (!"true".equals(p.get("no_bg"))) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, W, H);
		}
		if (bubble != null) bubble(g, bubble, 6, 6, W - 12, H - 12 - tail, tail);
		BufferedImage layer = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D t = hq(layer.createGraphics());
		if (off > 0) {
			BufferedImage sh = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D s = hq(sh.createGraphics());
			s.translate(pad + off, pad + off);
			s.setColor(color(p.get("text[shadow_color]")));
			s.fill(shape);
			if (sw > 0) {
				s.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				s.draw(shape);
			}
			s.dispose();
			t.drawImage(shadow.equals("blur") ? blur(sh, off) : sh, 0, 0, null);
		}
		t.translate(pad, pad);
		if (sw > 0) {
			t.setColor(color(p.get("text[strokecolor]")));
			t.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			t.draw(shape);
		}
		Rectangle2D b = shape.getBounds2D();
		if (p.containsKey("text[texture]")) t.setPaint(new TexturePaint(texture(p.get("text[texture]")), new Rectangle(0, 0, 64, 64)));
		else if (p.containsKey("text[color2]"))
			t.setPaint(new GradientPaint(0, (float) b.getMinY(), color(p.get("text[color]")), 0, (float) b.getMaxY(), color(p.get("text[color2]"))));
		else t.setPaint(color(p.get("text[color]")));
		t.fill(shape);
		if ("yes".equals(p.get("text[glossy]"))) {
			t.setClip(shape);
			t.setPaint(new GradientPaint(0, (float) b.getMinY(), new Color(255, 255, 255, 180), 0, (float) b.getCenterY(), new Color(255, 255, 255, 0)));
			t.fill(new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight() / 2));
		}
		t.dispose();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1 - num(p.getOrDefault("text[transparency]", "0")) / 100f));
		g.drawImage(layer, 0, 0, null);
		g.dispose();
		return img;
	}

	static Map<String, String> presetParams(String[] r, String text) {
		Map<String, String> p = new HashMap<>(Map.of("text[text]", text, "no_bg", "true", "text[font]", r[2],
				"text[alignment]", r[14], "text[transparency]", r[15], "text[glossy]", r[13].equals("true") ? "yes" : "no"));
		switch (r[3]) {
			case "gradient" -> { p.put("text[color]", r[4]); p.put("text[color2]", r[5]); }
			case "texture" -> p.put("text[texture]", r[6]);
			default -> p.put("text[color]", r[4]);
		}
		if (r[7].equals("true")) { p.put("text[strokewidth]", r[9]); p.put("text[strokecolor]", r[8]); }
		if (!r[10].equals("none")) {
			p.put("text[shadow]", r[10]);
			p.put("text[shadow_size]", new String[]{"small", "normal", "large"}[num(r[11])]);
			p.put("text[shadow_color]", r[12]);
		}
		return p;
	}

	static String[] preset(String id) {
		return Arrays.stream(PRESETS).filter(p -> p[0].equals(id)).findFirst().orElse(null);
	}

	static void bubble(Graphics2D g, String id, int x, int y, int w, int h, int tail) {
		int k = Math.abs(id.hashCode()) % 3;
		Area a = new Area(new RoundRectangle2D.Float(x, y, w, h, k == 0 ? 16 : 60, k == 0 ? 16 : 60));
		if (k == 2) { // thought bubble: two small circles below
			a.add(new Area(new Ellipse2D.Float(x + w / 5f, y + h + 2, tail / 2f, tail / 2f)));
			a.add(new Area(new Ellipse2D.Float(x + w / 8f, y + h + tail / 1.6f, tail / 3f, tail / 3f)));
		} else a.add(new Area(new Polygon(new int[]{x + w / 5, x + w / 5 + tail, x + w / 8}, new int[]{y + h - 4, y + h - 4, y + h + tail}, 3)));
		g.setColor(Color.WHITE);
		g.fill(a);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(4));
		g.draw(a);
	}

	static BufferedImage blur(BufferedImage src, int r) {
		float[] k = new float[2 * r + 1];
		Arrays.fill(k, 1f / k.length);
		BufferedImage h = new ConvolveOp(new Kernel(k.length, 1, k), ConvolveOp.EDGE_NO_OP, null).filter(src, null);
		return new ConvolveOp(new Kernel(1, k.length, k), ConvolveOp.EDGE_NO_OP, null).filter(h, null);
	}

	static BufferedImage texture(String id) { // a 64x64 checker in two shades of the id's colour
		BufferedImage t = solid(64, 64, hue("texture" + id));
		Graphics2D g = t.createGraphics();
		g.setColor(hue("texture" + id).darker().darker());
		g.fillRect(0, 0, 32, 32);
		g.fillRect(32, 32, 32, 32);
		g.dispose();
		return t;
	}

	// A catalogue font id picks one of this machine's font families and a style.
	static Font fontFor(String id) {
		int n = id.matches("\\d{1,9}") ? Integer.parseInt(id) : Math.abs(id.hashCode());
		return new Font(families[n % families.length], (n / families.length) % 4, 72);
	}

	static Color color(String hex) { // "RRGGBB" (or "AARRGGBB", whose alpha is dropped)
		return hex == null ? Color.WHITE : new Color(Integer.parseInt(hex.substring(Math.max(0, hex.length() - 6)), 16));
	}

	static Color hue(String s) { return Color.getHSBColor((s.hashCode() & 0xffff) / 65536f, 0.55f, 0.9f); }

	static BufferedImage solid(int w, int h, Color c) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	static Graphics2D hq(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		return g;
	}

	static byte[] encode(BufferedImage img, boolean png) throws IOException {
		if (!png && img.getType() != BufferedImage.TYPE_INT_RGB) { // JPEG has no alpha: flatten on white
			BufferedImage rgb = solid(img.getWidth(), img.getHeight(), Color.WHITE);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			img = rgb;
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, png ? "png" : "jpg", o);
		return o.toByteArray();
	}

	static void sendImage(HttpExchange ex, BufferedImage img, boolean png, String type) throws IOException {
		send(ex, 200, type != null ? type : png ? "image/png" : "image/jpeg", encode(img, png));
	}

	// ---- plumbing ----

	// The header goes into Headers' map as spelled: Headers.set would send "Content-type", and the app
	// matches the name "Content-Type" case-sensitively (AddText/SendToFeatured.getImageURL).
	@SuppressWarnings({"unchecked", "removal"})
	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		try {
			java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
			((Map<String, List<String>>) u.getObject(ex.getResponseHeaders(), u.objectFieldOffset(Headers.class.getDeclaredField("map"))))
					.put("Content-Type", List.of(type));
		} catch (ReflectiveOperationException e) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(body); }
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null && !raw.isEmpty())
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	static String text(Map<String, byte[]> f, String k) { return f.containsKey(k) ? new String(f.get(k), StandardCharsets.UTF_8) : ""; }

	static int num(String s) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 1; }
	}

	static List<String> page(List<String> all, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
	}

	static String data(List<String> items) { return "{\"data\":[" + String.join(",", items) + "]}"; }

	static String obj(String[] keys, String[] values) {
		String[] kv = new String[keys.length * 2];
		for (int i = 0; i < keys.length; i++) { kv[2 * i] = keys[i]; kv[2 * i + 1] = values[i]; }
		return obj(kv);
	}

	static String obj(String... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) b.append(i > 0 ? "," : "").append(str(kv[i])).append(':').append(str(kv[i + 1]));
		return b.append('}').toString();
	}

	static String str(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""; }
	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
