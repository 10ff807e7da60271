/*
 * Fixed set of two action values, used by CreateStatRequest's actionType field.
 */
package hu.ralsaria.convstat.main.entities;

public enum ActionType{
    XML2XLSX,
    XLSX2XML
}
