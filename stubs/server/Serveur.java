/*
 * Replacement for the webMarcheEcolo server, the app's own back end, which can't be had here: a
 * plain JDK HTTP server that answers what MajBDD, RecettesModelProduct and TestModelProduct ask,
 * from the rows of its data file, read anew for each request.
 *
 * Start it from the project's root:  java stubs/server/Serveur.java PORT [DATA]
 * (DATA defaults to stubs/server/donnees.tsv), then set the app's "serveur" to
 * http://127.0.0.1:PORT/webMarcheEcolo.
 *
 * Data: one row a line, "table<TAB>changed<TAB>field=value<TAB>...", changed as
 * "yyyy-MM-dd HH:mm:ss"; lines that start with # are comments.
 *
 * POST /webMarcheEcolo/updateBDD, field ts: for each table, the rows changed after ts, with the
 *   fields that the app reads, and "ts", the time of this answer.
 * POST /webMarcheEcolo/getTopProduits, fields mois, lat, lon, precision: the products in season in
 *   month mois (field saison, a list of months), at most ten, best note first, then by id. A
 *   product's note is 5 less one for each whole `precision` km between (lat, lon) and its producer
 *   (field producteur), never below 0.
 * GET /webMarcheEcolo/imagesProduits/NAME: the bytes of src/main/res/drawable/NAME.png.
 */
package webMarcheEcolo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Serveur {

	/** Each table of the answer to updateBDD, then the fields sent of its rows. */
	static final String[][] TABLES = {
			{ "produits", "id", "nom", "Description", "idCat", "img" },
			{ "recettes", "id", "nom", "Description", "idCat", "img" },
			{ "recettesDetails", "IdRecettes", "IdProduits", "unit", "qtite" },
			{ "unites", "id", "Nom" },
			{ "producteurs", "id", "nom", "adresse", "lat", "lon" } };

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/server/donnees.tsv"));
		System.out.println("webMarcheEcolo on http://127.0.0.1:" + args[0] + "/webMarcheEcolo");
	}

	public static HttpServer start(int port, Path data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/webMarcheEcolo/", exchange -> answer(exchange, data));
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange, Path data) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String image = path.replaceFirst(".*/imagesProduits/", "");
		Path png = Paths.get("src/main/res/drawable", image + ".png");
		byte[] body = null;
		try {
			if (path.endsWith("/updateBDD"))
				body = updateBDD(rows(data), form(exchange).get("ts")).getBytes(StandardCharsets.ISO_8859_1);
			else if (path.endsWith("/getTopProduits"))
				body = topProduits(rows(data), form(exchange)).getBytes(StandardCharsets.ISO_8859_1);
			else if (!image.equals(path) && image.matches("\\w+") && Files.exists(png))
				body = Files.readAllBytes(png);
		} catch (RuntimeException e) {
			body = null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** The data file's rows, each with its "table" and "changed". */
	static List<Map<String, String>> rows(Path data) throws IOException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] cells = line.split("\t");
			Map<String, String> row = new HashMap<String, String>();
			row.put("table", cells[0]);
			row.put("changed", cells[1]);
			for (int i = 2; i < cells.length; i++)
				row.put(cells[i].substring(0, cells[i].indexOf('=')), cells[i].substring(cells[i].indexOf('=') + 1));
			rows.add(row);
		}
		return rows;
	}

	/** The fields of a form-encoded request body, which the app sends in ISO-8859-1. */
	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1), URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1));
		}
		return fields;
	}

	static String updateBDD(List<Map<String, String>> rows, String ts) {
		StringBuilder json = new StringBuilder("{");
		for (String[] table : TABLES) {
			List<String> changed = new ArrayList<String>();
			for (Map<String, String> row : rows) {
				if (!row.get("table").equals(table[0]) || row.get("changed").compareTo(ts) <= 0)
					continue;
				Map<String, String> sent = new LinkedHashMap<String, String>();
				for (String field : Arrays.copyOfRange(table, 1, table.length))
					sent.put(field, row.get(field));
				changed.add(object(sent));
			}
			json.append(quote(table[0])).append(":[").append(String.join(",", changed)).append("],");
		}
		String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		return json.append(quote("ts")).append(":").append(quote(now)).append("}").toString();
	}

	static String topProduits(List<Map<String, String>> rows, Map<String, String> request) {
		String mois = request.get("mois");
		double lat = Double.parseDouble(request.get("lat"));
		double lon = Double.parseDouble(request.get("lon"));
		double precision = Double.parseDouble(request.get("precision"));
		Map<String, Map<String, String>> producteurs = new HashMap<String, Map<String, String>>();
		for (Map<String, String> row : rows)
			if (row.get("table").equals("producteurs"))
				producteurs.put(row.get("id"), row);

		List<int[]> top = new ArrayList<int[]>();
		for (Map<String, String> row : rows) {
			if (!row.get("table").equals("produits") || !Arrays.asList(row.get("saison").split(",")).contains(mois))
				continue;
			Map<String, String> producteur = producteurs.get(row.get("producteur"));
			double km = distance(lat, lon, Double.parseDouble(producteur.get("lat")), Double.parseDouble(producteur.get("lon")));
			int note = (int) Math.max(0, 5 - Math.floor(km / precision));
			top.add(new int[] { Integer.parseInt(row.get("id")), note });
		}
		top.sort(Comparator.<int[]> comparingInt(p -> -p[1]).thenComparingInt(p -> p[0]));

		List<String> produits = new ArrayList<String>();
		for (int[] produit : top.subList(0, Math.min(10, top.size())))
			produits.add("{\"id\":" + produit[0] + ",\"note\":" + produit[1] + "}");
		return "{\"produits\":[" + String.join(",", produits) + "]}";
	}

	/** Great-circle distance in km. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	static String object(Map<String, String> fields) {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, String> field : fields.entrySet())
			json.append(json.length() > 1 ? "," : "").append(quote(field.getKey())).append(":").append(quote(field.getValue()));
		return json.append("}").toString();
	}

	/** A JSON string, with every character outside ASCII escaped, whatever charset reads it. */
	static String quote(String s) {
		StringBuilder json = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\')
				json.append('\\').append(ch);
			else if (ch < 0x20 || ch > 0x7e)
				json.append(String.format("\\u%04x", (int) ch));
			else
				json.append(ch);
		}
		return json.append('"').toString();
	}
}
