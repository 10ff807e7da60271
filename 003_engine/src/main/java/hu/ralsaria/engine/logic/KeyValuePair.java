/*
 * Pairs a key with a value, optionally with date and filename-pattern strings, built either from
 * DOM attributes or from two plain strings.
 */
package hu.ralsaria.engine.logic;

import org.w3c.dom.Attr;

public class KeyValuePair {

    private String key;              //cella értéke
    private String value;            //externalID
    private String date;             // dátum
    private String filenamePattern;  //fájlnév

    /**
     * keyAttr and valueAttr are dereferenced and must be non-null; a null date or filename-pattern
     * attribute leaves that field null.
     */
    public KeyValuePair(Attr keyAttr, Attr valueAttr, Attr dateAttr, Attr filenamePatternAttr) {
        this.key = keyAttr.getNodeValue();
        this.value = valueAttr.getNodeValue();
        this.date = dateAttr != null ? dateAttr.getNodeValue() : null;
        this.filenamePattern = filenamePatternAttr != null ? filenamePatternAttr.getNodeValue() : null;
    }

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Returns "" only when both key and value are null or empty; otherwise it returns "key -
     * value", so key "A" with value null gives "A - null".
     */
    public String getKeyAndValue() {
        return ((this.key == null || this.key.isEmpty()) && (this.value == null || this.value.isEmpty())) ? "" : (this.key + " - " + this.value);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getFilenamePattern() {
        return this.filenamePattern;
    }

    public String getDate() {
        return this.date;
    }
}
