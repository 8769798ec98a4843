// Stand-in for the remote tile/WMS server behind tile.url in etc/gis.json, for local runs and tests.
// Draws each requested tile (its coordinates or bbox written on it) instead of serving real maps:
//   google/amap  ?lyrs=m|s&x=X&y=Y&z=Z                 (lyrs m or absent: png, else jpg)
//   offline      /<layer>/<z>/<x>/<y>.<png|jpg>
//   wms          ?request=GetMap&layers=&bbox=&width=&height=&srs=&format=image/png|image/jpeg
// Start: java stubs/TileServer.java <port>   (listens on 127.0.0.1 only, JDK only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class TileServer {
	private static final Pattern OFFLINE = Pattern.compile(".*/([^/]+)/(\\d+)/(\\d+)/(\\d+)\\.(png|jpg)");

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", TileServer::handle);
		server.start();
		System.out.println("TileServer listening on http://127.0.0.1:" + port + "/");
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Matcher m = OFFLINE.matcher(ex.getRequestURI().getPath());
			if (q.containsKey("request")) {
				// Only GetMap is answered; a WMS server under the OGC standard also answers
				// GetCapabilities, which gets a 400 here.
				if (!"GetMap".equalsIgnoreCase(q.get("request"))) {
					throw new IllegalArgumentException("only request=GetMap is served");
				}
				String format = get(q, "format").toLowerCase(Locale.ROOT);
				String ext = format.equals("image/png") ? "png" : format.matches("image/jpe?g") ? "jpg" : null;
				String[] bbox = get(q, "bbox").split(",");
				int w = Integer.parseInt(get(q, "width"));
				int h = Integer.parseInt(get(q, "height"));
				if (ext == null || bbox.length != 4 || w < 1 || h < 1 || w > 4096 || h > 4096) {
					throw new IllegalArgumentException("bad format, bbox, width or height");
				}
				for (String c : bbox) {
					Double.parseDouble(c);
				}
				send(ex, ext, w, h, "WMS " + get(q, "layers"), get(q, "srs"), "minx " + bbox[0], "miny " + bbox[1],
						"maxx " + bbox[2], "maxy " + bbox[3]);
			} else if (q.containsKey("x") || q.containsKey("y") || q.containsKey("z")) {
				String lyrs = q.getOrDefault("lyrs", "m");
				int x = Integer.parseInt(get(q, "x"));
				int y = Integer.parseInt(get(q, "y"));
				int z = Integer.parseInt(get(q, "z"));
				send(ex, "m".equalsIgnoreCase(lyrs) ? "png" : "jpg", 256, 256, "lyrs " + lyrs, "z " + z, "x " + x, "y " + y);
			} else if (m.matches()) {
				send(ex, m.group(5), 256, 256, "offline " + m.group(1), "z " + m.group(2), "x " + m.group(3), "y " + m.group(4));
			} else {
				throw new IllegalArgumentException("not a tile, offline tile or WMS GetMap request");
			}
		} catch (RuntimeException e) {
			byte[] body = ("400 Bad Request: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(400, body.length);
			ex.getResponseBody().write(body);
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				if (!kv[0].isEmpty()) {
					q.put(kv[0].toLowerCase(Locale.ROOT), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
		}
		return q;
	}

	private static String get(Map<String, String> q, String key) {
		String v = q.get(key);
		if (v == null || v.isEmpty()) {
			throw new IllegalArgumentException("missing " + key);
		}
		return v;
	}

	private static void send(HttpExchange ex, String ext, int w, int h, String... lines) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((String.join("", lines).hashCode() & 0xff) / 255f, 0.15f, 0.95f)));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, w - 1, h - 1);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 8, 20 + i * 16);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, ext, out);
		ex.getResponseHeaders().set("Content-Type", ext.equals("png") ? "image/png" : "image/jpeg");
		ex.sendResponseHeaders(200, out.size());
		ex.getResponseBody().write(out.toByteArray());
	}
}
