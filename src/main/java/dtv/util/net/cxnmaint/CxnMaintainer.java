package dtv.util.net.cxnmaint;

import dtv.util.DtvThreadFactory;

import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class maintains any ICxn implementation -- once started, the CxnMaintainer attempts to maintain the connection
 * governed by its supplied ICxn.connect-and-close details, reconnecting whenever the connection goes down. In the
 * event of a connection failure, the CxnMaintainer will pause between reconnection attempts based on the duration
 * and number of repeats of each RelegationLevel. If the list of supplied RelegationLevel instances is exhausted, the
 * last RelegationLevel in the list will be repeated indefinitely.
 */

public class CxnMaintainer {

    private static final Logger LOG = LogManager.getLogger(CxnMaintainer.class);

    /**
     * Shared across all instances so each maintainer gets a distinct id for its log lines; the
     * first instance gets 1.
     */
    private static final AtomicInteger INSTANCE_COUNT = new AtomicInteger();

    private final int _cxmId;

    private final Supplier<ICxn> _cxnSupplier;
    private final List<RelegationLevel> _reconnectRelegationLevels;

    private final Consumer<Boolean> _isConnectedStatusConsumer;

    // Bridges the gap between the thread being notified of the connection going down and the cxn maintainer
    // thread, which waits on this queue while the connection is up.
    private final SynchronousQueue<Object> _syncQueue = new SynchronousQueue<>();

    /**
     * True only between a successful start() and the next stop(); the maintenance thread rechecks
     * it before each connect and after each close.
     */
    private final AtomicBoolean _maintainCxn = new AtomicBoolean(false);

    /** The thread of the last start(), interrupted by stop(). */
    private volatile Thread _maintenanceThread;

    /**
     * Use this constructor to enable the CxnMaintainer to connect and reconnect the supplied ICxn instances
     * without exposing the connection status to anything external to the CxnMaintainer.
     *
     * @param argWebSocketCxn         a Supplier returning an ICxn instance to be maintained and possibly reconnected.
     *                                The CxnMaintainer obtains a new ICxn instance every time it needs to reconnect,
     *                                by calling argWebSocketCxn.get().connect()
     * @param argReconnectPauseRelegationLevels how much should CxnMaintainer pause between reconnection attempts?
     *                                The list may contain only a single element. The last element of the list
     *                                repeats forever.
     */
    public CxnMaintainer(Supplier<ICxn> argWebSocketCxn, List<RelegationLevel> argReconnectPauseRelegationLevels) {
        this(argWebSocketCxn, argReconnectPauseRelegationLevels, null);
    }

    /**
     * Use this constructor to enable the CxnMaintainer to connect and reconnect the supplied ICxn instances
     * -- if your CxnMaintainer user needs to be informed about the state of the connection, set up my
     * _isConnectedStatusConsumer.
     * @param argWebSocketCxn   see constructor doc above
     * @param argReconnectPauseRelegationLevels see constructor doc above
     * @param argIsConnectedStatusConsumer callback that indicates the CxnMaintainer's perspective on the up-ness of
     *                                     the supplied ICxn, or null if you don't care.
     */
    public CxnMaintainer(Supplier<ICxn> argWebSocketCxn, List<RelegationLevel> argReconnectPauseRelegationLevels,
                         Consumer<Boolean> argIsConnectedStatusConsumer) {
        _cxnSupplier = argWebSocketCxn;
        _reconnectRelegationLevels = argReconnectPauseRelegationLevels;
        _isConnectedStatusConsumer = argIsConnectedStatusConsumer;
        _cxmId = INSTANCE_COUNT.incrementAndGet();
    }

    /**
     * If you're able to catch the event indicating that the supplied ICxn has been closed (and thus needs to be
     * reconnected), call this method to restart the maintainer's reconnection monitor.
     * WARNING: If you disconnected the ICxn in order to end the maintainer, and _then_ receive the close-notification
     * from your ICxn, *don't* call this method!
     */
    public void onConnectionClose()  {
        LOG.debug("CxnMaintainer {} : onConnectionClose", _cxmId);
        // Without this check, a close notice arriving after stop() would block forever in put(),
        // because no maintenance thread is left to take from the queue.
        if(!_maintainCxn.get()) {
            LOG.debug("CxnMaintainer {} : maintainer is already stopped; ignoring onConnectionClose", _cxmId);
            return;
        }
        try {
            // Blocks until the maintenance thread, parked in take() while connected, receives it;
            // that hand-off is what wakes it to reconnect.
            _syncQueue.put(new Object());
        } catch (InterruptedException ie) {
            // Safe to ignore
        }
    }

    /**
     * It is always safe to call this method; multiple calls in a row will have no impact because the maintainer
     * checks whether it is already started -- if the maintainer is already started, additional calls are ignored
     */
    public void start() {
        LOG.debug("CxnMaintainer {} starting", _cxmId);
        // compareAndSet makes start() idempotent under races: only one caller can flip false to
        // true, so at most one maintenance thread is created per start/stop cycle.
        if(!_maintainCxn.compareAndSet(false, true)) {
            LOG.warn("CxnMaintainer {} was already started; ignoring this call to start", _cxmId);
            return;
        }
        Thread cxnMaintainerThread = DtvThreadFactory.makeForDaemons("CxnMaintainer").newThread(() -> {
            RelegationLevelsManager reconnectPauseTimes =
                    newRelegationLevelsManager();
            while(_maintainCxn.get()) {
                // A fresh ICxn comes from the supplier on every pass, so a closed connection is
                // never reused.
                final ICxn cxn = _cxnSupplier.get();
                try {
                    LOG.debug("CxnMaintainer {} trying to connect...", _cxmId);
                    cxn.connect();
                    LOG.debug("CxnMaintainer {} connected", _cxmId);
                    reportConnectionUp();
                    // A successful connect resets the back-off, so the next failure starts again
                    // from the first RelegationLevel.
                    reconnectPauseTimes = newRelegationLevelsManager();
                    try {
                        // Parks here for as long as the connection is up; only onConnectionClose()
                        // or an interrupt releases it.
                        _syncQueue.take();
                    } catch (InterruptedException ie) {
                        break; // Interrupted: end the maintenance
                    }
                } catch (Exception ex) {
                    LOG.warn("CxnMaintainer {} failed to connect because: {}", _cxmId, ex.getMessage());
                    LOG.debug("CxnMaintainer stacktrace", ex);
                } finally {
                    // Runs after both a failed connect and a reported close, so the consumer hears
                    // "down" once per attempt, even if connect never succeeded.
                    reportConnectionDown();
                    try { cxn.closeCleanlyAndDispose(); } catch (Throwable t) {
                        LOG.error("CxnMaintainer {} It is illegal for an ICxn.closeCleanlyAndDispose() to throw an " +
                                "exception; aborting maintenance of this ICxn.", _cxmId, t);
                        // Rethrowing ends the maintenance thread without clearing _maintainCxn, so
                        // start() will still see it as started.
                        throw t;
                    }
                }
                // stop() may have been called while connected or connecting; checking here avoids
                // sleeping and reconnecting after a deliberate stop.
                if(!_maintainCxn.get()) {
                    break; // Double-check for a deliberate pre-disconnect
                }
                //Pause before trying to reconnect:
                final RelegationLevel pauseTime = reconnectPauseTimes.next();
                LOG.debug("CxnMaintainer {} Pausing before reconnection attempt: {}", _cxmId, pauseTime);
                try {
                    //Sleep before continuing
                    Thread.sleep(pauseTime.asMilliseconds());
                } catch (InterruptedException ie) {
                    break; // Interrupted: end the maintenance
                }
            }
            LOG.debug("CxnMaintainer {} maintenance thread finished", _cxmId);
        });
        _maintenanceThread = cxnMaintainerThread;
        cxnMaintainerThread.start();
    }

    /**
     * Stops the background maintenance; the maintenance thread is interrupted, so it closes an open connection and
     * ends.
     */
    public void stop()  {
        LOG.debug("CxnMaintainer {} stopping", _cxmId);
        // The interrupt wakes a thread parked in take() or sleeping between attempts, so it never
        // takes a close notice meant for the thread of a later start().
        if(!_maintainCxn.compareAndSet(true, false)) {
            LOG.warn("CxnMaintainer {} was already stopped; ignoring this call to stop", _cxmId);
        } else {
            _maintenanceThread.interrupt();
        }
    }

    private RelegationLevelsManager newRelegationLevelsManager() {
        // 0.05 lets each pause grow by up to 5%, e.g. 3000 ms becomes 3000 to 3149 ms.
        final float MAX_RANDOMNESS_PERCENT = 0.05F;
        return new RelegationLevelsManager(
                _reconnectRelegationLevels, MAX_RANDOMNESS_PERCENT);
    }

    private void reportConnectionDown() {
        if(_isConnectedStatusConsumer != null) {
            _isConnectedStatusConsumer.accept(false);
        }
    }

    private void reportConnectionUp() {
        if(_isConnectedStatusConsumer != null) {
            _isConnectedStatusConsumer.accept(true);
        }
    }
}
