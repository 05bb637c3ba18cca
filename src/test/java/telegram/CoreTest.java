/*
 * Tests the core class. The first test starts its HTTP server on a free port and checks that each
 * posted update with a message is answered with a sendMessage echo to the same chat. The second
 * checks that core's methods behave like Object's until a matching dash-prefixed var in the
 * telegram.core namespace is bound.
 */
package telegram;

import static org.junit.Assert.*;

import clojure.lang.AFn;
import clojure.lang.RT;
import clojure.lang.Var;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.Test;

public class CoreTest {
  @Test
  public void echoesEachChatsTextBackToIt() throws Exception {
    int port;
    // Port 0 asks the OS for a free port, and the socket is closed at once so core can bind that
    // port itself.
    try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
    core.main(new String[] {String.valueOf(port)});
    assertEquals("{\"method\":\"sendMessage\",\"chat_id\":1,\"text\":\"hi\"}",
        post(port, "{\"update_id\":1,\"message\":{\"chat\":{\"id\":1},\"text\":\"hi\"}}"));
    assertEquals("{\"method\":\"sendMessage\",\"chat_id\":2,\"text\":\"yo\"}",
        post(port, "{\"update_id\":2,\"message\":{\"chat\":{\"id\":2},\"text\":\"yo\"}}"));
    // An update without a message still gets status 200, but with an empty body.
    assertEquals("", post(port, "{\"update_id\":3}"));
  }

  private static String post(int port, String update) throws Exception {
    HttpResponse<String> response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
            .POST(HttpRequest.BodyPublishers.ofString(update)).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode());
    return response.body();
  }

  @Test
  public void fallsBackToObjectUnlessTheNamespaceDefinesAHook() {
    core one = new core(), other = new core();
    assertTrue(one.equals(one));
    assertFalse(one.equals(other));
    assertEquals(System.identityHashCode(one), one.hashCode());
    assertEquals("telegram.core@" + Integer.toHexString(one.hashCode()), one.toString());
    assertThrows(CloneNotSupportedException.class, one::clone);

    Var hashCode = RT.var("telegram.core", "-hashCode");
    // The hook returns (1L << 32) + 7 = 4294967303, and hashCode yields 7, the low 32 bits of that
    // long.
    hashCode.bindRoot(new AFn() {
      public Object invoke(Object self) { return (1L << 32) + 7; }
    });
    try { assertEquals(7, one.hashCode()); } finally { hashCode.unbindRoot(); }

    Var main = RT.var("telegram.core", "-main");
    Object start = main.getRawRoot();
    // With -main unbound, main throws UnsupportedOperationException. The finally block restores
    // the saved root so the server can still start later.
    main.unbindRoot();
    try {
      assertThrows(UnsupportedOperationException.class, () -> core.main(new String[0]));
    } finally { main.bindRoot(start); }
  }
}
