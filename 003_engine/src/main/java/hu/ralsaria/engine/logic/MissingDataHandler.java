/*
 * Shared contract for missing-data handlers: request a skip, read the skip choice, check whether
 * the case is solved.
 */
package hu.ralsaria.engine.logic;

public interface MissingDataHandler {

    public abstract void sendWantToSkip();

    public abstract boolean isWantToSkip();

    public abstract boolean isSolved();

}
