// Stand-in for the PayNet server, which cannot be had: a plain HTTP server on loopback with one
// registered client (a phone and its master-code). It decodes each request that GSM Keeper posts
// with the key from that master-code and answers with a receipt of what it decoded; it moves no money.
// Start: java stubs/paynet/PayNetServer.java PORT PHONE MASTER-CODE
package paynet;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class PayNetServer {
  static final List<String> OPERATIONS = Arrays.asList(
      "balance", "transferphone", "transferpurse", "fill", "createinv", "payinv", "cancelinv", "paymer");

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), args[1], args[2]);
    System.out.println("PayNet stand-in on http://127.0.0.1:" + args[0] + "/ for phone " + args[1]);
  }

  public static HttpServer start(int port, String phone, String masterCode) throws Exception {
    long seed = Long.parseLong(masterCode) * 0x5DEECE66DL + 11;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String[] body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n", 2);
      String answer = !body[0].equals(phone) || body.length < 2
          ? "Ошибка: телефон " + body[0] + " не зарегистрирован в системе ПэйНет"
          : receipt(decode(body[1], seed));
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return server;
  }

  // hex digits up to the clear suffix "v=G<version>;", XOR the key stream of the client's key
  static String decode(String request, long state) {
    int end = request.indexOf("v=");
    if (end < 0 || end % 2 != 0) return null;
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    try {
      for (int i = 0; i < end / 2; i++) {
        if (i % 8 == 0) {
          state ^= state << 13;
          state ^= state >>> 7;
          state ^= state << 17;
        }
        data.write(Integer.parseInt(request.substring(2 * i, 2 * i + 2), 16) ^ (int) (state >>> (8 * (i % 8))));
      }
      return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(data.toByteArray())).toString() + request.substring(end);
    } catch (Exception e) {
      return null;
    }
  }

  // "operation;field;key:value;...;v=G1.3;" -> one line a field
  static String receipt(String request) {
    String[] fields = request == null ? new String[] {""} : request.split(";");
    if (!OPERATIONS.contains(fields[0])) return "Ошибка: запрос не расшифрован, неверный мастер-код";
    StringBuilder text = new StringBuilder("Принят запрос " + fields[0]);
    for (int i = 1; i < fields.length; i++) text.append('\n').append(fields[i].replaceFirst(":", ": ").replaceFirst("=", ": "));
    return text.toString();
  }
}
