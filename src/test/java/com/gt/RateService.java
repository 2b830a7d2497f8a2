package com.gt;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Plays a rate service on 127.0.0.1 for tests: each request is recorded and answered with the body
 * that answer gives for its path and query, or with HTTP 400 when that is null.
 */
class RateService implements AutoCloseable {

  final List<String> requests = new CopyOnWriteArrayList<>();

  private final HttpServer server;

  RateService(Function<String, String> answer) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String uri = exchange.getRequestURI().toString();
      requests.add(uri);
      String body = answer.apply(uri);
      byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(body == null ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
  }

  String url(String pathAndQuery) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
  }

  /** Writes rateshandler.config into the working directory, where the programs read it. */
  static void writeConfig(String... lines) throws IOException {
    Files.write(Paths.get("rateshandler.config"), Arrays.asList(lines));
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
