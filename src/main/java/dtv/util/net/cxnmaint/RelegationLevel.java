package dtv.util.net.cxnmaint;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

/**
 * One step of a reconnect back-off: a pause length used for a number of consecutive attempts.
 */
public class RelegationLevel {

    public final long timeValue;
    public final TimeUnit timeUnit;
    private final int repeats;
    private final long additionalMillis;

    @ConstructorProperties({"timeValue", "timeUnit"})
    public RelegationLevel(final long argTimeValue, final TimeUnit argTimeUnit) {
        this(argTimeValue, argTimeUnit, 1);
    }

    @ConstructorProperties({"timeValue", "timeUnit", "repeats"})
    public RelegationLevel(final long argTimeValue, final TimeUnit argTimeUnit, final int argRepeats) {
        this(argTimeValue, argTimeUnit, argRepeats, 0);
    }

    private RelegationLevel(
            final long argTimeValue, final TimeUnit argTimeUnit, final int argRepeats, final long argAdditionalMillis) {
        // The count includes the current use, so 1 means the level is used once and then dropped.
        if(argRepeats < 1) {
            throw new IllegalArgumentException("RelegationLevel repeats must be >= 1");
        }
        timeValue = argTimeValue;
        timeUnit = argTimeUnit;
        repeats = argRepeats;
        additionalMillis = argAdditionalMillis;
    }

    public long asMilliseconds() {
        // E.g. 3 SECONDS with additionalMillis 120 gives 3120.
        return TimeUnit.MILLISECONDS.convert(timeValue, timeUnit) + additionalMillis;
    }

    /**
     * Create a new RelegationLevel with repeats decremented by one. When the new RelegationLevel's repeats hit 1,
     * it will be the final instance returned by this identical method.
     *
     * @return a RelegationLevel with one repeat fewer, or null if no repeats remain
     */
    public RelegationLevel decrementRepeats() {
        if(repeats <= 1) {
            return null;
        } else {
            // The public constructor resets additionalMillis to 0, so jitter never carries over to
            // the next repeat.
            return new RelegationLevel(timeValue, timeUnit, repeats - 1);
        }
    }

    public String toString() {
        return timeValue + " " + timeUnit + " + " + additionalMillis + " millis, " + repeats + " repeats";
    }

    public RelegationLevel withAdditionalMillis(final long argAdditionalMillis) {
        // Creates a copy carrying jitter; repeats are unchanged and the receiver is not modified.
        return new RelegationLevel(timeValue, timeUnit, repeats, argAdditionalMillis);
    }
}
