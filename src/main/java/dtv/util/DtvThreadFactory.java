package dtv.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes named threads.
 */
public final class DtvThreadFactory {

  /**
   * @param argName the base name of the threads
   * @return a factory of daemon threads named {@code argName-1}, {@code argName-2}, ...
   */
  public static ThreadFactory makeForDaemons(String argName) {
    AtomicInteger count = new AtomicInteger();
    return argRunnable -> {
      Thread t = new Thread(argRunnable, argName + "-" + count.incrementAndGet());
      t.setDaemon(true);
      return t;
    };
  }

  private DtvThreadFactory() {
  }
}
