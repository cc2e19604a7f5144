package dtv.util.net.cxnmaint;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * An instance of this class (Or at least, a class performing the function of this class) is necessary if you have
 * a known list-size of retry relegation levels, and you want things to repeat indefinitely in the event that the task
 * has not yet succeeded by the end of the list.
 */
public class RelegationLevelsManager {

    /**
     * Java.util.Random(): "This class is thread-safe."
     */
    private static Random s_random = new Random();

    /**
     * This is a fraction, not a percent: 0.05 means up to 5%.
     */
    private final float _randomIncreaseMaxPercent; // % of latest returned value: Can generate between 0 and this
    private LinkedList<RelegationLevel> _workingLinkedList;
    private RelegationLevel _current;

    public RelegationLevelsManager(List<RelegationLevel> argRelegationLevels) {
        this(argRelegationLevels, 0);
    }

    /**
     *
     * @param argRelegationLevels the list of RelegationLevels to be maintained
     * @param argRandomIncreaseMaxPercent the maximum percentage by which to increase any value returned
     *                                    by RelegationLevelsManager.next(). Goal: If many BackOffice servers dropped
     *                                    their websockets at the same instant and all started trying to reconnect at
     *                                    the same instant, we could spare a lot of expense if we could smooth out that
     *                                    huge spike of reconnections by allowing one to randomly occur e.g. between
     *                                    3.00 and 3.15 seconds later rather than all occurring exactly 3 seconds
     *                                    later.
     */
    public RelegationLevelsManager(List<RelegationLevel> argRelegationLevels, float argRandomIncreaseMaxPercent) {
        _randomIncreaseMaxPercent = argRandomIncreaseMaxPercent;
        // The list is copied, so the caller's list is never consumed by nextFromList().
        _workingLinkedList = new LinkedList<>(argRelegationLevels);
        _current = nextFromList();
        if(_current == null) {
            // The check runs after the first element is removed; an empty list leaves _current
            // null, which next() could not handle.
            throw new IllegalArgumentException("The list of RelegationLevels may not be empty");
        }
    }

    public RelegationLevel next() {
        RelegationLevel nextRelLvl = _current;
        _current = _current.decrementRepeats();
        if(_current == null) {
            _current = nextFromList();
            if(_current == null) {
                // Once the list is exhausted, the last level is kept and returned forever,
                // whatever its repeat count.
                _current = nextRelLvl;
            }
        }
        return nextRelLvl.withAdditionalMillis(generateRandomMillis(nextRelLvl.asMilliseconds()));
    }

    private int generateRandomMillis(final long argBasisMillis) {
        if(_randomIncreaseMaxPercent == 0) {
            return 0; // No random difference from the default
        }
        // E.g. 3000 ms * 0.05 gives 150, and nextInt(150) yields 0 to 149. A basis under 20 ms at
        // 5% truncates to 0.
        final int maxIncreaseMillis = (int) (argBasisMillis * _randomIncreaseMaxPercent);
        if(maxIncreaseMillis <= 0) {
            return 0; // Too small a basis to add any randomness
        }
        return s_random.nextInt(maxIncreaseMillis);
    }

    private RelegationLevel nextFromList() {
        return _workingLinkedList.isEmpty() ? null : _workingLinkedList.remove();
    }

}
