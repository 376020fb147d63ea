/*
 * Stand-in for the app's servers (content, billing, sign-in, upload): one local HTTP/HTTPS server
 * for tests and the start command. stubs/hosts maps every host name the code uses to 127.0.0.1;
 * this server listens there on :80 and :443 (certificate made by keytool at build time) and serves
 * stubs/content/<host>/<path> as files (HEAD, Range -> 206, Last-Modified / If-Modified-Since -> 304,
 * a folder asked as <name>.zip is zipped on the fly). Service answers are the classes listed in
 * SERVICES, asked in order before the files. Like servers that lack them, it ignores Range when the
 * System property standin.files.noranges is true, and sends files chunked, without a length, when
 * standin.files.chunked is true.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler {

	/** One service answer of the stand-in (billing, sign-in, upload...). */
	public interface Service {
		/** @return false when the request is not for this service */
		boolean handle(HttpExchange ex, String host, String path) throws IOException;
	}

	/** The services, asked in this order before the files (one line each). */
	static final Service[] SERVICES = {
		new YouTubeService(),
		new BillingServer(),
		new FacebookService(),
		new VkService(),
	};

	private static final String STARTED = "standin.started";
	private static final String PASSWORD = "standin";

	private final File mRoot;

	private StandInServer(File root) {
		mRoot = root;
	}

	/** Starts the server once per JVM (Robolectric loads this class once per sandbox). */
	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperty(STARTED) != null) {
				return;
			}
			try {
				String base = System.getProperty("basedir", System.getProperty("user.dir"));
				StandInServer handler = new StandInServer(new File(base, "stubs/content"));
				InetSocketAddress lo = new InetSocketAddress("127.0.0.1", 80);
				HttpServer http = HttpServer.create(lo, 50);
				http.createContext("/", handler);
				http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r)));
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				https.createContext("/", handler);
				https.setExecutor(Executors.newCachedThreadPool(r -> daemon(r)));
				http.start();
				https.start();
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server does not start", e);
			}
			System.setProperty(STARTED, "true");
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "standin-server");
		t.setDaemon(true);
		return t;
	}

	private static SSLContext sslContext() throws Exception {
		// the trust store made by keytool holds the server's key too
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
			String path = ex.getRequestURI().getRawPath();
			path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
			for (Service s : SERVICES) {
				if (s.handle(ex, host, path)) {
					return;
				}
			}
			serveFile(ex, host, path);
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String host, String path) throws IOException {
		String method = ex.getRequestMethod();
		boolean head = "HEAD".equals(method);
		File hostDir = new File(mRoot, host).getCanonicalFile();
		File file = new File(hostDir, path).getCanonicalFile();
		if (!file.getPath().startsWith(hostDir.getPath()) || !(head || "GET".equals(method))) {
			ex.sendResponseHeaders(head || "GET".equals(method) ? 403 : 405, -1);
			return;
		}
		long modified;
		byte[] zipped = null;
		if (file.isFile()) {
			modified = file.lastModified();
		} else if (path.endsWith(".zip")
				&& new File(file.getPath().substring(0, file.getPath().length() - 4)).isDirectory()) {
			File dir = new File(file.getPath().substring(0, file.getPath().length() - 4));
			modified = newest(dir);
			zipped = zip(dir, modified);
		} else {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		long length = zipped != null ? zipped.length : file.length();
		modified = modified / 1000 * 1000;
		ex.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(modified)));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null && !head) {
			try {
				if (modified <= httpDate().parse(since).getTime()) {
					ex.sendResponseHeaders(304, -1);
					return;
				}
			} catch (java.text.ParseException ignored) {
				// an unreadable date asks for the whole file
			}
		}
		long from = 0;
		long to = length - 1;
		int code = 200;
		String range = Boolean.getBoolean("standin.files.noranges") ? null : ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d*-\\d*")) {
			String[] ends = range.substring(6).split("-", -1);
			if (ends[0].isEmpty()) {
				from = Math.max(0, length - Long.parseLong(ends[1]));
			} else {
				from = Long.parseLong(ends[0]);
				if (!ends[1].isEmpty()) {
					to = Math.min(to, Long.parseLong(ends[1]));
				}
			}
			if (from >= length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		long count = to - from + 1;
		if (head) {
			ex.getResponseHeaders().set("Content-Length", Long.toString(count));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, count == 0 ? -1 : Boolean.getBoolean("standin.files.chunked") ? 0 : count);
		OutputStream out = ex.getResponseBody();
		if (zipped != null) {
			out.write(zipped, (int) from, (int) count);
			return;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(from);
			byte[] buf = new byte[16384];
			while (count > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				count -= n;
			}
		}
	}

	private static SimpleDateFormat httpDate() {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	private static long newest(File dir) {
		long newest = dir.lastModified();
		for (File f : files(dir, dir, new ArrayList<String>())) {
			newest = Math.max(newest, f.lastModified());
		}
		return newest;
	}

	/** The folder's files, same bytes for the same folder (sorted, fixed times), so Range resumes. */
	private static byte[] zip(File dir, long time) throws IOException {
		List<String> names = new ArrayList<String>();
		files(dir, dir, names);
		Collections.sort(names);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			byte[] buf = new byte[16384];
			for (String name : names) {
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(time / 1000 * 1000);
				zip.putNextEntry(entry);
				try (InputStream in = new FileInputStream(new File(dir, name))) {
					for (int n; (n = in.read(buf)) > 0;) {
						zip.write(buf, 0, n);
					}
				}
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static List<File> files(File root, File dir, List<String> names) {
		List<File> found = new ArrayList<File>();
		File[] children = dir.listFiles();
		if (children == null) {
			return found;
		}
		for (File f : children) {
			if (f.isDirectory()) {
				found.addAll(files(root, f, names));
			} else {
				found.add(f);
				names.add(root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
			}
		}
		return found;
	}
}
