// Stand-in for the maker's content server (not part of the app): a small HTTP server on the loopback
// address that serves the downloaded lists and the files they point to from stubs/server-data/.
// In text files (.json) the token {host} is replaced by the host:port the request was sent to, so
// a list can name its files wherever the server runs. It also stands in for the crash report form:
// each report POSTed to /acra/report is kept as a file of its own in the reports folder
// (target/acra-reports unless given). Other handlers (users' content) are mounted with addContext.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubServer {

	public static final int DEFAULT_PORT = 8765;
	public static final String DEFAULT_DATA_DIR = "stubs/server-data";
	public static final String DEFAULT_REPORTS_DIR = "target/acra-reports";

	private final HttpServer server;
	private final File dataDir;
	private final File reportsDir;

	private StubServer(HttpServer server, File dataDir, File reportsDir) {
		this.server = server;
		this.dataDir = dataDir;
		this.reportsDir = reportsDir;
	}

	public static StubServer start(int port) throws IOException {
		return start(port, new File(DEFAULT_DATA_DIR));
	}

	public static StubServer start(int port, File dataDir) throws IOException {
		return start(port, dataDir, new File(DEFAULT_REPORTS_DIR));
	}

	public static StubServer start(int port, File dataDir, File reportsDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final StubServer stub = new StubServer(server, dataDir.getAbsoluteFile(), reportsDir.getAbsoluteFile());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				stub.serveFile(exchange);
			}
		});
		server.createContext("/acra/report", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				stub.keepReport(exchange);
			}
		});
		server.start();
		return stub;
	}

	public void addContext(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public File getDataDir() {
		return dataDir;
	}

	public File getReportsDir() {
		return reportsDir;
	}

	public void stop() {
		server.stop(0);
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			File file = new File(dataDir, path).getCanonicalFile();
			if (!"GET".equals(exchange.getRequestMethod()) || !file.getPath().startsWith(dataDir.getCanonicalPath())
					|| !file.isFile()) {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			String type = "application/octet-stream";
			if (file.getName().endsWith(".json")) {
				String host = exchange.getRequestHeaders().getFirst("Host");
				if (host == null) host = "127.0.0.1:" + getPort();
				body = new String(body, StandardCharsets.UTF_8).replace("{host}", host).getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=utf-8";
			} else if (file.getName().endsWith(".png")) {
				type = "image/png";
			} else if (file.getName().endsWith(".html")) {
				type = "text/html; charset=utf-8";
			}
			send(exchange, 200, type, body);
		} finally {
			exchange.close();
		}
	}

	/**
	 * Keeps the body of a crash report POSTed to /acra/report in a new file of the reports folder.
	 */
	private void keepReport(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			reportsDir.mkdirs();
			Files.write(Files.createTempFile(reportsDir.toPath(), "report-", ".json"), exchange.getRequestBody().readAllBytes());
			send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		StubServer server = start(port, new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR),
				new File(args.length > 2 ? args[2] : DEFAULT_REPORTS_DIR));
		server.addContext(UsersContentHandler.CONTEXT_PATH, new UsersContentHandler());
		System.out.println("Stand-in server on 127.0.0.1:" + server.getPort() + " serving " + server.getDataDir()
				+ ", keeping crash reports in " + server.getReportsDir());
	}
}
