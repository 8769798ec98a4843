/*
 * End-to-end tests of the web server as bin/start.sh runs it. up() turns the test classes folder
 * into a bundle whose activator is ItModule, starts the TileServer stub, and starts one server in
 * a fresh home; every test reaches that server through the static port. Requests go through
 * helpers that send with a 30-second timeout and assert the status: body expects 200, loc expects
 * 302. All of them use one client whose cookie store keeps a single session across tests. tiles()
 * starts further servers with other tile settings and stops its own, and down() stops whatever is
 * still in PROCS.
 */
package com.jalrorio.web.lte.it;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.*;
import javax.imageio.ImageIO;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The HTTP jobs of 002_lte against bin/start.sh (Equinox) with a test home and the module bundle ItModule. */
class LteHttpTest {
	/**
	 * The CookieManager sends cookies the server set back on later requests, so /it/sys and
	 * /itw/m/sys see the same session and reqContext's second call can see what its first call
	 * left.
	 */
	static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	/**
	 * Processes in start order; tiles() relies on its own server being the last one added when it
	 * removes and stops it.
	 */
	static final List<Process> PROCS = new ArrayList<>();
	@TempDir
	static Path tmp;
	/**
	 * tc is the folder ItModule was loaded from, root is three parents above it and holds bin/ and
	 * stubs/, and jt becomes every server's java.io.tmpdir.
	 */
	static Path tc, root, jt;
	static int port, tilePort;

	@BeforeAll
	static void up() throws Exception {
		// The code source must be a folder, not a jar, because a manifest is written into it
		// below.
		tc = Path.of(ItModule.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		root = tc.getParent().getParent().getParent();
		Files.createDirectories(tc.resolve("META-INF"));
		// With this manifest the folder is a bundle that start.sh can install; Import-Package must
		// name every package of the server that ItModule uses.
		Files.writeString(tc.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: lte.it\nBundle-Version: 1.0.0\nBundle-Activator: " + ItModule.class.getName()
				+ "\nImport-Package: org.osgi.framework,com.jalrorio.web,com.jalrorio.web.lte,com.jalrorio.web.lte.aop,com.jalrorio.web.lte.db,"
				+ "com.jalrorio.web.lte.db.dialect,com.jalrorio.web.lte.mvc,com.jalrorio.web.lte.utils\n");
		// Created before any server starts, because start() passes it as java.io.tmpdir.
		jt = Files.createDirectories(tmp.resolve("jt"));
		tilePort = free();
		// Runs the stub as a single-file source program, with its output in tmp/out.log.
		run(tmp, new ProcessBuilder("java", root + "/stubs/TileServer.java", "" + tilePort));
		// The module folder is given relative to root, since start.sh runs from root.
		port = start("google", "http://127.0.0.1:" + tilePort + "/vt?", root.relativize(tc).toString());
		// The stub may still be compiling its source after the server is up, so tests wait until
		// its port accepts a connection.
		await(() -> {
			try (Socket s = new Socket("127.0.0.1", tilePort)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@AfterAll
	static void down() {
		PROCS.forEach(LteHttpTest::stop);
	}

	/**
	 * Binding port 0 lets the OS pick a free port; the socket is closed again so that a child
	 * process can bind the number.
	 */
	static int free() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Process run(Path dir, ProcessBuilder pb) throws IOException {
		// Output and errors go to one file, out.log in dir; start() puts that file into its
		// failure message.
		Process p = pb.redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		PROCS.add(p);
		return p;
	}

	static void stop(Process p) {
		// start.sh runs under bash and starts java itself, so the server JVM is a descendant and
		// would keep running if only the shell were destroyed.
		p.descendants().forEach(ProcessHandle::destroy);
		p.destroy();
		try {
			// Allows 20 seconds for a normal exit, then kills the process; an interrupt also kills
			// it at once.
			if (!p.waitFor(20, java.util.concurrent.TimeUnit.SECONDS))
				p.destroyForcibly();
		} catch (InterruptedException e) {
			p.destroyForcibly();
		}
	}

	/**
	 * A home with etc/ and webapps/, then bin/start.sh on it from the project folder (bundles relative to
	 * it); waits until /index (or the module's /it/zero) answers.
	 */
	static int start(String tileType, String tileUrl, String... bundles) throws Exception {
		// Each call gets its own home under tmp, so servers started by tiles() run beside the
		// shared one with their own etc/ and out.log.
		Path home = Files.createTempDirectory(tmp, "home"), etc = Files.createDirectories(home.resolve("etc"));
		Files.createDirectories(home.resolve("webapps"));
		int p = free();
		Files.writeString(etc.resolve("web.properties"),
				"web.port=" + p + "\nsession.timeout=30\ncache.switch=true\nweb.index=/index\n");
		// db_city=false is written with the data source settings; the H2 URL is relative, so the
		// database lives under the server process's working folder.
		Files.writeString(etc.resolve("jdbc.properties"), "datasources=main\nmain.datasource=com.zaxxer.hikari.HikariDataSource\n"
				+ "main.driverClassName=org.h2.Driver\nmain.jdbcUrl=jdbc:h2:./work/db/main\nmain.username=sa\nmain.password=sa\ndb_city=false\n");
		// tileType and tileUrl are written into the JSON text unescaped, so neither may contain a
		// quote.
		Files.writeString(etc.resolve("gis.json"), "{\"tile\":{\"type\":\"" + tileType + "\",\"url\":\"" + tileUrl + "\"}}");
		Files.writeString(etc.resolve("doweb.properties"), "title=IT Title\n");
		List<String> cmd = new ArrayList<>(List.of("bash", root + "/bin/start.sh"));
		cmd.addAll(List.of(bundles));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(root.toFile());
		pb.environment().put("FRAMEWORK_HOME", home.toString());
		// java.io.tmpdir in a test folder: exports land there, and a download deleting too much stays inside it
		pb.environment().put("JAVA_TOOL_OPTIONS", "-Djava.io.tmpdir=" + jt);
		Process pr = run(home, pb);
		// Polls up to 240 times, 250 ms apart (about 60 s), and stops early if the process exits.
		// With bundles it probes /it/zero, so the module must be active and not only the web
		// server. A refused connection comes back as UncheckedIOException and counts as not ready.
		for (int i = 0; i < 240 && pr.isAlive(); i++) {
			try {
				if (get(p, bundles.length > 0 ? "/it/zero" : "/index", BodyHandlers.discarding()).statusCode() == 200)
					return p;
			} catch (UncheckedIOException e) {
			}
			Thread.sleep(250);
		}
		// fail is generic in its return type, so it can stand as the int result.
		return fail("not started: " + Files.readString(home.resolve("out.log")));
	}

	static <T> HttpResponse<T> get(int port, String path, HttpResponse.BodyHandler<T> h, String... headers) {
		// URI.create rejects raw square brackets in a query, and the DataTables-style parameters
		// such as order[0][column] use them.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path.replace("[", "%5B").replace("]", "%5D")));
		// headers are name and value pairs; the builder is only given them when there are some.
		return send(headers.length > 0 ? b.headers(headers) : b, h);
	}

	static <T> HttpResponse<T> send(HttpRequest.Builder b, HttpResponse.BodyHandler<T> h) {
		try {
			// IOException becomes unchecked so that callers, and start() while polling, need no
			// throws clause for it.
			return HTTP.send(b.timeout(java.time.Duration.ofSeconds(30)).build(), h);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static HttpResponse<String> get(String path, String... headers) {
		return get(port, path, BodyHandlers.ofString(), headers);
	}

	static String body(String path) {
		HttpResponse<String> r = get(path);
		assertEquals(200, r.statusCode(), path);
		return r.body();
	}

	static JsonObject json(String path) {
		return JsonParser.parseString(body(path)).getAsJsonObject();
	}

	/**
	 * The client does not follow redirects, so the 302 is seen here; only the path of Location is
	 * returned, which makes the host and port irrelevant.
	 */
	static String loc(String path) {
		HttpResponse<String> r = get(path);
		assertEquals(302, r.statusCode(), path);
		return URI.create(r.headers().firstValue("Location").get()).getPath();
	}

	static String ids(Object json) {
		// Collects every "ID":n in the JSON text in order; for example [{"ID":5},{"ID":4}] gives
		// "5,4". Only the upper-case key matches.
		return Pattern.compile("\"ID\":(\\d+)").matcher(json.toString()).results().map(m -> m.group(1)).collect(Collectors.joining(","));
	}

	static String enc(String s) {
		return URLEncoder.encode(s, UTF_8);
	}

	/**
	 * Checks up to 100 times, 100 ms apart (about 10 s), then asserts the condition one last time
	 * so that a timeout fails the test.
	 */
	static void await(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(c.getAsBoolean());
	}

	@Test
	void indexAndErrorViews() {
		// The title comes from etc/doweb.properties, which start() writes.
		assertTrue(body("/index").contains("<title>IT Title</title>"));
		assertTrue(body("/index/e403").contains("403 Forbidden"));
		assertTrue(body("/index/e404").contains("404 Not Found"));
		assertTrue(body("/index/e405").contains("405 Method Not Allowed"));
		assertTrue(body("/index/e500").contains("500 Internal Server Error"));
		// The root, an unknown path and an unknown action under /index all redirect to the 404
		// view.
		for (String u : List.of("/", "/nope", "/index/nope"))
			assertEquals("/index/e404", loc(u));
	}

	@Test
	void getDataAndBySqlIds() {
		// colCase=1 gives the column key upper case (NM); colCase=0 gives it lower case (nm).
		assertEquals("[{\"ID\":2,\"NM\":\"bob\"}]", body("/page/getData?sqlId=it.one&name=bob&colCase=1"));
		assertEquals("[{\"ID\":2,\"nm\":\"bob\"}]", body("/page/getData?sqlId=it.one&name=bob&colCase=0"));
		// Names close to bob that contain $ or a backslash find no row, so the value is matched
		// exactly.
		for (String v : List.of("bob$", "b\\ob", "bob\\"))
			assertEquals("[]", body("/page/getData?sqlId=it.one&name=" + enc(v)), v);
		// min=30 keeps ids 3 to 5, and top=2 keeps the first two rows.
		assertEquals("3,4,5", ids(body("/page/getData?sqlId=it.ftl&min=30")));
		assertEquals("1,2", ids(body("/page/getData?sqlId=it.ftl&top=2")));
		// The same request parameters go to both statements: min=40 narrows it.ftl to 4,5, while
		// it.all still returns all five rows.
		JsonObject o = json("/page/getDataBySqlIds?sqlIds=it.all,it.ftl&min=40");
		assertEquals("1,2,3,4,5", ids(o.get("it.all")));
		assertEquals("4,5", ids(o.get("it.ftl")));
	}

	@Test
	void pagesAndSearch() {
		// Pages of two rows, ordered by column 1, whose data is score, descending; total=9 is sent
		// by the client.
		String p = "/page/getPage?sqlId=it.all&length=2&order[0][column]=1&columns[1][data]=score&order[0][dir]=desc&total=9";
		JsonObject o = json(p + "&start=0");
		// On the first page the count is made by the server: 5 rows.
		assertEquals(5, o.get("recordsTotal").getAsInt());
		assertEquals("5,4", ids(o));
		o = json(p + "&start=2");
		// From start=2 the client's total=9 is reported, not a new count.
		assertEquals(9, o.get("recordsTotal").getAsInt());
		assertEquals("3,2", ids(o));
		assertEquals("1,2,3,4,5", ids(body("/page/queryData?sqlId=it.w")));
		// sch_<operator>_<field> parameters become conditions: score > 10, score < 50 and name
		// LIKE d leave ids 3 and 4.
		assertEquals("3,4", ids(body("/page/queryData?sqlId=it.w&sch_GT_score=10&sch_LT_score=50&sch_LIKE_name=d")));
		// GTED and LTED compare born as dates; the empty EQ_name adds no condition.
		assertEquals("2,3,4", ids(body("/page/queryData?sqlId=it.p&sch_GTED_born=2021-06-15&sch_LTED_born=2023-01-01&sch_EQ_name=")));
		// A name containing an apostrophe gives an empty result rather than an error.
		assertEquals("[]", body("/page/queryData?sqlId=it.p&sch_EQ_name=o%27x"));
		// Four rows have score >= 20; ordered by id descending they are 5,4,3,2, and start=1 with
		// length=2 gives 4,3.
		o = json("/page/queryPage?sqlId=it.p&sch_GTE_score=20&start=1&length=2&order[0][column]=0&columns[0][data]=id&order[0][dir]=desc");
		assertEquals(4, o.get("recordsTotal").getAsInt());
		assertEquals("4,3", ids(o));
	}

	@Test
	void exportsDownloadAndCleanUp() throws Exception {
		Files.writeString(jt.resolve("keep.txt"), "k");
		File poi = Files.createDirectories(jt.resolve("poifiles")).toFile(); // POI's own temp folder, else made on first use
		// A path outside an export folder is refused with a redirect to the 404 view.
		assertEquals("/index/e404", loc("/index/download?fileName=k&path=" + enc(jt.resolve("keep.txt").toString())));
		assertTrue(Files.exists(jt.resolve("keep.txt"))); // only an export's zip in a folder of its own under java.io.tmpdir
		// headMapJson renames column ID to the header Id.
		Map<String, byte[]> z = download("/page/exportData?sqlId=it.all&fileName=rep&sheetName=S&headMapJson=" + enc("{\"ID\":\"Id\"}"));
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(z.get("rep.xlsx")))) {
			Sheet s = wb.getSheet("S");
			assertEquals("Id", s.getRow(0).getCell(0).getStringCellValue());
			// Row 0 is the header, so a last row index of 5 means five data rows.
			assertEquals(5, s.getLastRowNum());
		}
		assertEquals(0, poi.list().length); // the streaming workbook's temporary files are gone
		z = download("/it/csv");
		// The CSV is GBK with CRLF line ends, and the first file of the export is numbered 1.
		assertTrue(new String(z.get("people_1.csv"), "GBK").startsWith("Id,Name\r\n1,ann\r\n"));
	}

	/** An export, then /index/download of its zip: the zip's entries, and java.io.tmpdir back as before the export. */
	static Map<String, byte[]> download(String export) throws Exception {
		// The listing of the servers' tmpdir before the export, for the check that the export
		// leaves nothing behind.
		Set<String> before = Set.of(jt.toFile().list());
		JsonObject exp = json(export);
		Path zip = Path.of(exp.get("path").getAsString());
		// The export reports the server-side path of its zip, which must lie under jt.
		assertTrue(zip.startsWith(jt));
		String name = exp.get("fileName").getAsString();
		HttpResponse<byte[]> r = get(port, "/index/download?fileName=" + name + "&path=" + enc(zip.toString()), BodyHandlers.ofByteArray());
		assertEquals(200, r.statusCode());
		// The attachment name is the export's fileName plus .zip.
		assertTrue(r.headers().firstValue("Content-disposition").get().contains(name + ".zip"));
		Map<String, byte[]> m = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				m.put(e.getName(), in.readAllBytes());
		}
		// The export's folder is removed after the download, perhaps not at once, so the test
		// waits until the listing matches the one from before.
		await(() -> before.equals(Set.of(jt.toFile().list())));
		return m;
	}

	@Test
	void dispatchAndCache() {
		assertEquals("{\"z\":0}", body("/it/zero"));
		// A number in the path is passed to the action: 21 gives 42, and with no number the result
		// is 0.
		assertEquals("42", body("/it/two/21"));
		assertEquals("0", body("/it/two"));
		assertTrue(body("/it/view").contains("<h1>IT Title</h1>"));
		// An action path that maps to nothing redirects to the 404 view.
		assertEquals("/index/e404", loc("/it/three/1"));
		assertEquals("1,1,2", List.of(1, 1, 2).stream().map(a -> body("/it/cached?a=" + a)).collect(Collectors.joining(",")));
		assertEquals("2,4,2", body("/it/half/4") + "," + body("/it/half/8") + "," + body("/it/half/4"));
	}

	@Test
	void moduleJoinsTheSystem() {
		JsonObject o = json("/it/sys");
		assertEquals(o, json("/itw/m/sys")); // the same session in both applications
		// sid differs from run to run; it is removed only after both applications have been shown
		// to report the same one.
		o.remove("sid");
		// Gson's parser is lenient here, so the expected JSON may use unquoted names and single
		// quotes.
		assertEquals(JsonParser.parseString("{title:'IT Title',dialect:H2Dialect,menu:[itm]}"), o);
		assertEquals("<p>it module page</p>\n", body("/itw/it.html"));
	}

	@Test
	void reqContext() {
		// The query has an empty value (x), a repeated one (m) and fields for a bean (name, age,
		// born).
		String q = "/it/req?i=4&x=&b=true&m=1&m=2&name=al&age=7&born=2020-01-02";
		HttpResponse<String> r = get(q, "Cookie", "c=v");
		// Expected: m keeps both values as an array while form keeps only the first; form holds
		// every value as a string; born becomes a date with time 00:00:00; cookie is read from the
		// request's Cookie header; seen is null on a first call.
		assertEquals(JsonParser.parseString("{i:5,d:1.5,b:true,def:dv,m:['1','2'],cookie:v,seen:null,"
				+ "bean:{name:al,age:7,born:'2020-01-02 00:00:00'},form:{i:'4',x:'',b:'true',m:'1',name:al,age:'7',born:'2020-01-02'}}"),
				JsonParser.parseString(r.body()));
		assertTrue(r.headers().allValues("Set-Cookie").contains("out=1"));
		// A second call with the same client sees "4", the i of the call before, kept through the
		// session cookie.
		assertEquals("4", json(q).get("seen").getAsString());
		assertEquals("/index", loc("/it/go/redirect"));
		for (String c : List.of("403", "404", "405", "500"))
			assertEquals("/index/e" + c, loc("/it/go/" + c));
		// 401 is sent to the 403 view, which has no view of its own here.
		assertEquals("/index/e403", loc("/it/go/401"));
		// 418 is returned as the status itself, with no redirect.
		assertEquals(418, get("/it/go/418").statusCode());
		// Forward and include answer with the 403 page's content in a 200 response, not with a
		// redirect.
		assertTrue(body("/it/go/forward").contains("<h1>403 Forbidden"));
		assertTrue(body("/it/go/include").contains("<h1>403 Forbidden"));
		HttpResponse<String> c = get("/it/go/cache");
		assertEquals("max-age=120", c.headers().firstValue("Cache-Control").get());
		assertTrue(c.headers().firstValue("Expires").isPresent());
	}

	@Test
	void multipartUpload() throws Exception {
		// Builds the multipart body by hand: a plain field note, two files, a.txt with 3 bytes and
		// b.txt with 5, then the closing boundary.
		String b = "itb", body = part(b, "note", "", "hi") + part(b, "a", "; filename=\"a.txt\"", "AAA")
				+ part(b, "b", "; filename=\"b.txt\"", "BBBBB") + "--" + b + "--\r\n";
		HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/it/up?q=1"))
				.header("Content-Type", "multipart/form-data; boundary=" + b).POST(BodyPublishers.ofString(body)), BodyHandlers.ofString());
		assertEquals(200, r.statusCode(), r.body() + r.headers());
		JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
		// The upload folder's path varies per run, so it is taken out before the rest is compared.
		Path dir = Path.of(o.remove("dir").getAsString());
		// first is the first file's name, b the size of file part b in bytes, and q comes from the
		// query string, not from the body.
		assertEquals(JsonParser.parseString("{first:'a.txt',b:5,note:hi,q:'1',files:['a.txt','b.txt']}"), o);
		// The upload folder is deleted once the request is done.
		await(() -> !Files.exists(dir));
		// A request that is not multipart gives false.
		assertEquals("false", body("/it/up"));
	}

	static String part(String b, String name, String file, String content) {
		// Each part is a boundary line, a Content-Disposition header with the extra parameters in
		// file (such as filename), a blank line and the content, with CRLF line ends.
		return "--" + b + "\r\nContent-Disposition: form-data; name=\"" + name + "\"" + file + "\r\n\r\n" + content + "\r\n";
	}

	@ParameterizedTest
	@ValueSource(strings = { "google", "amap", "offline", "wms", "file" })
	void tiles(String type) throws Exception {
		String h = "http://127.0.0.1:" + tilePort;
		List<String> qs = new ArrayList<>();
		for (int i = 0; i < 16; i++) { // x 0-3, y 0-3, lyrs m (png) and s (jpg); for file, tiles of heights 100-115
			boolean road = i % 2 == 1;
			String m = road ? "png" : "jpg";
			// For example i=5 is a road tile: tiles/roadmap/3/1/1.png, 105 pixels high, asked for
			// as x=1&y=1&z=3&lyrs=m.
			Path f = Files.createDirectories(tmp.resolve("tiles/" + (road ? "roadmap" : "satellite") + "/3/" + i % 4));
			ImageIO.write(new BufferedImage(256, 100 + i, BufferedImage.TYPE_INT_RGB), m, f.resolve(i / 4 + "." + m).toFile());
			qs.add("/tile?x=" + i % 4 + "&y=" + i / 4 + "&z=3&lyrs=" + (road ? "m" : "s"));
		}
		// Written by the proxy's handler threads while the test reads it.
		List<String> cookies = new java.util.concurrent.CopyOnWriteArrayList<>();
		com.sun.net.httpserver.HttpServer off = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		off.createContext("/", x -> { // the offline server: notes the cookies that reach it, hands the stand-in's tile on
			cookies.add(x.getRequestHeaders().getFirst("Cookie"));
			// Passes the same path and query to the stub, which serves layer/z/x/y.ext paths as
			// offline tiles.
			HttpURLConnection c = (HttpURLConnection) new URL(h + x.getRequestURI()).openConnection();
			byte[] b = c.getInputStream().readAllBytes();
			x.getResponseHeaders().add("Content-Type", c.getContentType());
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		off.start();
		// google has no entry, so it uses the shared server from up(); each other type gets a new
		// server whose tile url points at the stub, the proxy or the local tile folder.
		String url = Map.of("amap", h + "/appmaptile?lyrs=m", "offline", "http://127.0.0.1:" + off.getAddress().getPort() + "/", "wms",
				h + "/wms", "file", tmp.resolve("tiles") + "/").get(type);
		int p = url == null ? port : start(type, url);
		try {
			// For file, x=1,y=2 with lyrs=m is i=9 above, roadmap/3/1/2.png, a png 256 wide; the
			// made-up JSESSIONID is sent so the proxy can tell whether the client's cookies are
			// passed on.
			HttpResponse<byte[]> r = get(p, "/tile?x=1&y=2&z=3&lyrs=m", BodyHandlers.ofByteArray(), "Cookie", "JSESSIONID=it");
			assertEquals(200, r.statusCode());
			assertEquals("image/png", r.headers().firstValue("Content-Type").get());
			assertEquals(256, ImageIO.read(new ByteArrayInputStream(r.body())).getWidth());
			// Each tile fetched one at a time, as the answer the concurrent rounds must match.
			List<String> one = new ArrayList<>();
			for (String q : qs)
				one.add(tile(p, q));
			java.util.concurrent.ExecutorService burst = java.util.concurrent.Executors.newFixedThreadPool(qs.size());
			// The barrier holds all 16 calls until each is ready, so the requests reach the server
			// together; it resets after each trip, so it serves all ten rounds.
			java.util.concurrent.CyclicBarrier together = new java.util.concurrent.CyclicBarrier(qs.size());
			try {
				for (int round = 0; round < 10; round++) { // the same tiles requested all at once: each gets its own
					List<java.util.concurrent.Future<String>> all = burst.invokeAll(qs.stream().map(q -> (java.util.concurrent.Callable<String>) () -> {
						together.await();
						return tile(p, q);
					}).collect(Collectors.toList()));
					for (int i = 0; i < qs.size(); i++)
						assertEquals(one.get(i), all.get(i).get(), qs.get(i));
				}
			} finally {
				burst.shutdown();
			}
			// Only the offline type sends requests through the proxy; for the other types the list
			// is empty and the check passes.
			assertTrue(cookies.stream().allMatch(Objects::isNull)); // the client's cookies stay here
		} finally {
			off.stop(0);
			// Only a server that this test started is stopped; it is the last one in PROCS.
			if (url != null)
				stop(PROCS.remove(PROCS.size() - 1));
		}
	}

	/**
	 * A tile's type and body over HttpURLConnection.
	 */
	static String tile(int p, String q) throws IOException {
		// A plain HttpURLConnection, outside the shared client and its cookies.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + p + q).openConnection();
		try (InputStream in = c.getInputStream()) {
			// Content type plus the Base64 body, so two tiles compare equal only when both the
			// type and every byte match.
			return c.getContentType() + " " + Base64.getEncoder().encodeToString(in.readAllBytes());
		}
	}
}
