/*
 * Unit tests of the utilities, each against real files, a local HTTP server or a temporary folder.
 * ExcelUtil reads sheets into Records and exports them; CsvUtil writes rows from maps and Records
 * and reads GBK files; ZipUtil zips and unpacks files and folders, keeping entries inside the
 * target; OkHttpUtil shares cookies and pooled connections between its sync and async calls; Res
 * loads message files from etc/ under FRAMEWORK_HOME.
 */
package com.jalrorio.web.lte.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.jalrorio.web.lte.db.Record;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.zip.*;
import okhttp3.Request;
import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LteUtilsTest {
	@TempDir Path dir;

	/**
	 * Each record's column map as text, for comparing whole results in one string.
	 */
	static String str(List<Record> l) {
		return l.stream().map(r -> r.getColumns().toString()).toList().toString();
	}

	static void row(Sheet s, int i, String... v) {
		Row r = s.createRow(i);
		for (int k = 0; k < v.length; k++) r.createCell(k).setCellValue(v[k]);
	}

	@Test
	void excelReadsSheetsAndCellTypesAndExports() throws Exception {
		File f = dir.resolve("in.xlsx").toFile();
		try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(f)) {
			Sheet s = wb.createSheet("first");
			// Header in row 0; row 1 is never created and data starts at row 2, yet only one
			// record is expected.
			row(s, 0, "s", "n", "d", "b", "date", "f", "e");
			Row r = s.createRow(2);
			r.createCell(0).setCellValue("x");
			r.createCell(1).setCellValue(3.0);
			r.createCell(2).setCellValue(2.5);
			r.createCell(3).setCellValue(true);
			Cell c = r.createCell(4);
			c.setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05"));
			CellStyle st = wb.createCellStyle();
			st.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
			c.setCellStyle(st);
			r.createCell(5).setCellFormula("1+2");
			r.createCell(6);
			Sheet s2 = wb.createSheet("second");
			row(s2, 0, "k");
			row(s2, 1, "v");
			wb.write(out);
		}
		List<Record> l = ExcelUtil.readExcel(f);
		// 3.0 comes back as 3 and 2.5 stays a decimal; the date cell is formatted as text; the
		// formula cell gives its formula 1+2, not its value; the blank cell gives null.
		assertEquals("[{s=x, n=3, d=2.5, b=true, date=2024-01-02 03:04:05, f=1+2, e=null}]", str(l));
		assertEquals(List.of(Long.class, Boolean.class), List.of(l.get(0).get("n").getClass(), l.get(0).get("b").getClass()));
		assertEquals("[{k=v}]", str(ExcelUtil.readExcel(f, 1)));
		assertEquals("[{k=v}]", str(ExcelUtil.readExcel(f, "second")));
		// An unknown sheet and a missing file both give an empty list.
		assertEquals("[]", str(ExcelUtil.readExcel(f, "none")));
		assertEquals("[]", str(ExcelUtil.readExcel(dir.resolve("none.xlsx").toFile())));

		// same is the bare file name, relative to the working folder.
		File out = dir.resolve("exp" + System.nanoTime() + ".xlsx").toFile(), same = new File(out.getName());
		File poi = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "poifiles")).toFile();
		int poiFiles = poi.list().length;
		Files.copy(f.toPath(), same.toPath()); // a workbook of the same bare name in the working folder stays apart
		try {
			ExcelUtil.exportExcel(List.of(new Record().set("id", 1).set("name", "a"), new Record().set("id", 2.5).set("name", null)),
					Map.of("id", "ID", "name", "Name"), out.getPath());
		} finally {
			same.delete();
		}
		assertEquals(poiFiles, poi.list().length); // the streaming workbook's temporary files are gone
		// The 2.5 keeps its fraction, and the null name comes back as an empty string.
		assertEquals("[{ID=1, Name=a}, {ID=2.5, Name=}]", str(ExcelUtil.readExcel(out)));
	}

	@Test
	void csvWritesRowsMapsValuesAndReadsGbk() throws Exception {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("a", 1);
		m.put("b", "x,y");
		Record rec = new Record().set("a", 2).set("b", "z");
		StringWriter w = new StringWriter();
		// Columns come from the keys b, a and c: the missing c is empty, x,y is quoted, the null
		// row is skipped, and the plain value v is written as a single field.
		CsvUtil.expCSV(w, List.of("B", "A", "C"), Arrays.asList(m, rec, null, "v"), List.of("b", "a", "c"));
		assertEquals("B,A,C\r\n\"x,y\",1,\r\nz,2,\r\nv\r\n", w.toString());
		w = new StringWriter();
		// With no header and no keys, each map's values are written in their own order.
		CsvUtil.expCSV(w, null, List.of(m, rec), null);
		assertEquals("1,\"x,y\"\r\n2,z\r\n", w.toString());

		File f = dir.resolve("in.csv").toFile();
		Files.writeString(f.toPath(), "ID,名字\r\n1,张三\r\n2,\"李,四\"\r\n", Charset.forName("GBK"));
		// The header ID comes back lower case, while 名字 is unchanged.
		assertEquals(List.of("id", "名字"), CsvUtil.header(f));
		assertEquals("[{id=1, 名字=张三}, {id=2, 名字=李,四}]", str(CsvUtil.readCsv(f)));
		assertEquals("[]", str(CsvUtil.readCsv(dir.resolve("none.csv").toFile())));
	}

	String read(String p) throws IOException {
		return Files.readString(dir.resolve(p));
	}

	@Test
	void zipFileAndFolderAndDecompressStaysInTarget() throws Exception {
		String d = dir.toString();
		Files.createDirectories(dir.resolve("src/sub"));
		Files.writeString(dir.resolve("src/a.txt"), "A");
		Files.writeString(dir.resolve("src/sub/b.txt"), "B");
		// Zipping a folder writes src.zip beside it; zipping a file writes a.txt.zip beside the
		// file.
		ZipUtil.zip(d + "/src");
		ZipUtil.zip(dir.resolve("src/a.txt").toFile());
		ZipUtil.decompress(d + "/src.zip", d + "/o1");
		assertEquals("AB", read("o1/a.txt") + read("o1/sub/b.txt"));
		ZipUtil.decompress(d + "/src/a.txt.zip", d + "/o2");
		assertEquals("A", read("o2/a.txt"));

		Files.createDirectories(dir.resolve("zs/s1"));
		Files.createDirectories(dir.resolve("zs/s2"));
		ZipUtil.zip(d + "/src/a.txt", d + "/zs/s1/a.zip");
		ZipUtil.zip(d + "/src/sub/b.txt", d + "/zs/s2/b.zip");
		// Given a folder, every zip under it is unpacked into the target at its relative place, so
		// s1 and s2 are kept.
		ZipUtil.decompress(d + "/zs", d + "/o3");
		assertEquals("AB", read("o3/s1/a.txt") + read("o3/s2/b.txt"));

		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(dir.resolve("evil.zip")))) {
			// Two entries climb out with ../, one is a folder entry and one is normal.
			for (String n : List.of("../evil.txt", "../t2/x.txt", "d/", "ok/in.txt")) {
				z.putNextEntry(new ZipEntry(n));
				if (!n.endsWith("/")) z.write('E');
				z.closeEntry();
			}
		}
		ZipUtil.decompress(d + "/evil.zip", d + "/t");
		// Entries that climb out are not written outside t, while the folder entry and the normal
		// entry are extracted.
		assertFalse(Files.exists(dir.resolve("evil.txt")) || Files.exists(dir.resolve("t2")));
		assertTrue(Files.isDirectory(dir.resolve("t/d")));
		assertEquals("E", read("t/ok/in.txt"));
		assertThrows(RuntimeException.class, () -> ZipUtil.decompress(d + "/none.zip", d + "/x"));
	}

	/**
	 * Turns the callback into a future: failure gives the word failure, success its body; the wait
	 * is capped at 20 seconds.
	 */
	static String async(Consumer<OkHttpUtil.DataCallBack> call) throws Exception {
		CompletableFuture<String> f = new CompletableFuture<>();
		call.accept(new OkHttpUtil.DataCallBack() {
			public void failure(Request r, IOException e) { f.complete("failure"); }
			public void success(String s) { f.complete(s); }
		});
		return f.get(20, TimeUnit.SECONDS);
	}

	@Test
	void okHttpGetPostSyncAsyncKeepsCookies() throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the method, the Cookie header and the body; a path ending in /set also sets lteck
		// under /ck.
		s.createContext("/ck", x -> {
			String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
			if (x.getRequestURI().getPath().endsWith("/set")) x.getResponseHeaders().add("Set-Cookie", "lteck=v1; Path=/ck");
			byte[] b = (x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Cookie") + " " + body).getBytes(UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		List<Integer> ports = new CopyOnWriteArrayList<>();
		s.createContext("/port", x -> {
			ports.add(x.getRemoteAddress().getPort());
			x.sendResponseHeaders(200, 1);
			x.getResponseBody().write('p');
			x.close();
		});
		s.start();
		try {
			String u = "http://127.0.0.1:" + s.getAddress().getPort() + "/ck/";
			assertEquals("GET null ", OkHttpUtil.getSyncAsString(u + "set"));
			// The cookie set by the first call is sent by every later call, sync or async, GET or
			// POST.
			assertEquals("GET lteck=v1 ", OkHttpUtil.getSyncAsString(u + "e"));
			assertEquals("POST lteck=v1 a=1", OkHttpUtil.postSyncAsString(u + "e", Map.of("a", "1")));
			assertEquals("GET lteck=v1 ", async(cb -> OkHttpUtil.getAsync(u + "e", cb)));
			// The form value is URL-encoded as UTF-8: 中 becomes %E4%B8%AD.
			assertEquals("POST lteck=v1 a=%E4%B8%AD", async(cb -> OkHttpUtil.postAsync(u + "e", Map.of("a", "中"), cb)));
			int dead;
			// The socket is closed at once, so the port refuses connections and the async call
			// reports failure.
			try (ServerSocket ss = new ServerSocket(0)) { dead = ss.getLocalPort(); }
			assertEquals("failure", async(cb -> OkHttpUtil.getAsync("http://127.0.0.1:" + dead + "/", cb)));
			String p = "http://127.0.0.1:" + s.getAddress().getPort() + "/port";
			for (Runnable noCallback : List.<Runnable>of(() -> OkHttpUtil.getAsync(p, null), () -> OkHttpUtil.postAsync(p, Map.of(), null))) {
				noCallback.run();
				// Gives the call without a callback time to finish before the next request.
				Thread.sleep(500);
				OkHttpUtil.getSyncAsString(p); // on the same connection: the call without a callback gave it back
				// The sync call arrives from the same client port as the one before, so the
				// connection went back to the pool.
				assertEquals(ports.get(ports.size() - 2), ports.get(ports.size() - 1), "" + ports);
			}
		} finally {
			s.stop(0);
		}
	}

	@Test
	void resGetAndFormatFromHomeEtc() throws Exception {
		Files.createDirectories(dir.resolve("etc"));
		// In MessageFormat two single quotes stand for one, so it''s is formatted as it's.
		Files.writeString(dir.resolve("etc/msg.properties"), "name=名字\nhello=Hello {0}, it''s {1}\n");
		String old = System.getProperty("FRAMEWORK_HOME");
		System.setProperty("FRAMEWORK_HOME", dir.toString());
		try {
			Res r = Res.use("msg");
			assertEquals("名字", r.get("name"));
			assertEquals("Hello Bob, it's 3", r.format("hello", "Bob", 3));
			assertThrows(UncheckedIOException.class, () -> Res.use("none"));
			assertThrows(IllegalArgumentException.class, () -> Res.use(" "));
			System.clearProperty("FRAMEWORK_HOME");
			// Without FRAMEWORK_HOME even a bundle that loaded before cannot be used.
			assertThrows(IllegalStateException.class, () -> Res.use("msg"));
		} finally {
			if (old == null) System.clearProperty("FRAMEWORK_HOME"); else System.setProperty("FRAMEWORK_HOME", old);
		}
	}
}
