/*
 * Holds one mapped value: a Column definition, the sheet it belongs to and its role flags, and
 * builds XPath expressions that locate it in an XML document. The sheet name is the key into
 * pivotMap, which supplies that sheet's base path. getXpath appends the column's own path,
 * filtered by a type element and a sibling index where these apply. resolveValue fills #$#name#$#
 * placeholders in the column's value from a map of entity values.
 */
package hu.ralsaria.engine.logic;

import java.util.Map;

public class XMLValue {

    /**
     * Marks both the start and the end of each entity placeholder in a column value.
     */
    private static final String ENTITYSTR = "#$#";
    private Column column;
    private String sheet;
    private String typeElement;
    private int position;
    private int order;
    private boolean key = false;
    private boolean pod = false;
    private boolean sender = false;
    private boolean receiver = false;
    private boolean mgysz = false;
    private boolean listElement = false;
    /**
     * Maps sheet names to pivot XPaths; it must hold an entry for this value's sheet, or both
     * getXpath methods fail with a NullPointerException.
     */
    Map<String, String> pivotMap;

    public XMLValue(Column column, String sheet, int position, int order, boolean key, boolean pod, boolean sender, boolean receiver, Map<String, String> pivotMap, boolean listElement, String typeElement, boolean mgysz) {
        // An empty type element is stored as null, so getXpath treats it the same as having none.
        this.typeElement = (typeElement == null || typeElement.isEmpty()) ? null : typeElement;
        this.listElement = listElement;
        this.column = column;
        this.sheet = sheet;
        this.position = position;
        this.order = order;
        this.key = key;
        this.pod = pod;
        this.sender = sender;
        this.receiver = receiver;
        this.mgysz = mgysz;
        this.pivotMap = pivotMap;
    }

    /**
     * When the pivot contains "[GEN_INDEX]", the sibling index goes there and is not appended
     * again. For example, with pivot "/a/b", sibling 2, no type and column path "c", the result is
     * "/a/b[2]/c", while with pivot "/a[GEN_INDEX]/b" it is "/a[2]/b/c".
     */
    public String getXpath(int sibling, String type) {
        String siblingStr = "[" + sibling + "]";
        String pivot = pivotMap.get(sheet);
        String pivotStr = pivot.replace("[GEN_INDEX]", siblingStr);
        if (!pivot.equals(pivotStr)) {
            siblingStr = "";
        }
        // When the column has a delete element d and selector s, the path ends in "[d='s']/d", so
        // it selects the d child whose text equals s.
        String deleteStr = (column.getDelete() != null) ? "[" + column.getDelete() + "='" + column.getSelector() + "']/" + column.getDelete() : "";
        // A multiline column ends at its multiline pivot and ignores both the column's own path
        // and the delete filter.
        if (column.isMultiline()) {
            if (typeElement == null) {
                return pivotStr + siblingStr + "/" + column.getMultilinePivot();
            } else {
                return pivotStr + "[" + typeElement + "='" + type + "']" + siblingStr + "/" + column.getMultilinePivot();
            }
        }

        if (typeElement == null) {
            return pivotStr + siblingStr + "/" + column.getXpath() + deleteStr;
        } else {
            return pivotStr + "[" + typeElement + "='" + type + "']" + siblingStr + "/" + column.getXpath() + deleteStr;
        }
    }

    /**
     * Builds the plain path with no sibling, type or delete predicates, and leaves a "[GEN_INDEX]"
     * marker in the pivot as it is.
     */
    public String getXpath() {

        return pivotMap.get(sheet) + "/" + column.getXpath();
    }

    public Column getColumn() {
        return column;
    }

    public void setColumn(Column column) {
        this.column = column;
    }

    public String getSheet() {
        return sheet;
    }

    public void setSheet(String sheet) {
        this.sheet = sheet;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public boolean isPod() {
        return pod;
    }

    public void setPod(boolean pod) {
        this.pod = pod;
    }

    public boolean isSender() {
        return sender;
    }

    public void setSender(boolean sender) {
        this.sender = sender;
    }

    public String resolveValue(Map<String, String> entityValues) {
        String value = column.getValue();
        int start;
        // Each pass finds the next pair of delimiters and replaces every copy of that placeholder,
        // with unknown entities becoming empty. For example, "#$#id#$#-x" with id=7 gives "7-x".
        // An unmatched opening delimiter ends the loop and leaves the rest of the text as it is.
        while ((start = value.indexOf(ENTITYSTR)) >= 0) {
            int end = value.indexOf(ENTITYSTR, start + 1);
            if (end == -1) {
                break;
            }
            String entity = value.substring(start + ENTITYSTR.length(), end);
            value = value.replace(ENTITYSTR + entity + ENTITYSTR, entityValues.getOrDefault(entity, ""));
        }
        return value;
    }

    public boolean isReceiver() {
        return receiver;
    }

    public void setReceiver(boolean receiver) {
        this.receiver = receiver;
    }

    public boolean isListElement() {
        return listElement;
    }

    public void setListElement(boolean listElement) {
        this.listElement = listElement;
    }

    public String getTypeElement() {
        return typeElement;
    }

    public void setTypeElement(String typeElement) {
        this.typeElement = typeElement;
    }

    public boolean isMgysz() {
        return mgysz;
    }

}
