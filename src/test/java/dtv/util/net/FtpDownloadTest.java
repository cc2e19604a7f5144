/*
 * Starts an in-memory FTP server once for all tests, with one user and one file. It then downloads
 * that file into a byte array, a file and a caller's stream, and checks that a wrong password or a
 * missing path raises IOException.
 */
package dtv.util.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.*;
import org.mockftpserver.fake.filesystem.*;

class FtpDownloadTest {
  static FakeFtpServer srv = new FakeFtpServer();
  static String host;
  /**
   * The password mixes '@', a space and ':' to check that such characters reach the server intact.
   */
  static final String PW = "p@ss w:d", F = "dir/file.txt";

  @BeforeAll
  static void up() {
    UnixFakeFileSystem fs = new UnixFakeFileSystem();
    fs.add(new DirectoryEntry("/home/dir"));
    fs.add(new FileEntry("/home/" + F, "hello ftp"));
    srv.setFileSystem(fs);
    srv.addUserAccount(new UserAccount("u", PW, "/home"));
    // Port 0 lets the server pick a free port, which is read back after start to build the host
    // string.
    srv.setServerControlPort(0);
    srv.start();
    host = "127.0.0.1:" + srv.getServerControlPort();
  }

  @AfterAll
  static void down() {
    srv.stop();
  }

  @Test
  void downloadsToBytesFileAndStream(@TempDir Path d) throws Exception {
    assertEquals("hello ftp", new String(FtpDownload.make(host, "u", PW, F).call()));
    File f = d.resolve("a").toFile();
    // The file variant reports success as true and writes the whole content.
    assertTrue(FtpDownload.make(host, "u", PW, F, f).call());
    assertEquals("hello ftp", Files.readString(f.toPath()));
    Path b = d.resolve("b");
    try (OutputStream os = Files.newOutputStream(b)) {
      FtpDownload.make(host, "u", PW, F, os).call();
      // Writing after the download works only if the download left the caller's stream open.
      os.write('!');
    }
    assertEquals("hello ftp!", Files.readString(b));
  }

  @Test
  void badPasswordOrMissingFileFail() {
    assertThrows(IOException.class, () -> FtpDownload.make(host, "u", "x", F).call());
    assertThrows(IOException.class, () -> FtpDownload.make(host, "u", PW, "dir/no.txt").call());
  }
}
