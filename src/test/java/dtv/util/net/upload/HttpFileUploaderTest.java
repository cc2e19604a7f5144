/*
 * Runs HttpFileUploader against a local Peer server whose handlers answer by path and by their n
 * argument, then inspects the requests Peer records. The tests cover one PUT that carries the file
 * body and a SHA-1 header, and retries after a dropped connection or a 500 status. They also check
 * that a missing file fails without any request being recorded.
 */
package dtv.util.net.upload;

import static dtv.util.net.Peer.reply;
import static org.junit.jupiter.api.Assertions.*;

import dtv.util.net.Peer;
import java.io.*;
import java.net.URL;
import java.nio.file.*;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpFileUploaderTest {
  /**
   * 21 characters repeated 1000 times, so every request body should be exactly 21,000 bytes.
   */
  static final byte[] DATA = "some bytes to upload\n".repeat(1000).getBytes();
  @TempDir Path dir;

  HttpFileUploader uploader(Peer argPeer, String argPath) throws Exception {
    HttpFileUploader u = new HttpFileUploader();
    u.setRequestUrl(new URL(argPeer.url(argPath)));
    // A short pause between attempts keeps the retry tests fast.
    u.setIntervalBetweenRetriesInMillis(10);
    return u;
  }

  File file() throws Exception {
    return Files.write(dir.resolve("up.bin"), DATA).toFile();
  }

  @Test
  void putsFileWithSha1() throws Exception {
    try (Peer p = new Peer(false).on("/up", (x, n) -> reply(x, 201, new byte[0]))) {
      uploader(p, "/up").put(file());
      assertEquals(1, p.seen.size());
      assertEquals("PUT", p.seen.get(0).method());
      assertArrayEquals(DATA, p.seen.get(0).body());
      assertEquals(DigestUtils.sha1Hex(DATA), p.seen.get(0).h("X-Xenvironment-SHA1"));
    }
  }

  @Test
  void retriesAfterIOExceptionAndThrowsTheLast() throws Exception {
    // /drop never replies and /err always answers 500. /up replies only when n exceeds 1, so the
    // first attempt there gets no response.
    try (Peer p = new Peer(false).on("/drop", (x, n) -> {}).on("/err", (x, n) -> reply(x, 500, "no".getBytes())).on("/up", (x, n) -> {
      if (n > 1) {
        reply(x, 200, new byte[0]);
      }
    })) {
      HttpFileUploader u = uploader(p, "/up");
      u.setNumberOfRetries(2);
      u.put(file());
      // Two requests are recorded: the unanswered first one and the retried second one, which
      // again carries the full body.
      assertEquals(2, p.seen.size());
      assertArrayEquals(DATA, p.seen.get(1).body());
      u.setRequestUrl(new URL(p.url("/drop")));
      assertThrows(IOException.class, () -> u.put(file()));
      // setNumberOfRetries(2) yields two attempts in all, so each failing put adds two requests: 2
      // to 4 here, then 4 to 6.
      assertEquals(4, p.seen.size());
      u.setRequestUrl(new URL(p.url("/err")));
      // The exception rethrown after the last attempt names the 500 status, so an error reply is
      // retried like a dropped connection.
      assertTrue(assertThrows(IOException.class, () -> u.put(file())).getMessage().contains("500"));
      assertEquals(6, p.seen.size());
    }
  }

  @Test
  void missingFileSendsNothing() throws Exception {
    try (Peer p = new Peer(false).on("/up", (x, n) -> reply(x, 201, new byte[0]))) {
      HttpFileUploader u = uploader(p, "/up");
      u.setNumberOfRetries(2);
      // FileNotFoundException reaches the caller with no request recorded, even though retries are
      // enabled.
      assertThrows(FileNotFoundException.class, () -> u.put(dir.resolve("none.bin").toFile()));
      assertTrue(p.seen.isEmpty());
    }
  }
}
