/*
 * Process-wide holder of seven one-shot boolean flags, reached through a lazily created singleton.
 * Each markX sets its flag, and the matching takeX reports whether it was set and clears it. A
 * caller can therefore signal an event once and have a later reader react to it a single time.
 * Repeated marks before a take collapse into one true result.
 */
package cn.zalnevik.toolbar;

public class ActionState {

    private static ActionState instance;

    /**
     * All flags start false, so a take before any mark returns false.
     */
    private boolean flagOne = false;
    private boolean flagTwo = false;
    private boolean flagThree = false;
    private boolean flagFour = false;
    private boolean flagFive = false;
    private boolean flagSix = false;
    private boolean flagSeven = false;

    private ActionState() {
    }

    public static ActionState getInstance() {

        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {

            synchronized (ActionState.class) {

                if (instance == null) {
                    instance = new ActionState();
                }

            }
        }

        return instance;
    }

    public void markSeven() {
        this.flagSeven = true;
    }

    public void update(boolean value) {
    }

    /**
     * Test-and-clear: after markSeven, the first takeSeven returns true and a second one returns
     * false until the next mark.
     */
    public boolean takeSeven() {
        if (flagSeven) {
            flagSeven = false;
            return true;
        }
        return false;
    }

    public boolean takeSix() {
        if (flagSix) {
            flagSix = false;
            return true;
        }
        return false;
    }

    public boolean takeFive() {
        if (flagFive) {
            flagFive = false;
            return true;
        }
        return false;
    }

    public boolean takeThree() {
        if (flagThree) {
            flagThree = false;
            return true;
        }
        return false;
    }

    public boolean takeOne() {
        if (flagOne) {
            flagOne = false;
            return true;
        }
        return false;
    }

    public boolean takeTwo() {
        if (flagTwo) {
            flagTwo = false;
            return true;
        }
        return false;
    }

    public boolean takeFour() {
        if (flagFour) {
            flagFour = false;
            return true;
        }
        return false;
    }

    public void markSix() {
        this.flagSix = true;
    }

    public void markFive() {
        this.flagFive = true;
    }

    public void markThree() {
        this.flagThree = true;
    }

    public void markOne() {
        this.flagOne = true;
    }

    public void markTwo() {
        this.flagTwo = true;
    }

    public void markFour() {
        this.flagFour = true;
    }
}
