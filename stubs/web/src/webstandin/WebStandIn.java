/*
 * Stand-in for the outside web that the app reads over plain http: the podcast search service
 * (itunes.apple.com/search), the fallback cover host (ichef.bbci.co.uk) and the feed, image and
 * episode hosts (localhost). It serves the files of a data folder and answers /search?term= by
 * searching the feeds of that folder (title or author, ignoring case), computing each result's
 * JSON from the feed file at each request, in the order of the feeds' file names; as the real
 * service does, a result whose feed has no cover carries no artwork fields. It listens on 127.0.0.1:80; the hosts file beside it
 * maps the names to that address through -Djdk.net.hosts.file.
 */
package webstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class WebStandIn {

	private static HttpServer server;
	private static File root;

	/** Serves the data folder beside this file; later calls return the folder already served. */
	public static synchronized File start() throws IOException {
		if (server == null) {
			root = Files.createTempDirectory("web-stand-in").toFile();
			copy(new File("stubs/web/data"), root);
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", WebStandIn::handle);
			server.start();
		}
		return root;
	}

	/** The data is copied so that a run may change a feed without touching the stored files. */
	private static void copy(File from, File to) throws IOException {
		for (File file : from.listFiles()) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) {
				target.mkdirs();
				copy(file, target);
			} else {
				Files.copy(file.toPath(), target.toPath());
			}
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body;
			String type;
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/search")) {
				body = search(term(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
				type = "application/json";
			} else {
				File file = new File(root, path);
				if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				body = Files.readAllBytes(file.toPath());
				type = Files.probeContentType(file.toPath());
			}
			exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static String term(String query) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("term="))
				return URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
		}
		return "";
	}

	private static String search(String term) throws Exception {
		StringBuilder results = new StringBuilder();
		int count = 0;
		File[] feeds = new File(root, "feeds").listFiles();
		Arrays.sort(feeds);
		// Every matching feed is listed, while the search service returns at most 50 results when
		// no limit is given.
		for (File feed : feeds) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feed);
			String title = text(doc, "title");
			String author = text(doc, "itunes:author");
			if (!title.toLowerCase(Locale.ROOT).contains(term) && !author.toLowerCase(Locale.ROOT).contains(term))
				continue;
			String cover = text(doc, "url");
			NodeList images = doc.getElementsByTagName("itunes:image");
			if (cover.isEmpty() && images.getLength() > 0)
				cover = ((Element) images.item(0)).getAttribute("href");
			// Only itunes:explicit text equal to explicit gives explicit, so a feed marked yes or
			// true comes out notExplicit, and cleaned, which the service also returns, never
			// appears.
			results.append(count++ == 0 ? "" : ",").append('{')
					.append(field("trackName", title)).append(',')
					.append(field("artistName", author)).append(',')
					.append(field("feedUrl", "http://localhost/feeds/" + feed.getName())).append(',')
					.append(cover.isEmpty() ? "" : field("artworkUrl100", cover) + ',' + field("artworkUrl600", cover) + ',')
					.append(field("releaseDate", newestRelease(doc))).append(',')
					.append(field("collectionExplicitness",
							text(doc, "itunes:explicit").equals("explicit") ? "explicit" : "notExplicit"))
					.append('}');
		}
		return "{\"resultCount\":" + count + ",\"results\":[" + results + "]}";
	}

	/** The newest item's pubDate, as the search service writes it: yyyy-MM-ddTHH:mm:ssZ. */
	private static String newestRelease(Document doc) throws Exception {
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date newest = null;
		NodeList dates = doc.getElementsByTagName("pubDate");
		for (int i = 0; i < dates.getLength(); i++) {
			Date date = rfc822.parse(dates.item(i).getTextContent().trim());
			if (newest == null || date.after(newest))
				newest = date;
		}
		return newest == null ? "" : iso.format(newest);
	}

	private static String text(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static String field(String name, String value) {
		return "\"" + name + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
