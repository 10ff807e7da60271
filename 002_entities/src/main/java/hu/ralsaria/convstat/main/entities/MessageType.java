/*
 * Fixed set of five message type constants, separate from CreateStatRequest's String field.
 */
package hu.ralsaria.convstat.main.entities;

public enum MessageType{
    MMUTILMD, RKUTILMD, MSCONS,
    INVOICE, UTILMD
}
