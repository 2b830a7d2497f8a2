/*
 * Local stand-in for the four remote rate services that the programs call (the free currency
 * converter, Open Exchange, OANDA's exchange rates and OANDA's sandbox prices), which can't be
 * reached from here. JDK only; start it from the project's root with
 *
 *   java stubs/RatesServer.java [PORT] [RATES_FILE]
 *
 * (defaults 8089 and stubs/rates.properties). It binds to 127.0.0.1 and computes every answer from
 * the request and the rates file, read anew on each request: one line a currency, "EUR=0.9201 0.9205"
 * giving the USD bid, then ask. MID is the mean of the two.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class RatesServer {

  private static String ratesFile;

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    ratesFile = args.length > 1 ? args[1] : "stubs/rates.properties";
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", RatesServer::handle);
    server.start();
    System.out.println("Rates stand-in on http://127.0.0.1:" + port + "/ with " + ratesFile);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String body;
    try {
      Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
      Map<String, BigDecimal[]> rates = loadRates();
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/api/v3/convert")) {
        body = convert(first(query, "q"), rates);
      } else if (path.equals("/api/latest.json")) {
        body = latest(first(query, "app_id"), rates);
      } else if (path.equals("/v1/rates/USD.json")) {
        body = oandaRates(query, rates);
      } else if (path.equals("/v1/prices")) {
        body = prices(first(query, "instruments"), rates);
      } else {
        throw new HttpError(404, "unknown path " + path);
      }
    } catch (HttpError e) {
      status = e.status;
      body = "{\"error\":" + quote(e.getMessage()) + "}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Free converter: q=USD_EUR. */
  private static String convert(String pair, Map<String, BigDecimal[]> rates) throws HttpError {
    String to = target(pair, rates);
    return "{\"query\":{\"count\":1},\"results\":{" + quote(pair) + ":{\"id\":" + quote(pair)
        + ",\"fr\":\"USD\",\"to\":" + quote(to) + ",\"val\":" + mid(rates.get(to)) + "}}}";
  }

  /** Open Exchange: every currency at MID. */
  private static String latest(String appId, Map<String, BigDecimal[]> rates) throws HttpError {
    // Any non-empty app_id is accepted here, whereas the public latest-rates service answers 401
    // for an app_id it does not know.
    if (appId == null || appId.isEmpty()) {
      throw new HttpError(401, "missing app_id");
    }
    StringBuilder json = new StringBuilder("{\"disclaimer\":\"Local stand-in rates.\",");
    json.append("\"license\":\"Local stand-in, no licence.\",");
    json.append("\"timestamp\":").append(Instant.now().getEpochSecond());
    json.append(",\"base\":\"USD\",\"rates\":{");
    String sep = "";
    for (Map.Entry<String, BigDecimal[]> rate : rates.entrySet()) {
      json.append(sep).append(quote(rate.getKey())).append(':').append(mid(rate.getValue()));
      sep = ",";
    }
    return json.append("}}").toString();
  }

  /** OANDA rates: the listed quotes, or all of them, rounded to decimal_places. */
  private static String oandaRates(Map<String, List<String>> query, Map<String, BigDecimal[]> rates)
      throws HttpError {
    String apiKey = first(query, "api_key");
    // Any non-empty api_key passes here, while the public rates service rejects a key it has not
    // issued.
    if (apiKey == null || apiKey.isEmpty()) {
      throw new HttpError(401, "missing api_key");
    }
    int places;
    try {
      places = Integer.parseInt(first(query, "decimal_places"));
    } catch (NumberFormatException e) {
      throw new HttpError(400, "bad decimal_places");
    }
    List<String> wanted = query.getOrDefault("quote", new ArrayList<>(rates.keySet()));
    List<String> found = new ArrayList<>();
    List<String> skipped = new ArrayList<>();
    StringBuilder quotes = new StringBuilder();
    for (String currency : wanted) {
      BigDecimal[] rate = rates.get(currency);
      if (rate == null) {
        skipped.add(currency);
        continue;
      }
      quotes.append(found.isEmpty() ? "" : ",").append(quote(currency))
          .append(":{\"bid\":").append(quote(round(rate[0], places)))
          .append(",\"ask\":").append(quote(round(rate[1], places))).append('}');
      found.add(currency);
    }
    String fields = first(query, "fields");
    return "{\"base_currency\":\"USD\",\"meta\":{\"effective_params\":{"
        + "\"date\":" + quote(first(query, "date"))
        + ",\"decimal_places\":" + places
        + ",\"fields\":" + array(fields == null ? List.of() : List.of(fields.split(",")))
        + ",\"quote_currencies\":" + array(found)
        + ",\"skipped_currencies\":" + array(skipped)
        + ",\"request_time\":" + quote(Instant.now().toString())
        + "}},\"quotes\":{" + quotes + "}}";
  }

  /** OANDA sandbox: instruments=USD_EUR. */
  private static String prices(String instrument, Map<String, BigDecimal[]> rates) throws HttpError {
    // Only one instrument is served. A comma-separated list such as USD_EUR,USD_GBP leaves
    // "EUR,USD_GBP" after the prefix, which the table lacks, so it gets 400. The public v1 prices
    // call instead returns a price for each listed instrument.
    BigDecimal[] rate = rates.get(target(instrument, rates));
    return "{\"prices\":[{\"instrument\":" + quote(instrument) + ",\"time\":"
        + quote(Instant.now().toString()) + ",\"bid\":" + rate[0].toPlainString() + ",\"ask\":"
        + rate[1].toPlainString() + "}]}";
  }

  /** The currency of a USD_XXX pair that the table holds. */
  private static String target(String pair, Map<String, BigDecimal[]> rates) throws HttpError {
    if (pair == null || !pair.startsWith("USD_") || !rates.containsKey(pair.substring(4))) {
      throw new HttpError(400, "unknown pair " + pair);
    }
    return pair.substring(4);
  }

  private static Map<String, BigDecimal[]> loadRates() throws IOException {
    Properties table = new Properties();
    try (InputStream in = new FileInputStream(ratesFile)) {
      table.load(in);
    }
    Map<String, BigDecimal[]> rates = new TreeMap<>();
    for (String currency : table.stringPropertyNames()) {
      String[] bidAsk = table.getProperty(currency).trim().split("\\s+");
      rates.put(currency, new BigDecimal[] {new BigDecimal(bidAsk[0]), new BigDecimal(bidAsk[1])});
    }
    return rates;
  }

  private static Map<String, List<String>> parseQuery(String rawQuery) {
    Map<String, List<String>> query = new LinkedHashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        String name = decode(eq < 0 ? pair : pair.substring(0, eq));
        String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
        query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
      }
    }
    return query;
  }

  private static String first(Map<String, List<String>> query, String name) {
    List<String> values = query.get(name);
    return values == null ? null : values.get(0);
  }

  private static String mid(BigDecimal[] bidAsk) {
    return bidAsk[0].add(bidAsk[1]).divide(BigDecimal.valueOf(2)).stripTrailingZeros().toPlainString();
  }

  private static String round(BigDecimal value, int places) {
    return value.setScale(places, RoundingMode.HALF_UP).toPlainString();
  }

  private static String array(List<String> values) {
    List<String> quoted = new ArrayList<>();
    for (String value : values) {
      quoted.add(quote(value));
    }
    return "[" + String.join(",", quoted) + "]";
  }

  private static String quote(String text) {
    return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  private static class HttpError extends Exception {
    final int status;

    HttpError(int status, String message) {
      super(message);
      this.status = status;
    }
  }
}
