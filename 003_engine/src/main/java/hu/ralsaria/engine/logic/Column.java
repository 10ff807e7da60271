/*
 * Holds one column definition read from a configuration XML node and checks cell values against
 * it. The node constructor reads flags and texts through XMLUtil. It then builds the optional
 * before set, the type map, date or regex patterns, mandatory and value rules, and, for reference
 * columns, the key-value list that checkValue and the filename helpers rely on. checkCellValue
 * reads a spreadsheet cell as text and passes it to checkValue. checkValue tries in turn the
 * constant value, emptiness, the reference value map, date patterns, regex patterns and, for file
 * columns, Base64 decoding. The type and value maps are handed out only as read-only views.
 */
package hu.ralsaria.engine.logic;

import hu.ralsaria.engine.logic.validator.MandatoryRule;
import hu.ralsaria.engine.logic.validator.ValueRule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fields are filled mostly by the node constructor; the no-argument constructor leaves all of them
 * at their defaults, and setters exist for only some of them.
 */
public class Column {
    private String name;
    private String baseColumn;
    private String id;
    private String referenceId;
    private String xpath;
    private String attachmentSheetXpath;
    /**
     * Texts read from the before elements; null when the node has none.
     */
    private Set<String> befores;
    /**
     * Constant the cell must equal exactly; an empty configured value is turned into null, so no
     * constant check happens.
     */
    private String value;
    private String defaultValue;
    /**
     * Strict date formats, set instead of regexpatterns when the column is marked isdate.
     */
    private List<SimpleDateFormat> datePatterns;
    private List<Pattern> regexpatterns;
    private boolean mandatory;
    private boolean generated;
    private boolean number;
    private boolean type;
    private boolean key;
    private boolean sender;
    private boolean receiver;
    private boolean date;
    private boolean lazy;
    private boolean laterCheck;
    private String delete;
    private String selector;
    private String sheetName;
    private String multilinePivot;
    private XMLUtil xmlUtil;
    private boolean file;
    private boolean filename;
    private String fileEncodingXpath;
    private String fileContentXpath;
    private String fileEncodingValue;
    private String fileNameXpath;
    private String filenameReplaceString;
    private String filenameKeyColumn;
    private String filenameValueColumn;
    /**
     * Types for which file content is needed; stays an empty list unless needs_file_content has
     * text.
     */
    private List<String> needsFileContent = new ArrayList<String>();
    private String dateFormat;
    private String dateQualifier;

    private List<MandatoryRule> mandatoryRules;
    private List<ValueRule> valueRules;
    private List<String> notReferenceValueList;
    private List<KeyValuePair> valueList;

    /**
     * Filled by the constructor; typeMapExt is a read-only view of it, created only when typeMap
     * entries exist, so getTypeMap returns null otherwise.
     */
    private final Map<String, String> typeMap = new HashMap<>();
    private Map<String, String> typeMapExt;

    /**
     * Filled only for reference columns; valueMapExt is its read-only view and stays null when no
     * key_value entries were configured.
     */
    private final Map<String, KeyValuePair> valueMap = new HashMap<>();
    private Map<String, KeyValuePair> valueMapExt;

    private static Logger LOGGER = Logger.getLogger(Engine.class.getName());

    public Column() {
    }

    /**
     * True when at least one mandatory or value rule was configured; null and empty lists count as
     * none.
     */
    public boolean hasRule() {
        return (mandatoryRules != null && !mandatoryRules.isEmpty()) || (valueRules != null && !valueRules.isEmpty());
    }

    /**
     * Visszaadja, hogy az ertek megfelel-e
     */
    public ValueRule okValue(Map<String, String> entities, String value) {
        // A null or empty value passes without consulting any rule; otherwise the first rule whose
        // ok check fails is returned, and null otherwise.
        if(value != null && !value.isEmpty() && valueRules != null && !valueRules.isEmpty()) {
            for(ValueRule vrule : valueRules) {
                if(!vrule.ok(value, entities)) {
                    return vrule;
                }
            }
        }
        return null;
    }
    
    /**
     * Visszaadja, hogy a mandatory szabalyok alapjan hianyzo-e az ertek
     */
    public MandatoryRule okMandatory(Map<String, String> entities, String value) {
        // Only the first rule whose condition holds for the entities decides. It is returned when
        // the value is null or empty, otherwise null is returned. Later rules are not consulted,
        // and with no applicable rule the value is never reported missing.
        if(mandatoryRules != null && !mandatoryRules.isEmpty()) {
            for(MandatoryRule mrule : mandatoryRules) {
                if(mrule.ok(entities)) {
                    if(value == null || value.isEmpty()) {
                        return mrule;
                    } else {
                        return null;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Visszaadja, hogy kell-e ertek az adott esetben
     */
    public boolean neededValue(Map<String, String> entities) {
        // Without rules a value is always needed; with rules it is needed only when one of them
        // applies to the entities, so a configured list with none applying yields false.
        if(mandatoryRules != null && !mandatoryRules.isEmpty()) {
            for(MandatoryRule mrule : mandatoryRules) {
                if(mrule.ok(entities)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Same as the two-argument constructor, then records the sheet name, which only this
     * constructor sets.
     */
    public Column(Node node, XMLUtil xmlUtil, String sheetName) throws XPathExpressionException, TransformerException {
        this(node, xmlUtil);
        this.sheetName = sheetName;
    }
    /**
     * Reads every setting from the node in an order the later blocks depend on: date decides how
     * pattern elements are parsed, and the reference id and mandatory flag decide which value
     * lists are built.
     */
    public Column(Node node, XMLUtil xmlUtil) throws XPathExpressionException, TransformerException {
        this.xmlUtil = xmlUtil;
        mandatory = xmlUtil.getBooleanAttributeFromNode(node, "mandatory");
        generated = xmlUtil.getBooleanAttributeFromNode(node, "generated");
        number = xmlUtil.getBooleanAttributeFromNode(node, "number");
        lazy = xmlUtil.getBooleanAttributeFromNode(node, "lazy");
        type = xmlUtil.getBooleanAttributeFromNode(node, "type");
        key = xmlUtil.getBooleanAttributeFromNode(node, "pivot");
        sender = xmlUtil.getBooleanAttributeFromNode(node, "sender");
        receiver = xmlUtil.getBooleanAttributeFromNode(node, "receiver");
        file = xmlUtil.getBooleanAttributeFromNode(node, "file");
        filename = xmlUtil.getBooleanAttributeFromNode(node, "filename");
        date = xmlUtil.getBooleanAttributeFromNode(node, "isdate");
        laterCheck = xmlUtil.getBooleanAttributeFromNode(node, "later_check");
        referenceId = xmlUtil.getStringAttributeFromNode(node, "reference_id");
        id = xmlUtil.getStringAttributeFromNode(node, "id");
        attachmentSheetXpath = xmlUtil.getStringAttributeFromNode(node, "attachment_sheet_xpath");
        defaultValue = xmlUtil.getStringAttributeFromNode(node, "default_value");
        delete = xmlUtil.getStringAttributeFromNode(node, "delete");
        selector = xmlUtil.getStringAttributeFromNode(node, "selector");
        xpath = xmlUtil.getStringByXPath(node, "cnv:xpath/text()");
        baseColumn = xmlUtil.getStringByXPath(node, "cnv:base_column/text()");
        filenameReplaceString = xmlUtil.getStringByXPath(node, "cnv:filename_replace_string/text()");
        multilinePivot = xmlUtil.getStringByXPath(node, "cnv:multiline_pivot/text()");
        value = xmlUtil.getStringByXPath(node, "cnv:value/text()");
        name = xmlUtil.getStringByXPath(node, "cnv:column_name/text()");
        // Turning empty text into null keeps checkValue from treating the column as a constant
        // that only matches empty cells.
        if ("".equals(value)) {
            value = null;
        }
        // The key column is read for both file and filename columns.
        if (file || filename) {
            filenameKeyColumn = xmlUtil.getStringByXPath(node, "cnv:filename_key_column/text()");
        }
        if (file) {
            fileEncodingXpath = xmlUtil.getStringByXPath(node, "cnv:file_encoding/text()");
            fileContentXpath = xmlUtil.getStringByXPath(node, "cnv:file_content/text()");
            fileEncodingValue = xmlUtil.getStringByXPath(node, "cnv:file_encoding/@value");
            fileNameXpath = xmlUtil.getStringByXPath(node, "cnv:xpath/text()");
            filenameValueColumn = xmlUtil.getStringByXPath(node, "cnv:filename_value_column/text()");
            String typesWhenNeedsFileContent = xmlUtil.getStringByXPath(node, "cnv:needs_file_content/text()");
            // Entries are split on commas only; with no text the default empty list stays, so
            // needsFileContent then matches just null or empty types.
            if(!typesWhenNeedsFileContent.isEmpty()) {
                needsFileContent = Arrays.asList(typesWhenNeedsFileContent.split(","));
            }
        }
        if (filename) {
            filenameReplaceString = xmlUtil.getStringByXPath(node, "cnv:filename_replace_string/text()");
        }
        if (generated) {
            baseColumn = xmlUtil.getStringByXPath(node, "cnv:base_column/text()");
        }
        if(date) {
            dateFormat = xmlUtil.getStringByXPath(node, "cnv:date_format/text()");
            dateQualifier = xmlUtil.getStringByXPath(node, "cnv:date_qualifier/text()");
        }

        //before
        NodeList beforeList = xmlUtil.getNodesByXPath(node, "cnv:before");
        // A HashSet drops duplicate before texts and keeps no order.
        if (beforeList != null && beforeList.getLength() > 0) {
            befores = new HashSet<>(beforeList.getLength());
            for (int i = 0; i < beforeList.getLength(); i++) {
                befores.add(xmlUtil.getStringByXPath(beforeList.item(i), "text()"));
            }
        }
        //type map
        NodeList typeEntries = xmlUtil.getNodesByXPath(node, "cnv:typeMap");
        if (typeEntries != null && typeEntries.getLength() > 0) {
            // The read-only view is created before filling, so the puts below into typeMap show
            // through it.
            typeMapExt = Collections.unmodifiableMap(typeMap);
            for (int i = 0; i < typeEntries.getLength(); i++) {
                Node n = typeEntries.item(i);
                String type = xmlUtil.getStringAttributeFromNode(n, "type");
                String typeValue = xmlUtil.getStringAttributeFromNode(n, "typeValue");
                // Entries lacking either attribute are logged and skipped rather than failing the
                // whole column.
                if (type == null || typeValue == null) {
                    Logger.getLogger(Column.class.getName()).log(Level.INFO, "Hibás type entry: type[" + type + "] value[" + typeValue + "]");
                } else {
                    typeMap.put(type, typeValue);
                }
            }
        }
        //patterns
        NodeList patterns = xmlUtil.getNodesByXPath(node, "cnv:pattern");
        if (patterns != null && patterns.getLength() > 0) {
            // The same pattern elements become either date patterns or regex patterns, never both.
            if (date) {
                datePatterns = new ArrayList<>(patterns.getLength());
                for (int i = 0; i < patterns.getLength(); i++) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(xmlUtil.getStringByXPath(patterns.item(i), "text()"));
                    dateFormat.setLenient(false); // akkor dobjon kivető, ha pl. 2019 feb 29 jelenik meg.                    
                    datePatterns.add(dateFormat);
                }
            } else {
                // Regex texts are gathered in document order and compiled by setRegexpatterns, so
                // checkValue tries them in that order.
                String pats[] = new String[patterns.getLength()];
                for (int i = 0; i < patterns.getLength(); i++) {
                    pats[i] = xmlUtil.getStringByXPath(patterns.item(i), "text()");
                }
                setRegexpatterns(pats);
            }
        }
        //mandatory rule
        NodeList mrules = xmlUtil.getNodesByXPath(node, "cnv:mandatory_rule");
        if(mrules != null && mrules.getLength() > 0) {
            // Rules receive the column id read above.
            mandatoryRules = MandatoryRule.processNodes(mrules, xmlUtil, id);
        }
        //value rule
        NodeList vrules = xmlUtil.getNodesByXPath(node, "cnv:value_rule");
        if(vrules != null && vrules.getLength() > 0) {
            valueRules = ValueRule.processNodes(vrules, xmlUtil, id);
            // For a non-reference column the allowed values are the union of all value rule
            // values, deduplicated and sorted, and an optional column also gets an empty entry.
            // Example: rule values B and A on a non-mandatory column give A, B, then the empty
            // string at the end, since it is appended after sorting.
            if(!isReferenceColumn()) {
                Set<String> values = new HashSet<>();
                notReferenceValueList = new ArrayList<>();
                
                for(ValueRule vr: valueRules) {
                    values.addAll(vr.getValues());
                }
                notReferenceValueList.addAll(values);
                Collections.sort(notReferenceValueList);
                if(!mandatory && !notReferenceValueList.contains("")) {
                    notReferenceValueList.add("");
                }
            }
        }

        //value map
        if (isReferenceColumn()) {
            // valueList is created for every reference column, even one without key_value entries,
            // while valueMapExt stays null in that case.
            valueList = new ArrayList<>();
            NodeList keyValueRules = xmlUtil.getNodesByXPath(node, "cnv:value_map/cnv:key_value");
            if (keyValueRules != null && keyValueRules.getLength() > 0) {
                valueMapExt = Collections.unmodifiableMap(valueMap);
                for (int i = 0; i < keyValueRules.getLength(); i++) {
                    Node valueNode = keyValueRules.item(i);
                    Attr keyAttr = (Attr) valueNode.getAttributes().getNamedItemNS("http://www.ralsaria.hu/datexconverter", "key");
                    Attr valueAttr = (Attr) valueNode.getAttributes().getNamedItemNS("http://www.ralsaria.hu/datexconverter", "value");
                    Attr dateAttr = (Attr) valueNode.getAttributes().getNamedItemNS("http://www.ralsaria.hu/datexconverter", "date");
                    Attr filenamePatternAttr = (Attr) valueNode.getAttributes().getNamedItemNS("http://www.ralsaria.hu/datexconverter", "filename_pattern");
                    // Entries lacking key or value are dropped; for a repeated key the map keeps
                    // the last pair while the list keeps all of them in document order.
                    if (keyAttr != null && valueAttr != null) {
                        KeyValuePair keyValuePair = new KeyValuePair(keyAttr, valueAttr, dateAttr, filenamePatternAttr);
                        valueMap.put(keyValuePair.getKey(), keyValuePair);
                        valueList.add(keyValuePair);
                    }
                }
                // The blank pair for an optional column goes into the list only; the map is
                // untouched, so hasEmptyKey stays false and checkValue does not look it up.
                if(!this.mandatory && !valueMap.containsKey("")) {
                    valueList.add(new KeyValuePair("", ""));
                }
            }
        }
    }

    /**
     * Builds a readable summary in fixed order (mandatory, file, then date or regex patterns),
     * each pattern followed by a semicolon. Example: a mandatory column with date pattern
     * yyyy.MM.dd gives kötelező;dátum:[yyyy.MM.dd;].
     */
    public String getConstraints() {
        String ret = "";
        if(mandatory) {
            ret += "kötelező;";
        }
        if(file) {
            ret += "file;";
        }
        if (datePatterns != null) {
            ret += "dátum:[";
            for (SimpleDateFormat s : datePatterns) {
                ret += s.toPattern() + ";";
            }
            ret += "]";
        }
        if (regexpatterns != null) {
            ret += "regexp:[";
            for (Pattern p : regexpatterns) {
                ret += p.pattern() + ";";
            }
            ret += "]";
        }
        return ret;
    }

    /**
     * Delegates with a null decoder, so the Base64 check for file columns is skipped.
     */
    public boolean checkValue(String cellValue, String sheet, int row, boolean log, String col, List<String> messages, boolean xlsxToXml){
        return checkValue( cellValue, sheet, row, log, col, messages, null, xlsxToXml);
    }
    /**
     * Checks run in a fixed order and the first that applies decides: constant, empty value,
     * reference list, dates, regexes, then Base64 for file columns. Messages are added only when
     * log is true, and any value reaching the end passes.
     */
    public boolean checkValue(String cellValue, String sheet, int row, boolean log, String col, List<String> messages, Base64.Decoder decoder, boolean xlsxToXml){
        if (value != null) { // konstansokat ellenorzunk
            // The mismatch is reported only when logging; the comparison below decides the result
            // either way.
            if (log && !value.equals(cellValue)) {
                messages.add("Hibás konstans: " + getName()
                        + " Lap: " + sheet
                        + " Sor: " + row
                        + " Oszlop: " + col);
            }
            return value.equals(cellValue);
        }

        // An empty value fails only for mandatory columns and otherwise passes before any list or
        // pattern check.
        if ((cellValue == null || cellValue.isEmpty()) && isMandatory()) {
            if (log) {
                messages.add("Hiányzó adat: " + getName()
                        + " Lap: " + sheet
                        + " Sor: " + row
                        + " Oszlop: " + col);
            }
            return false;
        } else if (cellValue == null || cellValue.isEmpty()) {
            return true;
        } else if(isReferenceColumn()) {
            // Membership is tested on the map, not on valueList; empty values were already
            // accepted above.
            if(valueMap.get(cellValue) != null) {
                return true;
            }
            if(log) {
                messages.add("Az adat nem szerepel az értéklistában: [" + cellValue + "] "
                    + getName()
                    + " Lap: " + sheet
                    + " Sor: " + row
                    + " Oszlop: " + col);
            }
            return false;
        } else if (getDatePatterns() != null) {
            // Collects every pattern tried, for the error message.
            String dateformatstr = "";
            for (SimpleDateFormat datePattern : datePatterns) {
                dateformatstr += " [" + datePattern.toPattern() + "]";
                // Only a pattern of the same length is parsed. Example: yyyy.MM.dd and 2021.03.05
                // both have ten characters.
                if (datePattern.toPattern().length() == cellValue.length()) {
                    try {
                        String datePatternString = datePattern.toPattern();
                        // A pattern with month and day but no year is parsed with a year
                        // prepended. 2020 is a leap year, so with MM.dd the value 02.29 becomes
                        // 202002.29 under yyyyMM.dd and passes the strict parse.
                        if (!datePatternString.contains("yy") && datePatternString.contains("MM") && datePatternString.contains("dd")) {
                            SimpleDateFormat datePatternWithYear = new SimpleDateFormat("yyyy".concat(datePatternString));
                            datePatternWithYear.setLenient(false);
                            datePatternWithYear.parse("2020".concat(cellValue));
                        } else {
                            datePattern.parse(cellValue);
                        }
                        return true;
                    } catch (ParseException ex) {
                        // A value of matching length that starts with 9999 or 0000 is accepted
                        // even though the strict parse failed.
                        if (cellValue.startsWith("9999") || cellValue.startsWith("0000")) {
                            return true;
                        }
                        continue;
                    }
                }
                // When converting a spreadsheet to XML with a date_format set, a pattern of
                // different length ends the search; a failed parse still moves on, because
                // continue skips this check.
                if (xlsxToXml && dateFormat != null && !dateFormat.isEmpty()) {
                    break;
                }
            }
            LOGGER.log(Level.INFO, "Hibás '" + getName() + "' dátum: [" + cellValue + "] formátum: " + dateformatstr
                    + " Lap: " + sheet
                    + " Sor: " + row
                    + " Oszlop: " + col
                    + " mandatory: " + isMandatory());
            if (log) {
                messages.add("Hibás '" + getName() + "' dátum: [" + cellValue + "] formátum: " + dateformatstr
                        + " Lap: " + sheet
                        + " Sor: " + row
                        + " Oszlop: " + col
                        + " Kötelező: " + isMandatory());
            }
            return false;
        } else if (getRegexpatterns() != null) {
            String strpatterns = "";
            // Single-line values must be matched by one pattern up to the end of the text.
            if (!isMultiline()) {
                for (Pattern pattern : getRegexpatterns()) {
                    strpatterns += " [" + pattern.pattern() + "]";
                    // Only the first match found is tested; it may start after the beginning
                    // unless the pattern anchors it.
                    Matcher m = pattern.matcher(cellValue);
                    if (m.find() && m.end() == cellValue.length()) { // a találatnak a sztring végéig kell tartania
                        return true;
                    }
                }

                LOGGER.log(Level.INFO, "Hibás '" + getName() + "' érték: ["
                        + cellValue + "] megkötés: " + strpatterns);
                if (log) {
                    messages.add("Hibás '" + getName() + "' érték: [" + cellValue + "] megkötés: " + strpatterns
                            + " Lap: " + sheet
                            + " Sor: " + row
                            + " Oszlop: " + col);
                }
                return false;
            } else { // multiline            
                LOGGER.log(Level.INFO, "Multiline ");
                // Each line is trimmed and blank lines are skipped. Every remaining line must
                // match some pattern, and the first failing line rejects the whole value. Example:
                // lines A1, blank and B2 need only A1 and B2 to match.
                for (String line : cellValue.split("\\n")) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        boolean ok = false;
                        for (Pattern pattern : getRegexpatterns()) {
                            strpatterns += " [" + pattern.pattern() + "]";
                            Matcher m = pattern.matcher(line);
                            if (m.find() && m.end() == line.length()) { // a találatnak a sor végéig kell tartania
                                ok = true;
                                break;
                            }
                        }
                        if (!ok) {
                            LOGGER.log(Level.INFO, "Hibás '" + getName() + "' érték: ["
                                    + cellValue + "] -> [" + line + "] megkötés: " + strpatterns);
                            if (log) {
                                messages.add("Hibás '" + getName() + "' érték: [" + cellValue + "] -> [" + line + "] "
                                        + " megkötés: " + strpatterns
                                        + " Lap: " + sheet
                                        + " Sor: " + row
                                        + " Oszlop: " + col);
                            }
                            return false;
                        }
                    }
                }
                return true;
            }
        } else if(isFile() && decoder != null) {
            try {
                decoder.decode(cellValue);
            } catch (IllegalArgumentException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                return false;
            }
        }
        return true;
    }

    /**
     * @param caching formula caching switch
     */
    public boolean checkCellValue(Cell cell, String sheet, int row, boolean log, String col, List<String> messages, XLSUtil xlsutil, boolean caching, boolean canBeFormula) {
        // A null cell is treated like an empty value: it fails only for mandatory columns.
        if (cell == null) {
            if (isMandatory()) {
                if (log) {
                    messages.add("Hiányzó adat: " + getName()
                            + " (" + col + ")"
                            + " Lap: " + sheet
                            + " Sor: " + row);
                }
                return false;
            } else {
                return true;
            }
        }
        // Error and formula cells are rejected unless canBeFormula allows them, before any text is
        // read.
        if ((cell.getCellType().equals(CellType.ERROR) || cell.getCellType().equals(CellType.FORMULA)) && !canBeFormula) {
            if (log) {
                messages.add("Excel cella típusa nem szöveg: '" + getName() + "' (" + col + ")"
                    + " Lap: " + sheet
                    + " Sor: " + row);
            }
            return false;
        }
        String cellValue = xlsutil.getStringCellValue(cell, caching);

        // xlsxToXml is passed as true and no decoder is given, so the date search can stop early
        // and file columns skip the Base64 check.
        return checkValue(cellValue, sheet, row, log, col, messages, true);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<SimpleDateFormat> getDatePatterns() {
        return datePatterns;
    }

    public void setDatePatterns(List<SimpleDateFormat> datePatterns) {
        // Each given format is made strict in place before storing, matching the constructor's
        // non-lenient parsing.
        for (SimpleDateFormat sdf : datePatterns) {
            sdf.setLenient(false);
        }
        this.datePatterns = datePatterns;
    }

    public List<Pattern> getRegexpatterns() {
        return regexpatterns;
    }

    public void setRegexpatterns(List<Pattern> regexpatterns) {
        this.regexpatterns = regexpatterns;
    }

    /**
     * Replaces any earlier list; UNICODE_CHARACTER_CLASS lets classes such as \w and \d match
     * non-ASCII letters and digits.
     */
    public void setRegexpatterns(String patterns[]) {
        regexpatterns = new ArrayList<>(patterns.length);
        for (String pattern : patterns) {
            regexpatterns.add(Pattern.compile(pattern, Pattern.UNICODE_CHARACTER_CLASS));
        }
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isKey() {
        return key;
    }

    public boolean isSender() {
        return sender;
    }

    public boolean isReceiver() {
        return receiver;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public XMLUtil getXmlUtil() {
        return xmlUtil;
    }

    public void setXmlUtil(XMLUtil xmlUtil) {
        this.xmlUtil = xmlUtil;
    }

    public boolean isFile() {
        return file;
    }

    public boolean isFilename() {
        return filename;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public String getFileEncodingXpath() {
        return fileEncodingXpath;
    }

    public void setFileEncodingXpath(String fileEncodingXpath) {
        this.fileEncodingXpath = fileEncodingXpath;
    }

    public String getFileContentXpath() {
        return fileContentXpath;
    }

    public void setFileContentXpath(String fileContentXpath) {
        this.fileContentXpath = fileContentXpath;
    }

    public String getFileEncodingValue() {
        return fileEncodingValue;
    }

    public void setFileEncodingValue(String fileEncodingValue) {
        this.fileEncodingValue = fileEncodingValue;
    }

    public Set<String> getBefores() {
        return befores;
    }

    public void setBefores(Set<String> befores) {
        this.befores = befores;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateQualifier() {
        return dateQualifier;
    }

    public void setDateQualifier(String dateQualifier) {
        this.dateQualifier = dateQualifier;
    }

    public boolean isDate() {
        return date;
    }

    public void setDate(boolean date) {
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A non-empty multiline_pivot switches regex checking to line by line.
     */
    public boolean isMultiline() {
        return multilinePivot != null && !multilinePivot.isEmpty();
    }

    public String getMultilinePivot() {
        return multilinePivot;
    }

    public void setMultilinePivot(String multilinePivot) {
        this.multilinePivot = multilinePivot;
    }

    /**
     * Read-only view, null when no typeMap entries were configured.
     */
    public Map<String, String> getTypeMap() {
        return typeMapExt;
    }

    public boolean isType() {
        return type;
    }

    public void setType(boolean type) {
        this.type = type;
    }

    public String getFileNameXpath() {
        // A configured filename value column takes precedence over the xpath read for file
        // columns.
        return !getFilenameValueColumn().isEmpty() ? filenameValueColumn : fileNameXpath;
    }

    public String getFilenameKeyColumn() {
        // Null settings come back as empty strings, so callers can test isEmpty.
        return filenameKeyColumn != null ? filenameKeyColumn : "";
    }

    public String getFilenameValueColumn() {
        return filenameValueColumn != null ? filenameValueColumn : "";
    }

    public boolean isGenerated() {
        return generated;
    }

    public boolean isNumber() {
        return this.number;
    }

    public boolean isReferenceColumn() {
        // A column is a reference column whenever a reference id was read, and the constructor
        // then builds valueList and the value map.
        return referenceId != null;
    }

    public String getReferenceId() {
        return referenceId != null ? referenceId : "";
    }

    public String getBaseColumn() {
        return baseColumn;
    }

    public String getDefaultValue() {
        return defaultValue != null ? defaultValue : "";
    }

    public String getValueForKey(String key){
        // Null when no key_value entries exist; a missing key yields the key-and-value text of an
        // empty pair instead of null.
        return valueMapExt == null ? null : valueMapExt.getOrDefault(key, new KeyValuePair("", "")).getKeyAndValue();
    }

    public boolean hasEmptyKey() {
        // Only an explicit empty key in the configuration counts; the blank pair added for
        // optional columns is not in the map.
        return valueMapExt != null && valueMapExt.containsKey("");
    }

    public String getFilenameWithoutDelimiter(String filename, String type){
        // An empty type yields an empty result, not the filename.
        if(type.isEmpty()){
            return "";
        }
        // The delimiter is the type's filename pattern with the replace string removed; an unknown
        // type or missing map gives an empty delimiter, which leaves the filename unchanged.
        String  delimiter = valueMapExt == null || !valueMapExt.containsKey(type) ? "" : valueMapExt.get(type).getFilenamePattern().replace(filenameReplaceString, "");
        // Two equal characters collapse to one. Example: with replace string NAME and pattern
        // NAME__, the delimiter __ becomes _, so a_b_ turns into ab.
        if(delimiter.length() == 2 && delimiter.charAt(0) == delimiter.charAt(1)){
            delimiter = delimiter.substring(0,1);
        }
        return filename.replace(delimiter, "");
    }

    public String getFilenameWithDelimiter(String filename, String type){
        // The type's filename pattern is used with the replace string swapped for the filename.
        // Without a value map, or for a type missing from it, the filename is returned unchanged.
        return valueMapExt == null || !valueMapExt.containsKey(type) ? filename : valueMapExt.get(type).getFilenamePattern().replace(filenameReplaceString, filename);
    }

    /**
     * Holds every kept key_value pair and, for optional columns, the trailing blank pair; null for
     * non-reference columns.
     */
    public List<KeyValuePair> getValueList() {
        return valueList;
    }

    public int getValueMapLength()
    {
        return valueMapExt.size();
    }

    public String getFilenameReplaceString() {
        return filenameReplaceString;
    }

    public boolean needsFileContent(String type) {
        // Only file columns need content: always for a null or empty type, otherwise only for
        // types listed in needs_file_content.
        return file && (type == null || type.isEmpty() || needsFileContent.contains(type));
    }

    public boolean isLazy() {
        return lazy;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }    
    
    public boolean isAttachmentCounter() {
        // True whenever an attachment sheet xpath was read.
        return attachmentSheetXpath != null;
    }

    public String getAttachmentSheetXpath() {
        return attachmentSheetXpath;
    }

    public String getDelete() {
        return delete;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public List<String> getNotReferenceValueList() {
        // Null for reference columns and for columns without value rules.
        return notReferenceValueList;
    }

    public boolean isLaterCheck() {
        return laterCheck;
    }

    public String getSheetName() {
        return sheetName;
    }
    
}
