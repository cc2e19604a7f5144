/*
 * Tests the HTTP file downloader against a loopback Peer serving 50,000 random bytes. It covers
 * downloading into a new folder, resuming from a partial file and from a cut response, downloading
 * to byte arrays with query parameters and an Accept type, empty and chunked responses, and
 * failure after the last retry. Each saved file is checked against the SHA-512 and MD5 hashes the
 * downloader returns.
 */
package dtv.util.net.download;

import static dtv.util.net.Peer.reply;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import dtv.util.net.Peer;
import java.io.*;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpFileDownloaderTest {
  /**
   * Seed 7 produces the same data on every run.
   */
  static final byte[] DATA = new byte[50_000];
  static { new Random(7).nextBytes(DATA); }
  @TempDir Path dir;

  /** Serves DATA, honouring {@code Range: bytes=N-} with 206 and the rest. */
  static void serve(HttpExchange argX) throws IOException {
    String range = argX.getRequestHeaders().getFirst("Range");
    // Keeps only the digits of the Range header, so bytes=12345- gives 12345.
    int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
    if (from > 0) {
      argX.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
    }
    argX.sendResponseHeaders(from > 0 ? 206 : 200, DATA.length - from);
    argX.getResponseBody().write(DATA, from, DATA.length - from);
  }

  static HttpFileDownloader downloader() {
    HttpFileDownloader d = new HttpFileDownloader();
    // A 10 ms pause keeps retries fast.
    d.setIntervalBetweenRetriesInMillis(10);
    return d;
  }

  static void assertWhole(File argFile, SetOfHashes argHashes) throws IOException {
    assertArrayEquals(DATA, Files.readAllBytes(argFile.toPath()));
    assertEquals(DigestUtils.sha512Hex(DATA), argHashes.getHash("SHA-512"));
    assertEquals(DigestUtils.md5Hex(DATA), argHashes.getHash("MD5"));
  }

  @Test
  void downloadsIntoNewFolder() throws Exception {
    try (Peer p = new Peer(false).on("/f", (x, n) -> serve(x))) {
      // The parent folders do not exist yet and are created by the download.
      File f = dir.resolve("new/sub/f.bin").toFile();
      assertWhole(f, downloader().downloadFile(new URL(p.url("/f")), f));
    }
  }

  @Test
  void resumesPartialFileAndCutAttempt() throws Exception {
    try (Peer p = new Peer(false).on("/f", (x, n) -> serve(x)).on("/cut", (x, n) -> {
      if (n > 1) {
        serve(x);
        return;
      }
      // The first call promises the full length but sends only 20,000 bytes before the exchange is
      // closed, cutting the response short.
      x.sendResponseHeaders(200, DATA.length);
      x.getResponseBody().write(DATA, 0, 20_000);
      x.getResponseBody().flush();
    })) {
      File f = dir.resolve("f.bin").toFile();
      // A 12,345-byte partial file makes the resumed request ask for the rest from offset 12345.
      Files.write(f.toPath(), Arrays.copyOf(DATA, 12_345));
      HttpFileDownloader d = downloader();
      d.setResume(true);
      assertWhole(f, d.downloadFile(new URL(p.url("/f")), f));
      assertEquals("bytes=12345-", p.seen.get(0).h("Range"));

      File g = dir.resolve("g.bin").toFile();
      d = downloader();
      d.setNumberOfRetries(2);
      assertWhole(g, d.downloadFile(new URL(p.url("/cut")), g));
      // Request 0 went to /f and request 1 was the cut attempt, so request 2 is the retry,
      // resuming at the 20,000 bytes already saved.
      assertEquals("bytes=20000-", p.seen.get(2).h("Range"));
    }
  }

  @Test
  void toBytesWithQueryAcceptNoLength204AndLastFailure() throws Exception {
    try (Peer p = new Peer(false).on("/f", (x, n) -> serve(x)).on("/none", (x, n) -> reply(x, 204, new byte[0]))
        .on("/missing", (x, n) -> reply(x, 404, new byte[0])).on("/chunked", (x, n) -> {
          // A length of 0 sends a chunked body with no Content-Length.
          x.sendResponseHeaders(200, 0);
          x.getResponseBody().write(DATA);
        })) {
      URL f = new URL(p.url("/f"));
      Map<String, String> params = new LinkedHashMap<>();
      params.put("a", "1");
      params.put("b", "x y");
      HttpFileDownloader d = downloader();
      assertArrayEquals(DATA, d.downloadFileToByteArray(f, params));
      assertEquals("/f", p.seen.get(0).path());
      // Parameters become the query in insertion order, with the space encoded as '+'.
      assertEquals("a=1&b=x+y", p.seen.get(0).query());
      assertArrayEquals(DATA, d.downloadFileToByteArray(f, "application/x-test"));
      assertEquals("application/x-test", p.seen.get(1).h("Accept"));
      assertEquals(0, d.downloadFileToByteArray(new URL(p.url("/none"))).length);
      assertArrayEquals(DATA, d.downloadFileToByteArray(new URL(p.url("/chunked"))));
      d.setNumberOfRetries(2);
      assertThrows(IOException.class, () -> d.downloadFileToByteArray(new URL(p.url("/missing"))));
      // Four earlier requests plus two to the missing path: with a retry count of 2, the 404 is
      // tried twice in all before the download fails.
      assertEquals(6, p.seen.size());
    }
  }
}
