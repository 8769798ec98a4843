/*
 * Serves map tiles for the tile type set in gis.json, either by proxying a remote tile service or
 * by reading image files from disk. init picks a factory for one Tile subclass; if init has not
 * run or the type is unknown, index answers 404. Each request gets a fresh Tile whose subclass
 * builds a URL or path from the request's lyrs, x, y and z parameters. proxy sends the request's
 * method, headers and body out, and copies the upstream status, headers and body back.
 */
package com.jalrorio.web.lte.action;

import com.jalrorio.gis.tiles.Bound;
import com.jalrorio.gis.tiles.TileUtils;
import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.Const;
import com.jalrorio.web.lte.mvc.ReqContext;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class TileAction {
	private Logger log = Logger.getLogger(this.getClass());

	// one action instance serves all requests, so each request renders with a Tile of its own
	private Supplier<Tile> tile;

	public void init() {
		switch (Const.tileType()) {
		case "google":
			tile = GoogleTile::new;
			break;
		case "amap":
			tile = AmapTile::new;
			break;
		case "wms":
			tile = WmsTile::new;
			break;
		case "file":
			tile = FileTile::new;
			break;
		case "offline":
			tile = OffTile::new;
			break;
		default:
			break;
		}
	}

	public void index(ReqContext rc) throws IOException {
		// no tile.type that init knows
		if (tile == null) {
			rc.not_found();
			return;
		}
		tile.get().render(rc);
	}

	private class Tile {
		protected String strUrl;
		protected String lyrs;
		protected int x;
		protected int y;
		protected int z;

		/**
		 * x, y and z are unboxed from paramToInt, so a missing coordinate throws before any URL is
		 * built.
		 */
		public void render(ReqContext rc) {
			strUrl = Const.tileUrl();
			lyrs = rc.param("lyrs");
			x = rc.paramToInt("x");
			y = rc.paramToInt("y");
			z = rc.paramToInt("z");
		}

		/**
		 * Only lyrs equal to m, in any case, means a png roadmap; every other value, including
		 * null, means a jpg satellite layer. The three helpers agree on that split.
		 */
		protected String format(String lyrs) {
			return "m".equalsIgnoreCase(lyrs) ? "png" : "jpg";
		}
		protected String layer(String lyrs) {
			return "m".equalsIgnoreCase(lyrs) ? "roadmap" : "satellite";
		}
		protected String mime(String lyrs) {
			return "m".equalsIgnoreCase(lyrs) ? "image/png" : "image/jpeg";
		}

		protected void proxy(HttpServletRequest request, HttpServletResponse response, String strUrl) {
			HttpURLConnection con = null;
			try {
				URL url = new URL(strUrl);
				log.info("Fetching >" + url.toString());
				con = (HttpURLConnection) url.openConnection();
				String methodName = request.getMethod();
				con.setRequestMethod(methodName);
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setUseCaches(false);
				// This setting is static, so it applies to every HttpURLConnection in the JVM, not
				// just this one.
				HttpURLConnection.setFollowRedirects(false);
				Enumeration<?> e = request.getHeaderNames();
				String headerName = "";
				while (e.hasMoreElements()) {
					headerName = e.nextElement().toString();
					// the client's credentials for this server stay here
					if ("Cookie".equalsIgnoreCase(headerName) || "Authorization".equalsIgnoreCase(headerName)) {
						continue;
					}
					con.setRequestProperty(headerName, request.getHeader(headerName));
				}
				con.connect();
				if ("POST".equalsIgnoreCase(methodName)) {
					IOUtils.copy(request.getInputStream(), con.getOutputStream());
				}
				int statusCode = con.getResponseCode();
				// A non-200 upstream answer is only logged, and the method returns without writing
				// a status, headers or body.
				if (statusCode != 200) {
					log.error("TileAction->proxy, Fetching >" + url.toString() + ";http_code:" + statusCode);
					return;
				}
				response.setStatus(statusCode);
				Map.Entry<?, ?> mapEntry = null;
				for (Iterator<?> i = con.getHeaderFields().entrySet().iterator(); i.hasNext();) {
					mapEntry = (Map.Entry<?, ?>) i.next();
					// the status line comes with a null key
					if (mapEntry.getKey() == null) {
						continue;
					}
					// Only the first value of each upstream header is copied.
					response.setHeader(mapEntry.getKey().toString(), ((List<?>) mapEntry.getValue()).get(0).toString());
				}
				IOUtils.copy(con.getInputStream(), response.getOutputStream());
			} catch (Exception e) {
				log.error("TileAction->proxy, failt to Fetching tile error>" + e.getMessage());
			} finally {
				if (Objects.nonNull(con)) {
					con.disconnect();
				}
			}
		}
	}

	private class OffTile extends Tile {

		@Override
		public void render(ReqContext rc) {
			super.render(rc);
			// Appends layer/z/x/y.format directly to the configured URL, so lyrs=m, z=3, x=5, y=2
			// adds roadmap/3/5/2.png. The configured URL therefore needs its own trailing slash.
			strUrl += String.format("%s/%s/%s/%s.%s", layer(lyrs), z, x, y, format(lyrs));
			proxy(rc.request(), rc.response(), strUrl);
		}
	}

	private class FileTile extends Tile {

		@Override
		public void render(ReqContext rc) {
			super.render(rc);
			OutputStream out;
			try {
				out = rc.response().getOutputStream();
				// Uses the same layer/z/x/y.format layout as a local file path, then decodes the
				// image and re-encodes it in that format to the response.
				strUrl += String.format("%s/%s/%s/%s.%s", layer(lyrs), z, x, y, format(lyrs));
				File file = new File(strUrl);

				rc.response().setContentType(mime(lyrs));
				final BufferedImage bi = ImageIO.read(file);
				ImageIO.write(bi, format(lyrs), out);
				out.flush();
				out.close();
			} catch (Exception e) {
				log.error("FileTile->render, failt to load map tiles " + e);
			}
		}
	}

	private class GoogleTile extends Tile {

		@Override
		public void render(ReqContext rc) {
			super.render(rc);
			// Appends the pairs as lyrs=s&x=5&y=2&z=3, so the configured URL must end where a
			// query pair can follow.
			strUrl += String.format("%s&x=%s&y=%s&z=%s", "lyrs=" + lyrs, x, y, z);
			proxy(rc.request(), rc.response(), strUrl);
		}
	}

	private class AmapTile extends Tile {
		@Override
		public void render(ReqContext rc) {
			super.render(rc);
			// Only x, y and z are added, each after an ampersand, so lyrs plays no part in this
			// URL.
			strUrl += String.format("&x=%s&y=%s&z=%s", x, y, z);
			proxy(rc.request(), rc.response(), strUrl);
		}
	}

	private class WmsTile extends Tile {

		@Override
		public void render(ReqContext rc) {
			super.render(rc);
			// The tile's bounds become the bbox of a 256-pixel WMS GetMap request. srs defaults to
			// EPSG:3857 when the parameter is missing or empty.
			Bound bound = TileUtils.tile2Bounds(x, y, z);
			String srs = StringUtils.isEmpty(rc.param("srs")) ? "EPSG:3857" : rc.param("srs");
			strUrl += String.format("?request=GetMap&layers=%s&bbox=%s&width=256&height=256&srs=%s&Format=image/png&transparent=true", lyrs,
					bound.toString(), srs);
			proxy(rc.request(), rc.response(), strUrl);
		}
	}

}
