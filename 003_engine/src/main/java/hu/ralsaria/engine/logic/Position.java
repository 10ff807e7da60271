/*
 * Wraps one package-visible mutable int that starts at 0.
 */
package hu.ralsaria.engine.logic;

public class Position {

    int position = 0;
}
