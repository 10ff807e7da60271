/*
 * Three message kinds; ConverterMessage.getIcon turns each into an icon key.
 */
package hu.ralsaria.engine.logic;

public enum ConverterMessageType {
    INFO, ERROR, SUCCESS;
}
