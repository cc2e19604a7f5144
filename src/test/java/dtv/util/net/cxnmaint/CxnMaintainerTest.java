/*
 * Tests the connection maintainer with a fake connection that records each connect time and counts
 * closes, and with a status listener feeding a queue. It covers connecting, reconnecting after a
 * close, stopping and restarting, stepping through retry delays on failure, and the rules of the
 * delay level manager.
 */
package dtv.util.net.cxnmaint;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class CxnMaintainerTest {
  final List<Long> tries = new CopyOnWriteArrayList<>();
  final AtomicInteger closes = new AtomicInteger();
  final BlockingQueue<Boolean> status = new LinkedBlockingQueue<>();

  /**
   * Each connection the maintainer creates records the connect time in milliseconds, and throws if
   * fail is set.
   */
  CxnMaintainer make(boolean fail, RelegationLevel... levels) {
    return new CxnMaintainer(() -> new ICxn() {
      public void connect() throws Exception {
        tries.add(System.nanoTime() / 1_000_000);
        if (fail) throw new Exception("refused");
      }

      public void closeCleanlyAndDispose() {
        closes.incrementAndGet();
      }
    }, List.of(levels), status::add);
  }

  long gap(int i) {
    return tries.get(i + 1) - tries.get(i);
  }

  @Test
  void connectsReconnectsAndStops() throws Exception {
    CxnMaintainer m = make(false, new RelegationLevel(50, MILLISECONDS), new RelegationLevel(5, SECONDS));
    m.start();
    assertEquals(true, status.poll(5, SECONDS));
    // A lost connection is closed and reported as false, then retried after the first level's 50
    // ms.
    m.onConnectionClose();
    assertEquals(false, status.poll(5, SECONDS));
    assertEquals(true, status.poll(5, SECONDS));
    assertEquals(1, closes.get());
    assertTrue(gap(0) >= 50 && gap(0) < 4000, "" + gap(0));
    m.stop();
    assertEquals(false, status.poll(5, SECONDS));
    // After stop, a lost connection starts no reconnect; only the later start connects again.
    m.onConnectionClose();
    m.start();
    assertEquals(true, status.poll(5, SECONDS));
    m.onConnectionClose();
    assertEquals(false, status.poll(5, SECONDS));
    assertEquals(true, status.poll(5, SECONDS));
    m.stop();
    // The pause lets any stray reconnect be recorded: two starts plus two reconnects give four
    // tries.
    Thread.sleep(200);
    assertEquals(4, tries.size());
    assertEquals(4, closes.get());
  }

  @Test
  void failedConnectsWalkTheLevels() throws Exception {
    CxnMaintainer m = make(true, new RelegationLevel(30, MILLISECONDS, 2), new RelegationLevel(300, MILLISECONDS));
    m.start();
    // Five failures give five tries and four gaps.
    for (int i = 0; i < 5; i++) assertEquals(false, status.poll(5, SECONDS));
    m.stop();
    assertTrue(gap(0) >= 30 && gap(1) >= 30 && gap(2) >= 300 && gap(3) >= 300, tries.toString());
    // The first level is used twice: two 30 ms gaps stay well under the 600 ms that two 300 ms
    // gaps would take.
    assertTrue(gap(0) + gap(1) < 580, tries.toString());
  }

  @Test
  void levelsManagerRules() {
    assertThrows(IllegalArgumentException.class, () -> new RelegationLevelsManager(List.of()));
    RelegationLevelsManager r = new RelegationLevelsManager(
        List.of(new RelegationLevel(1, SECONDS, 2), new RelegationLevel(2, SECONDS), new RelegationLevel(5, SECONDS)));
    // A level with a count of 2 yields its delay twice and the next level yields its delay once.
    // The last level repeats once it is reached.
    for (long w : new long[] {1000, 1000, 2000, 5000, 5000, 5000}) assertEquals(w, r.next().asMilliseconds());
    // With 0.1 jitter each 1000 ms delay is raised by up to 10%, giving 1000 to 1099 ms and more
    // than one distinct value.
    r = new RelegationLevelsManager(List.of(new RelegationLevel(1, SECONDS)), 0.1f);
    Set<Long> seen = new HashSet<>();
    for (int i = 0; i < 100; i++) {
      long v = r.next().asMilliseconds();
      assertTrue(v >= 1000 && v < 1100, "" + v);
      seen.add(v);
    }
    assertTrue(seen.size() > 1);
  }
}
