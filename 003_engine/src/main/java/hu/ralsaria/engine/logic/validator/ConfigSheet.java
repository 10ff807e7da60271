/*
 * Holds one configured sheet read from an XML sheet element: its name, mandatory flag, XPath
 * fragments and columns. It also holds the count and mandatory rules that decide whether the sheet
 * must appear and how many rows of given types it may hold. Sheets form a tree through the pivot
 * link. The map-based factory looks up the pivot by name among sheets already registered, so a
 * pivot must be constructed before any sheet that names it. The new sheet is then registered with
 * its pivot, which records the matching key column, and the XPath helpers walk that pivot chain
 * upward.
 */
package hu.ralsaria.engine.logic.validator;

import hu.ralsaria.engine.logic.Column;
import hu.ralsaria.engine.logic.XMLUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigSheet {

    String name;

    String pivotxpath;
    String pivotSheet;
    String listxpath;
    String listTypeElement;

    ConfigSheet pivot;
    List<ConfigSheet> refsheets;

    List<Column> columns;

    Set<Column> keycolumns;

    List<SheetCountRule> countRules;

    private List<MandatoryRule> mandatoryRules;

    boolean mandatory;

    /**
     * Registers the sheet under its name, replacing any earlier entry of that name, and then links
     * it to its pivot. addRefSheet reads this sheet's columns, which this overload always parses.
     */
    public static ConfigSheet constructSheet(Node node, XMLUtil util, Map<String, ConfigSheet> map) {
        ConfigSheet sheet = new ConfigSheet(node, util, map, true);
        map.put(sheet.name, sheet);
        if (sheet.pivot != null) {
            sheet.pivot.addRefSheet(sheet);
        }
        return sheet;
    }

    /**
     * Parses no columns and looks up no pivot, so columns stays null and getXpath starts with "/".
     */
    public static ConfigSheet constructSheet(Node node, XMLUtil util) {
        return new ConfigSheet(node, util, null, false);
    }

    private ConfigSheet(Node node, XMLUtil util, Map<String, ConfigSheet> map, boolean needsColumns) {
        pivot = null;
        keycolumns = new HashSet<>();

        refsheets = new ArrayList<>();

        // Any XPath or transform failure is logged, and fields not yet read keep their defaults.
        try {
            name = util.getStringByXPath(node, "cnv:sheet_name/text()");
            mandatory = util.getBooleanAttributeFromNode(node, "mandatory");

            String p = util.getStringByXPath(node, "cnv:sheet_pivot_sheet/text()");
            if (p != null && !p.isEmpty() && map != null) {
                pivot = map.get(p);
            }

            pivotSheet = util.getStringByXPath(node, "cnv:sheet_pivot_sheet/text()");
            pivotxpath = util.getStringByXPath(node, "cnv:sheet_pivot_xpath/text()");
            listxpath = util.getStringByXPath(node, "cnv:sheet_list_xpath/text()");
            listTypeElement = util.getStringByXPath(node, "cnv:type_element/text()");

            if (needsColumns) {
                NodeList columns = util.getNodesByXPath(node, "cnv:column");
                this.columns = new ArrayList<>(columns.getLength());
                for (int c = 0; c < columns.getLength(); c++) {
                    Column col = new Column(columns.item(c), util);
                    java.util.logging.Logger.getLogger(ConfigSheet.class.getName()).log(Level.INFO, "parsed column: " + col.getName());
                    this.columns.add(col);
                }
            }
            NodeList crules = util.getNodesByXPath(node, "cnv:sheet_count_rule");
            if (crules != null && crules.getLength() > 0) {
                countRules = SheetCountRule.processNodes(crules, util);
            }

            NodeList mrules = util.getNodesByXPath(node, "cnv:mandatory_rule");
            if (mrules != null && mrules.getLength() > 0) {
                // A null column id means no alias target is excluded for naming the current
                // column.
                mandatoryRules = MandatoryRule.processNodes(mrules, util, null);
            }
        } catch (XPathExpressionException | TransformerException ex) {
            Logger.getLogger(ConfigSheet.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public boolean hasRule() {
        return (mandatoryRules != null && !mandatoryRules.isEmpty()) || (countRules != null && !countRules.isEmpty());
    }

    /**
     * Returns the first mandatory rule whose conditions all hold for the given entities, or null
     * when none holds or no rules exist.
     */
    public MandatoryRule sheetNeeded(Map<String, String> entities) {
        if (mandatoryRules != null && !mandatoryRules.isEmpty()) {
            for (MandatoryRule mrule: mandatoryRules) {
                if (mrule.ok(entities)) return mrule;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the first count rule that fails. It returns null when every rule passes or there are
     * none, so null means the counts are acceptable.
     */
    public SheetCountRule okCounts(Map<String, String> entities, Map<String, Integer> counts) {
        if (countRules == null || countRules.isEmpty()) return null;
        
        for (SheetCountRule rule:countRules) {
            if (!rule.ok(entities, counts)) {
                return rule;
                
            }
        }

        return null;
    }
    
    /**
     * Returns the zero-based index of the first key column, or -1 when no column is a key.
     */
    public int getKeyPosition() {
        int i = -1;
        for (Column column : columns) {
            i++;
            if (column.isKey()) {
                return i;
            }
        }
        return -1;
    }

    public String getKeyXpath() {
        for (Column column : columns) {
            if (column.isKey()) {
                return column.getXpath();
            }
        }
        return null;
    }

    private Column findColumnByXpath(String xpath) {
        for (Column column : columns) {
            if (xpath != null && xpath.equals(column.getXpath())) {
                return column;
            }
        }
        return null;
    }

    /**
     * Records a sheet that names this one as its pivot. It also adds to the key-column set the
     * column of this sheet whose XPath equals that sheet's key XPath, and the set keeps a column
     * shared by several sheets only once.
     */
    public void addRefSheet(ConfigSheet refsheet) {
        refsheets.add(refsheet);
        keycolumns.add(findColumnByXpath(refsheet.getKeyXpath()));
    }

    public String getName() {
        return name;
    }

    public String getPivotXpath() {
        return pivotxpath;
    }

   public String getPivotSheet() {
        return pivotSheet;
    }

    /**
     * Example: a pivot whose pivot XPath is "a/b" and a sheet with only listxpath "c" give
     * "a/b/c". Without a pivot the result is "/c".
     */
    public String getXpath() {
        return (pivot == null ? "" : pivot.getPivotXpath()) + "/"
                + (pivotxpath != null && !pivotxpath.isEmpty() ? pivotxpath : listxpath);
    }

    /**
     * Recurses up the pivot chain, indexing each level by its row in rowmap. Example: root "r" at
     * row 2 and child listxpath "x" at row 5 give "r[2]/x[5]/".
     */
    public String getFullXpathWithPosition(Map<ConfigSheet, Integer> rowmap) {
        String xpath = pivotxpath != null && !pivotxpath.isEmpty() ? pivotxpath : listxpath;
        return (pivot == null ? "" : pivot.getFullXpathWithPosition(rowmap)) + xpath + "[" + rowmap.get(this) + "]/";
    }

    public ConfigSheet getPivot() {
        return pivot;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<ConfigSheet> getReferencingSheets() {
        return refsheets;
    }

    public Set<Column> getKeyColumns() {
        return keycolumns;
    }

    public String getListxpath() {
        return listxpath;
    }

    public void setListxpath(String listxpath) {
        this.listxpath = listxpath;
    }

    public String getListTypeElement() {
        return listTypeElement;
    }

    public void setListTypeElement(String listTypeElement) {
        this.listTypeElement = listTypeElement;
    }

    public boolean isMandatory() {
        return mandatory;
    }

}
