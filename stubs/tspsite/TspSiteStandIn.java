/*
 * Stand-in for the two web servers F.R.U. reads, which can't be reached here: the TSP share-price
 * history page and the updates server. Plain JDK, serving loopback only. On a POST to the share-price
 * page it answers the `next` newest rows on or before the posted `enddate` (yyyyMMdd), newest first,
 * from its own table share_prices.csv; on a GET below /updates/ it serves the files of updates/,
 * with "{stand-in}" in a feed replaced by its own address.
 * Run: java stubs/tspsite/TspSiteStandIn.java [port] [folder]
 */
package tspsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TspSiteStandIn {

	static final String PRICE_PAGE = "/investmentfunds/shareprice/sharePriceHistory.shtml";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8380, args.length > 1 ? args[1] : "stubs/tspsite");
		System.out.println("TSP site stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts serving on loopback; port 0 takes a free port. */
	public static HttpServer start(int port, String folder) throws IOException {
		Path base = Paths.get(folder).toAbsolutePath();
		List<String> table = Files.readAllLines(base.resolve("share_prices.csv"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PRICE_PAGE, exchange -> {
			if (!"POST".equals(exchange.getRequestMethod())) {
				reply(exchange, 405, new byte[0]);
				return;
			}
			reply(exchange, 200, pricePage(table, form(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/updates/", exchange -> {
			Path file = base.resolve("updates").resolve(exchange.getRequestURI().getPath().substring("/updates/".length())).normalize();
			if (!file.startsWith(base.resolve("updates")) || !Files.isRegularFile(file)) {
				reply(exchange, 404, new byte[0]);
				return;
			}
			byte[] body = Files.readAllBytes(file);
			if (file.toString().endsWith(".xml")) {
				String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
				body = new String(body, StandardCharsets.UTF_8).replace("{stand-in}", self).getBytes(StandardCharsets.UTF_8);
			}
			reply(exchange, 200, body);
		});
		server.start();
		return server;
	}

	private static Map<String, String> form(InputStream body) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/** The history table: a header naming the funds, then one row a day, newest first. */
	static String pricePage(List<String> table, Map<String, String> form) {
		LocalDate end = LocalDate.parse(form.getOrDefault("enddate", "99991231"), DateTimeFormatter.BASIC_ISO_DATE);
		int next = Integer.parseInt(form.getOrDefault("next", "30"));
		DateTimeFormatter shown = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US);
		StringBuilder page = new StringBuilder("<html><body>\n<table class=\"tspStandard\">\n<tr><th>Date</th>");
		for (String fund : table.get(0).substring(table.get(0).indexOf(',') + 1).split(",")) {
			page.append("<th>").append(fund).append("</th>");
		}
		page.append("</tr>\n");
		for (int i = table.size() - 1; i > 0 && next > 0; i--) {
			String[] row = table.get(i).split(",");
			LocalDate day = LocalDate.parse(row[0]);
			if (!day.isAfter(end)) {
				page.append("<tr><td class=\"leadingCell\">").append(day.format(shown)).append("</td>");
				for (int f = 1; f < row.length; f++) {
					page.append("<td class=\"packed\">").append(row[f]).append("</td>");
				}
				page.append("</tr>\n");
				next--;
			}
		}
		return page.append("</table>\n</body></html>\n").toString();
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
