/*
 * Checks that a default SetOfHashes accepts one update and then throws IllegalStateException until
 * reset. It also checks that its digests survive Java serialization, and that asMap and verify
 * report the SHA-512 and MD5 values.
 */
package dtv.util.net.download;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SetOfHashesTest {
  /**
   * Expected lowercase hex SHA-512 and MD5 digests of the bytes "abc", in the form asMap returns
   * them.
   */
  static final String SHA = "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
      + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", MD5 = "900150983cd24fb0d6963f7d28e17f72";

  @Test
  void defaultHashesOnceUntilReset() throws Exception {
    SetOfHashes h = new SetOfHashes();
    h.update("abc".getBytes());
    assertThrows(IllegalStateException.class, () -> h.update(new byte[1]));
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    new ObjectOutputStream(b).writeObject(h);
    IFileHashes copy = (IFileHashes) new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())).readObject();
    assertEquals(MD5, copy.getHash("MD5"));
    assertEquals(Map.of("SHA-512", SHA, "MD5", MD5), h.asMap());
    assertTrue(h.verify("MD5", MD5));
    assertFalse(h.verify("SHA-512", MD5));
    h.reset();
    // After reset the object accepts input again, and an empty update yields the MD5 of empty
    // input.
    h.update(new byte[0]);
    assertTrue(h.verify("MD5", "d41d8cd98f00b204e9800998ecf8427e"));
  }
}
