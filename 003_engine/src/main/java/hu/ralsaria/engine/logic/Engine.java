package hu.ralsaria.engine.logic;

import hu.ralsaria.convstat.main.entities.ActionType;
import hu.ralsaria.convstat.main.entities.CreateStatItem;
import hu.ralsaria.convstat.main.entities.CreateStatRequest;
import hu.ralsaria.engine.logic.validator.Condition;
import hu.ralsaria.engine.logic.validator.ConfigSheet;
import hu.ralsaria.engine.logic.validator.MandatoryRule;
import hu.ralsaria.engine.logic.validator.SheetCountRule;
import hu.ralsaria.engine.logic.validator.ValueRule;
import hu.ralsaria.engine.utils.BaseUtils;
import hu.ralsaria.engine.utils.DateUtil;
import hu.ralsaria.engine.utils.UploadedFileWrapper;
import hu.ralsaria.engine.utils.UtilType;
import hu.ralsaria.engine.utils.XLSXFileEntry;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.poifs.filesystem.Ole10NativeException;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.persistence.jaxb.rs.MOXyJsonProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.logging.LoggingFeature;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumn;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableFormula;
import org.primefaces.model.file.UploadedFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Engine {

    public static final String VERSION = "2023.11.14. V3.0.2";

    /**
     * Statistics items are buffered and posted with commit=false each time the buffer holds
     * exactly this many; whatever is left is posted once more with commit=true when the file or
     * run ends. With 250 rows that gives posts of 100, 100 and a final 50.
     */
    public static final int STAT_BUFFER_SIZE = 100;

    /**
     * convertXMLsToXLSXs sets bigtask only when the number of input XMLs is strictly greater than
     * this: 501 files turn it on, 500 do not. With bigtask on, invalid cells are still styled, but
     * no cell comments are added to them.
     */
    public static final int LARGE_TASK_LIMIT = 500;

    /**
     * Loaded once by the constructor through GetListOfUtils. GetUtilByType maps a message type to
     * the names of its config, sample and schema files and to its output naming options; an
     * unknown type makes both conversion entry points return null.
     */
    private BaseUtils listOfUtils;

    /**
     * Read from the root of the config directory, or from the classpath root when configdirpar is
     * the embedded marker.
     */
    public static final String UtilConfigName = "UtilConfig.xml";

    public static final String CONVERTER_XSD = "xml2xlsxconfig.xsd";

    /**
     * Mapping and sample files are looked up in this subdirectory, either under configdirpar or as
     * classpath resources.
     */
    public static final String CONFIG_DIR = "config";

    /**
     * getSchemaStream looks schema files up in this subdirectory, following the same
     * embedded-or-directory rule as the config files.
     */
    public static final String XSD_DIR = "xsd";

    public static final String DOC_DIR = "doc";

    public static final String SAMPLES_DIR = "sample";

    /**
     * When configdirpar equals this marker, every config, sample, schema and util file is read as
     * a classpath resource instead of from the file system.
     */
    public static final String EMBEDDED_CONFIG = "EMBEDDED";

    /**
     * Bound to the "cnv" prefix in prefixes, so XPath expressions such as /cnv:mapping/cnv:sheet
     * can match config elements. getOrderedValues also compares node namespaces against it to tell
     * real column elements apart from constants.
     */
    public static final String CONVERTER_NAMESPACE = "http://www.ralsaria.hu/datexconverter";

    public static final String CONFIG_DIRECTORY_PARAMETER = "hu.ralsaria.datex.CONFIGDIR";

    public static final String VALIDATE_XMLS_PARAMETER = "hu.ralsaria.datex.VALIDATEXMLS";

    public static final String DISABLE_EXCEL_CACHE_PARAMETER = "hu.ralsaria.datex.DISABLEEXCELCACHE";

    public static final String CTTABLE_PARAMETER = "hu.ralsaria.datex.CTTABLE";

    public static final String MELLOZES_TIMEOUT_PARAMETER = "hu.ralsaria.datex.mellozesTimeoutMinutes";


    private static Logger LOGGER = Logger.getLogger(Engine.class.getName());

    private static DateUtil DATE_UTIL = new DateUtil();

    /**
     * When this is non-null, a failing cell check does not simply mark the data invalid: the
     * check's message is handed to this object and handleMissingDataPopup waits until a skip or a
     * replacement value comes back.
     */
    private MissingValueData missingValueData;

    /**
     * Set once in the constructor from the null test on missingValueData. Both the simulation and
     * the transformation pass read it, and they must see the same value so that queue pushes and
     * pops stay paired.
     */
    private boolean missingValueHandler;


    /**
     * Static, so the last Engine constructed decides it for every instance. When true,
     * convertXMLsToXLSXs calls insertCTTable after each sheet.
     */
    public static boolean usingCTTable;

    /**
     * Reset to 0 for each sheet in both XML-to-XLSX passes and pre-incremented by
     * getDocumentFromXML. The files of one sheet therefore get IDNUMBER 1, 2, 3 in list order, and
     * a given file gets the same number on every sheet.
     */
    private Integer generatedIdNumber;

    /**
     * Counterpart of missingValueData for embedded files that cannot be found;
     * setEmbeddedFileToXML asks it for a replacement file or a skip.
     */
    private MissingAttachmentData missingAttachmentData;

    private boolean missingAttachmentHandler;

    /**
     * pod, mgysz, sender and receiver are reset to "" once per workbook in convertXLSXFile.
     * processXVal overwrites them from columns whose XMLValue carries the matching flag, and the
     * last flagged cell read wins. The first three feed the generated XML file name.
     */
    private String pod;

    private String mgysz;

    /**
     * sender and receiver are also assigned in transformNormalSheetColumns from the sheet's sender
     * and receiver columns, and they fill the from and to fields of statistics items in both
     * directions.
     */
    private String sender;

    private String receiver;

    /**
     * Cleared for every row in convertXLSXFile and set in processXVal once any file column of that
     * row needs embedded content; when set, the util's attachment postfix is appended to the XML
     * file name.
     */
    private boolean hasAttach;

    /**
     * Static prefix-to-namespace map shared by every XMLUtil this class creates; getPrefixes
     * returns the map itself rather than a copy.
     */
    private static final Map<String, String> prefixes = new HashMap<>();

    /**
     * Index of the next row to write on the valid sheet (rowOnSheet) and on the invalid sheet
     * (irowOnSheet). convertXMLsToXLSXs resets both for each sheet: to 2 in simulation, where
     * rowOnSheet is only a row number for checks and the dialog, and to 1 in transformation, where
     * row 0 is the header.
     */
    int rowOnSheet, irowOnSheet;

    /**
     * Either a directory path or EMBEDDED_CONFIG. The constructor sets it before GetListOfUtils
     * runs, because that method uses it to pick where the util config is read from.
     */
    String configdirpar;

    String statendpoint;

    /**
     * Environment name sent with every statistics request; it is only assigned when a statistics
     * endpoint is configured.
     */
    String contextname;

    /**
     * One XMLUtil serves every parse and XPath lookup. initCachedXPathAPI is called again for each
     * new document and after in-place node edits such as the delete/selector patching.
     */
    XMLUtil xmlUtil;

    public BaseUtils getUtils() {
        return listOfUtils;
    }

    /**
     * Returns the live static map, so any change a caller makes is seen by every Engine.
     */
    public static Map<String, String> getPrefixes() {
        return prefixes;
    }

    static {
        // Runs once when the class loads, before any constructor passes prefixes to XMLUtil.
        prefixes.put("cnv", CONVERTER_NAMESPACE);
        prefixes.put("xsi", "");
    }

    /**
     * progressTarget, progressActual and progressStep make up the status text; each conversion or
     * check method sets the step name and target, then counts progressActual up row by row or file
     * by file.
     */
    int progressTarget = 0;
    int progressActual = 0;
    String progressStep = "";
    
    /**
     * caching is passed to every getStringCellValue call. Code that overwrites a cell in place
     * sets it to false for the reads that follow and afterwards restores the copy it saved.
     * enableXMLValidation turns on schema validation in validateXmls.
     */
    boolean caching, enableXMLValidation;

    public String getStatus() {
        // Renders, for example, "Transzformáció 3 / 12": step name, processed count and target.
        return progressStep + " " + Integer.toString(progressActual) + " / " + Integer.toString(progressTarget);
    }

    /**
     * Sets up a new run: progress goes back to 0 of 1 and automatikusMellozes is cleared, so the
     * missing-data dialogs wait for the user again instead of being skipped at once.
     */
    public void init() {
        progressTarget = 1;
        progressStep = "";
        progressActual = 0;
        automatikusMellozes = false;
        setStatusForDesktop(getStatus());
    }

    WebTarget target = null;                                                                            // Ha a webtarget null, akkor nem menti a statisztikákat.
    /**
     * Set by handleMissingDataPopup the first time a question times out. From then on every later
     * question is answered with skip straight away, until init clears it.
     */
    private boolean automatikusMellozes;
    /**
     * Upper bound, in milliseconds, that handleMissingDataPopup waits for an answer before it
     * sends a skip itself.
     */
    private final long mellozesTimeoutMs;


    /**
     * Copies the settings in order. The statistics client is built only when an endpoint is given,
     * the util config is loaded (a read failure propagates as FileNotFoundException), and XMLUtil
     * is created; a ParserConfigurationException is only logged.
     */
    public Engine(EngineConfig engineConfig) throws FileNotFoundException {
        missingValueData = engineConfig.getMissingValueData();
        missingValueHandler = engineConfig.getMissingValueData() != null;
        missingAttachmentData = engineConfig.getMissingAttachmentData();
        missingAttachmentHandler = engineConfig.getMissingAttachmentData() != null;
        enableXMLValidation = engineConfig.isValidateXML();
        usingCTTable = engineConfig.isUsingCTTable();
        configdirpar = engineConfig.getConfigDir();
        caching = !engineConfig.isDisablecaching();
        if (engineConfig.getStatendpoint() != null) {
            // Jersey client with request and response logging at INFO; the MOXy provider
            // registered next serialises CreateStatRequest as JSON.
            Client client = ClientBuilder.newClient(new ClientConfig()
                    .register(new LoggingFeature(Logger.getLogger(Engine.class.getName()), Level.INFO, null, null)));
            client.register(new MOXyJsonProvider());
            target = client.target(engineConfig.getStatendpoint());
            contextname = engineConfig.getContextname();
        }
        listOfUtils = GetListOfUtils();
        try {
            xmlUtil = new XMLUtil(prefixes);
        } catch (ParserConfigurationException ex) {
            LOGGER.log(Level.SEVERE, "Belső hiba, a feldolgozás nem folytatható. [XMLUtil-create] ", ex);
        }
        mellozesTimeoutMs = engineConfig.getMellozesTimeoutMs();
    }

    /* XLSX -> XML konverzió */
    public File convertXLSXToXMLsv2(UploadedFileWrapper xlsx, ConverterMessages converterMessages, String messageType) {
        // Wraps the single workbook in a one-element list, so single and batch conversions take
        // the same path and produce one zip.
        List<UploadedFileWrapper> xlsxs = new ArrayList<>(1);
        xlsxs.add(xlsx);
        return convertXLSXToXMLsv2(xlsxs, converterMessages, messageType);
    }

    /**
     * Posts one batch of statistics under a transaction id; a run sends its batches with
     * commit=false and its final batch with commit=true under the same id. When no endpoint is
     * configured nothing is sent and the buffer is left as it is.
     */
    private void sendStat(List<CreateStatItem> buffer, boolean commit, String uuid, String messageType, ActionType actionType, String environment) {
        if (target != null) {
            CreateStatRequest request = new CreateStatRequest();
            request.setCommit(commit);
            request.setItems(buffer);
            request.setTransactionid(uuid);
            request.setMessageType(messageType);
            request.setActionType(actionType);
            request.setEnvironment(environment);
            // Synchronous JSON POST. The response is only logged and its status is not checked, so
            // a rejected batch does not stop the conversion; an exception thrown by the client
            // does propagate.
            Response response = target.request(MediaType.APPLICATION_JSON).post(Entity.entity(request, MediaType.APPLICATION_JSON));
            LOGGER.log(Level.INFO, "Sending statisticd response: " + response.getStatusInfo() + " - " + response.toString());
            // Cleared after sending, so the caller can go on adding items to the same list for the
            // next batch.
            buffer.clear();
        }
    }

    /**
     * Resolves the file under config/ as a classpath resource or under configdirpar, and parses it
     * through xmlUtil. On a parse or I/O error it logs, adds a fatal message and returns null.
     */
    public Document parseXMLIntoDOMTree(String filename, ConverterMessages converterMessages) {
        Document documentXML = null;
        try {
            if (configdirpar.equals(EMBEDDED_CONFIG)) {
                try (InputStream is = Engine.class.getClassLoader().getResourceAsStream(CONFIG_DIR + "/" + filename)) {
                    documentXML = xmlUtil.parse(is, CONFIG_DIR + "/" + filename);
                }
            } else {
                File file = new File(configdirpar, CONFIG_DIR + File.separator + filename);
                try (InputStream is = new FileInputStream(file)) {
                    documentXML = xmlUtil.parse(is, file.getAbsolutePath() + File.separator + file.getName());
                }
            }
        } catch (SAXException | IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            converterMessages.add(new ConverterMessage("Végzetes hiba: Konfigurációs fájl nem található: " + filename, ConverterMessageType.ERROR));
        }
        return documentXML;
    }

    /**
     * Converts every workbook into XML messages. Flow: look up the util entry, parse config and
     * sample, load alias rules, build and sort the XMLValue list, open a temporary zip, count rows
     * for progress, convert each workbook into zip entries, then close the zip and return it. An
     * unknown message type, a config error or a temp-file failure returns null.
     */
    public File convertXLSXToXMLsv2(List<UploadedFileWrapper> xlsxs, ConverterMessages converterMessages, String messageType) {
        long start = System.currentTimeMillis();
        UtilType ut = listOfUtils.GetUtilByType(messageType);
        if (ut != null) {
            String configFile = ut.getConfigName();
            String sampleFile = ut.getSAM_Name();
            String fileprefix = ut.getXML_Prefix();
            LOGGER.log(Level.INFO, "config: " + configFile);
            LOGGER.log(Level.INFO, "sample: " + sampleFile);
            LOGGER.log(Level.INFO, "prefix: " + fileprefix);
            // Cleared before the config is parsed, so config errors of this run are the first
            // messages the caller sees.
            converterMessages.clear();
            Map<String, XSSFWorkbook> wbooks = new HashMap<>();
            Document documentConverterXML = parseXMLIntoDOMTree(configFile, converterMessages);
            Document documentSampleXML = parseXMLIntoDOMTree(sampleFile, converterMessages);
            // Re-initialises the alias rules held by Condition from this config's cnv:alias
            // elements, before any column rule is evaluated.
            createAliasRules(documentConverterXML);
            // Ordering conversion values by order attribute
            Map< String, Integer> keyColumns = new HashMap<>();
            // Filled by getOrderedValues: keyColumns maps a sheet name to the index of its pivot
            // key column, and entityColumns maps each non-blank column id to its Column. A sheet
            // missing from keyColumns is read from the main row rather than by matching a key.
            Map< String, Column> entityColumns = new HashMap<>();
            List<XMLValue> values;
            try {
                values = getOrderedValues(documentConverterXML, documentSampleXML, keyColumns, entityColumns);
            } catch (XPathExpressionException | TransformerException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                converterMessages.add(new ConverterMessage("Végzetes hiba: Konfigurációs fájl hiba: " + configFile + ", " + sampleFile, ConverterMessageType.ERROR));
                return null;
            }
            // Ascending by order; the subtracting comparator gives, for orders 3 and 1, a positive
            // result, so 1 comes first. The order matters because entityValues only holds values
            // of columns processed earlier.
            Collections.sort(values, (o1, o2) -> o1.getOrder() - o2.getOrder());
            // The empty-XPath message is added inside this block, so it is only reported when INFO
            // logging is enabled.
            if (LOGGER.isLoggable(Level.INFO)) {
                values.stream().forEach((v) -> {
                    LOGGER.log(Level.INFO, "{0} - {1} - {2}", new Object[]{v.getOrder(), v.getXpath(), v.getColumn().getName()});
                    if (v.getXpath() == null || v.getXpath().isEmpty()) {
                        converterMessages.add(new ConverterMessage("Nincs összerendelés az oszlophoz: " + v.getColumn().getName(), ConverterMessageType.ERROR));
                    }
                });
            }
            File tmpFile;
            ZipOutputStream zout;
            try {
                // The zip is returned to the caller and deleted when the JVM exits. Its name
                // starts with DXC_ and has the default temporary suffix.
                tmpFile = File.createTempFile("DXC_", null);
                tmpFile.deleteOnExit();
                LOGGER.log(Level.INFO, "Creating tmp file: {0}", tmpFile.getAbsolutePath());
                FileOutputStream fos = new FileOutputStream(tmpFile);
                zout = new ZipOutputStream(new BufferedOutputStream(fos));
                zout.setMethod(ZipOutputStream.DEFLATED);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                converterMessages.add(new ConverterMessage("Végzetes hiba: temp file nem hozható létre ", ConverterMessageType.ERROR));
                return null;
            }
            // Sets progressTarget to the total number of reference-number rows in all workbooks,
            // and reports empty or unreadable workbooks as messages, before the transformation
            // counter starts from 0.
            calculateWorkload(xlsxs, converterMessages);
            progressStep = "Transzformáció";
            progressActual = 0;
            setStatusForDesktop(getStatus());
            for (UploadedFileWrapper xlsx : xlsxs) {
                // Each workbook adds its own entries to the shared zip; wbooks collects workbooks
                // in which setValueToXML marked a cell as non-text.
                convertXLSXFile(converterMessages, messageType, ut, configFile, fileprefix, wbooks, values, keyColumns, zout, xlsx);
            }

            try {
                // Flush and close failures are only logged; the temp file is returned anyway,
                // possibly incomplete.
                zout.flush();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            try {
                zout.close();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            long duration = System.currentTimeMillis() - start;
            converterMessages.add(new ConverterMessage("Konverzió vége [" + duration + "ms]", ConverterMessageType.INFO), true);
            return tmpFile;
        } else {
            LOGGER.log(Level.SEVERE, "Fatal error: unknown message type: " + messageType);
            return null;
        }
    }

    /**
     * Handles one non-list XMLValue for the current reference number. On a sheet with a key
     * column, every row whose key equals refnumber is written with a rising sibling index, so
     * three matching rows give elements [1], [2] and [3]. On a sheet without one, the value comes
     * from the main row. Returns the updated invalid flag.
     */
    private boolean processNormalElementAndGetIfInvalid(XMLValue xval, XLSUtil xlsutil, XSSFWorkbook wb, List<XMLValue> values, Map<String, Integer> keyColumns, String refnumber, boolean invalidXML,
            Set<String> missingSheets, List<String> fileMessages, Map<String, String> entityValues, Document xml, Map<XMLValue, Node> nodesForLaterCheck, Map<String, XSSFWorkbook> wbooks,
            UploadedFileWrapper xlsx, Row baseRow, int rownum, Set<String> emptySheetSet) throws XPathExpressionException, TransformerException {
        // The condition below reads as (XPath non-empty) || file column, because && binds tighter
        // than ||.
        String columnXpath = xval.getColumn().getXpath();
        // Nem konstans oszlopokat dolgozunk fel, kivéve, ha fájlt tartalmaznak
        if (columnXpath != null && !columnXpath.isEmpty() || xval.getColumn().isFile()) {
            // Beállítjuk az aktuális cellát a lap feldolgozandó sorának megfelelően
            Sheet actualSheet = wb.getSheet(xval.getSheet());
            // missingSheets is new for each row, and add returns false for a sheet already
            // reported, so a missing sheet is reported once per row rather than once per XMLValue.
            if (actualSheet == null) {
                if (missingSheets.add(xval.getSheet())) {
                    invalidXML = true;
                    fileMessages.add("Hibás sablon - hiányzó lap: " + xval.getSheet());
                }
                return invalidXML;
            }
            Integer keycol;
            // A key column means this is a child sheet whose rows point back to the main row
            // through their reference number.
            if ((keycol = keyColumns.get(xval.getSheet())) != null) {
                int sibling = 0;
                Row actualRow;
                // Row 0 is the header; the scan stops at the first row that is missing, has no key
                // cell, or has an empty key value.
                for (int irow = 1; (actualRow = actualSheet.getRow(irow)) != null && actualRow.getCell(keycol) != null && !"".equals(xlsutil.getStringCellValue(actualRow.getCell(keycol), caching)); irow++) {
                    if (refnumber.equals(xlsutil.getStringCellValue(actualRow.getCell(keycol), caching))) {
                        // Generated columns are filled elsewhere and skipped, except file columns,
                        // whose content is still embedded from the workbook.
                        if (!xval.getColumn().isGenerated() || xval.getColumn().isFile()) {
                            sibling++;
                            String xpath = xval.getXpath(sibling, null);
                            invalidXML = processXVal(actualRow, actualSheet, irow, sibling, xval, values, xlsutil, invalidXML, nodesForLaterCheck,
                                    wbooks, xlsx, fileMessages, entityValues, xml, wb, rownum, xpath);
                        }
                    }
                }
                // No matching row: the sheet is recorded as empty for this reference number, and
                // convertXLSXFile later checks whether such a sheet is mandatory.
                if (sibling == 0) {
                    emptySheetSet.add(xval.getSheet());
                }
            } else {
                int sibling = 1;
                int irow = 1;
                // A single occurrence, so the XPath without a sibling index is used.
                String xpath = xval.getXpath();
                invalidXML = processXVal(baseRow, actualSheet, irow, sibling, xval, values, xlsutil, invalidXML, nodesForLaterCheck,
                        wbooks, xlsx, fileMessages, entityValues, xml, wb, rownum, xpath);
            }
        }
        return invalidXML;
    }

    /**
     * Writes one XMLValue into the row's XML. A column with a constant value resolves that value
     * against entityValues and writes it directly. Otherwise the cell is read, checked and written
     * through setValueToXML, and the flagged name fields plus entityValues are updated from it.
     * Returns the updated invalid flag.
     */
    private boolean processXVal(Row rowToProcess, Sheet sheetToProcess, int irow, int sibling, XMLValue xval, List<XMLValue> values, XLSUtil xlsutil,
            boolean invalidXML, Map<XMLValue, Node> nodesForLaterCheck, Map<String, XSSFWorkbook> wbooks, UploadedFileWrapper xlsx, List<String> fileMessages,
            Map<String, String> entityValues, Document xml, XSSFWorkbook wb, int rownum, String xpath)
            throws XPathExpressionException, TransformerException {
        if (!xval.getColumn().isGenerated() || xval.getColumn().isFile()) {
            String value = xval.getColumn().getValue();
            if (!"".equals(value) && value != null) {
                // Constant nodes whose column is marked for a later check are remembered, and
                // convertXLSXFile removes them after all columns are set if neededValue then says
                // no.
                Node createdNode = xmlUtil.setTextToXPath(xml, xml, xpath, xval.resolveValue(entityValues), null, xval.getColumn().isLazy());
                if (xval.getColumn().isLaterCheck()) {
                    nodesForLaterCheck.put(xval, createdNode);
                }
            } else {
                boolean oldCaching = caching;
                
                // A missing cell is created so that setValueToXML can write a default or a
                // replacement value into it; this changes the in-memory workbook only.
                Cell cell = rowToProcess.getCell(xval.getPosition());
                if (cell == null) {
                    cell = rowToProcess.createCell(xval.getPosition());
                }

                boolean needsFileContent = false;
                String typeString = "";
                XMLValue typeValue = null;
                if (xval.getColumn().isFile()) {
                    try {
                        // The type column is the XMLValue whose column id equals this file
                        // column's filenameKeyColumn; its cell text decides through
                        // needsFileContent whether the file itself must be embedded.
                        typeValue = values.stream().filter(v
                                -> xval.getColumn().getFilenameKeyColumn().equals(v.getColumn().getId())).findFirst().get();
                        typeString = xlsutil.getStringCellValue(rowToProcess.getCell(typeValue.getPosition()), caching);
                        needsFileContent = xval.getColumn().needsFileContent(typeString);
                    } catch (NoSuchElementException e) {
                        needsFileContent = true; // fájlnév nélkül továbbengedjük, ebben az esetben a file column mezőjének a tartalmaznia kell a fájlt
                    }
                }
                // Sticky for the whole row, reset for each row. Once any file column needs
                // content, the generated XML name gets the attachment postfix.
                hasAttach = hasAttach || needsFileContent;
                // setValueToXML is placed before || so it runs even when the row is already
                // invalid.
                invalidXML = setValueToXML(xval, sheetToProcess, rowToProcess, cell, irow, xlsutil, xml, sibling, wbooks, wb, xlsx, fileMessages, null, needsFileContent, typeString, typeValue) || invalidXML;
                // Read after setValueToXML, which may have written a default or an answered value
                // into the cell.
                String cellValue = xlsutil.getStringCellValue(cell, caching);
                if (xval.isPod()) {
                    pod = cellValue;
                }
                if (xval.isMgysz()) {
                    mgysz = cellValue;
                }
                if (xval.isSender()) {
                    LOGGER.log(Level.INFO, "Sender: rownum: " + rownum + "  position: " + xval.getPosition() + " name: " + xval.getColumn().getName());
                    sender = cellValue;
                }
                if (xval.isReceiver()) {
                    LOGGER.log(Level.INFO, "Receiver: rownum: " + rownum + "  position: " + xval.getPosition() + " name: " + xval.getColumn().getName());
                    receiver = cellValue;
                }
                // Later columns see this value through resolveValue and their rules; because
                // values run in sorted order, only columns processed earlier are visible to them.
                if (xval.getColumn().getId() != null) {
                    entityValues.put(xval.getColumn().getId(), cellValue);
                }

                caching = oldCaching;
            }
        }
        return invalidXML;
    }

    /**
     * Processes every XMLValue of a list sheet together. It collects the list's values from index
     * vali onwards, then walks the sheet's rows whose key equals refnumber and writes each value,
     * advancing sibling when the row's mapped type changes. Adding the sheet to listSheets makes
     * the caller skip the sheet's remaining values.
     */
    private boolean processListElementAndGetIfInvalid(XMLValue xval, XLSUtil xlsutil, XSSFWorkbook wb, Set<String> listSheets, int vali,
            List<XMLValue> values, Map<String, Integer> keyColumns, String refnumber, Set<String> missingSheets, List<String> fileMessages,
            Map<String, String> entityValues, Document xml, Map<XMLValue, Node> nodesForLaterCheck, boolean invalidXML,
            Map<String, XSSFWorkbook> wbooks, UploadedFileWrapper xlsx) throws XPathExpressionException, TransformerException {
        // Összegyűjtjük az XMLValue-kat amik az adott listán szerepelnek
        List<XMLValue> listVals = new ArrayList<>();
        // The loop below reuses the xval parameter as its cursor, so after it xval no longer
        // refers to the value passed in; listSheet keeps the sheet name.
        String listSheet = xval.getSheet();
        listSheets.add(listSheet);         // Semmiképpen nem szabad több listából állítani be értéket
        for (int lvali = vali; lvali < values.size(); lvali++) {
            xval = values.get(lvali);
            if (xval.getSheet().equals(listSheet)) {
                listVals.add(xval);
            }
        }
        Integer keycol = keyColumns.get(listSheet);

        // Beállítjuk az aktuális cellát a lap feldolgozandó sorának megfelelően
        Sheet asheet = wb.getSheet(listSheet);
        // On a newly missing sheet this returns true at once; missingSheets stops the same sheet
        // from being reported twice.
        if (asheet == null) {
            if (missingSheets.add(listSheet)) {
                fileMessages.add("Hibás sablon - hiányzó lap: " + listSheet);
                return true;
            }
        }
        int sibling = 0;
        Row arow;
        for (int irow = 1; (arow = asheet.getRow(irow)) != null && arow.getCell(keycol) != null && !"".equals(xlsutil.getStringCellValue(arow.getCell(keycol), caching)); irow++) { // Megkeressük a sorokat, amiknek megfelelő a referencia szám
            if (refnumber.equals(xlsutil.getStringCellValue(arow.getCell(keycol), caching))) {
                // Type tracking is restarted for each matching row.
                String lastType = null, type = null;
                for (XMLValue lval : listVals) {
                    if (!lval.getColumn().isGenerated() || lval.getColumn().isFile()) {
                        String value = lval.getColumn().getValue();
                        String toSet = xlsutil.getStringCellValue(arow.getCell(lval.getPosition()), caching);
                        // Example: the type column reads "A" and its typeMap maps A to X. lastType
                        // becomes "A", the mapped "X" differs from it, so sibling goes up by one
                        // and lastType becomes "X". Later columns that map A to X leave sibling as
                        // it is, and the next matching row raises it again.
                        if (lval.isListElement()) {
                            if (lval.getColumn().isType()) {
                                lastType = toSet;
                                type = toSet;
                            }
                            if (lval.getColumn().getTypeMap() != null && type != null && !type.isEmpty() && !lval.getColumn().getTypeMap().get(type).equals(lastType)) {
                                sibling++;
                                lastType = lval.getColumn().getTypeMap().get(type);
                            }
                        }
                        if (!"".equals(value) && value != null) {
                            // getXpath receives the mapped type, so the element path depends on
                            // both sibling and type.
                            Node createdNode = xmlUtil.setTextToXPath(xml, xml, lval.getXpath(sibling, lastType), lval.resolveValue(entityValues), null, lval.getColumn().isLazy());
                            if (lval.getColumn().isLaterCheck()) {
                                nodesForLaterCheck.put(lval, createdNode);
                            }
                        } else {
                            // In this list path the raw cell text is stored in entityValues before
                            // setValueToXML runs, unlike processXVal, which stores it afterwards.
                            if (lval.getColumn().getId() != null) {
                                entityValues.put(lval.getColumn().getId(), xlsutil.getStringCellValue(arow.getCell(lval.getPosition()), caching));
                            }
                            boolean needsFileContent = false;
                            String typeString = "";
                            XMLValue typeValue = null;
                            if (lval.getColumn().isFile()) {
                                try {
                                    typeValue = values.stream().filter(v
                                            -> lval.getColumn().getFilenameKeyColumn().equals(v.getColumn().getId())).findFirst().get();
                                    typeString = xlsutil.getStringCellValue(arow.getCell(typeValue.getPosition()), caching);
                                    needsFileContent = lval.getColumn().needsFileContent(typeString);
                                } catch (NoSuchElementException e) {
                                    needsFileContent = true; // fájlnév nélkül továbbengedjük, ebben az esetben a file column mezőjének a tartalmaznia kell a fájlt
                                }
                            }
                            // Again setValueToXML comes first in the || so every cell is written
                            // and checked.
                            invalidXML = setValueToXML(lval, asheet, arow, arow.getCell(lval.getPosition()), irow, xlsutil, xml, sibling, wbooks, wb, xlsx, fileMessages, lastType, needsFileContent, typeString, typeValue) || invalidXML;
                        }
                    }
                }
            }
        }
        return invalidXML;
    }

    /**
     * Turns one workbook into XML documents, one for each row of its first sheet, where column A
     * holds the reference number. For every row it counts attachments, builds a fresh document,
     * applies all XMLValues, checks empty mandatory sheets, applies deferred patches and later
     * checks, sets NUMSEG and REFNUM, names the document and writes it to the zip. Per-row
     * statistics are buffered.
     */
    private void convertXLSXFile(ConverterMessages converterMessages, String messageType, UtilType ut, String configFile, String fileprefix,
            Map<String, XSSFWorkbook> wbooks, List<XMLValue> values, Map<String, Integer> keyColumns, ZipOutputStream zout, UploadedFileWrapper xlsx) {
        // Created once per workbook, so entries from an earlier row stay until a column of a later
        // row overwrites them.
        Map<String, String> entityValues = new HashMap<>();

        // Reset once per workbook; processXVal overwrites them as flagged cells are read.
        pod = "";
        mgysz = "";
        sender = "";
        receiver = "";

        LOGGER.log(Level.INFO, "Processing XLSX file: " + xlsx.getFileName());
        XSSFWorkbook wb;
        try {
            // A read or encryption failure here is only logged, because calculateWorkload has
            // already opened the same workbook and reported the error to the user.
            wb = new XSSFWorkbook(xlsx.getInputStream());
            if (XLSUtil.isEmptyWorkbook(wb)) {
                LOGGER.log(Level.INFO, "Uploaded XLSX is empty!");
                wb.close();
                return;
            }
        } catch (IOException | EncryptedDocumentException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return;
        }
        XLSUtil xlsutil = new XLSUtil(wb);
        LOGGER.log(Level.INFO, "config: " + configFile);

        // Beállítjuk az aktuális cellát a lap feldolgozandó sorának megfelelően
        Sheet sheet = wb.getSheetAt(0);
        // Row index 0 is the header, so processing starts at index 1.
        Row baseRow;
        int rownum = 1;//nulla index --> 1
        List<CreateStatItem> statisticsBuffer = null;
        UUID uuid = null;
        // The transaction id and buffer exist only when statistics are posted.
        if (target != null) {
            statisticsBuffer = new ArrayList<>(STAT_BUFFER_SIZE);
            uuid = UUID.randomUUID();
        }
        List<ConfigSheet> configSheetList = new ArrayList<>();
        try {
            // The config is parsed again here for each workbook; on an XPath failure the list
            // stays empty, so no empty-sheet checks are made.
            configSheetList = createConfigSheetList(converterMessages, configFile);
        } catch (TransformerException e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
        }
        try {
            // Amíg van referenciaszám a sorban, addig megyünk
            String refnumber;
            // Same stop condition as calculateWorkload, so progressActual ends at the target that
            // method counted.
            while ((baseRow = sheet.getRow(rownum)) != null && baseRow.getCell(0) != null && (refnumber = xlsutil.getStringCellValue(baseRow.getCell(0), caching)) != null && !"".equals(refnumber)) {
                Sheet attachmentSheet = wb.getSheet("CSATOLMANYOK");
                if (attachmentSheet != null) {
                    // Counts the CSATOLMANYOK rows that carry this row's reference number and
                    // stores the count as "_ATTACH", where conditions can read it. Example: key
                    // cells R1, R1, R2 give "2" for R1. Without such a sheet or key column, no
                    // "_ATTACH" entry is set.
                    Integer keyCol = keyColumns.get("CSATOLMANYOK");
                    if (keyCol != null) {
                        int attachmentCounter = 0;
                        Row attachmentRow;
                        for (int attachmentRowI = 1; (attachmentRow = attachmentSheet.getRow(attachmentRowI)) != null && attachmentRow.getCell(keyCol) != null && !"".equals(xlsutil.getStringCellValue(attachmentRow.getCell(keyCol), caching)); attachmentRowI++) {
                            if (refnumber.equals(xlsutil.getStringCellValue(attachmentRow.getCell(keyCol), caching))) {
                                attachmentCounter++;
                            }
                        }
                        entityValues.put("_ATTACH", Integer.toString(attachmentCounter));
                    }
                }
                long nstart = System.nanoTime();
                // Incremented before the row is processed, so the rownum passed on equals the
                // row's 1-based spreadsheet number: index 1 is logged as row 2.
                rownum++;
                progressActual++;
                setStatusForDesktop(getStatus());
                hasAttach = false;
                // A fresh document for every row; the cached XPath state is rebuilt so lookups no
                // longer see the previous row's document.
                Document xml = xmlUtil.newDocument();
                xmlUtil.initCachedXPathAPI();
                boolean invalidXML = false;
                List<String> fileMessages = new ArrayList<>();
                Set<String> listSheets = new HashSet<>();
                Set<String> missingSheets = new HashSet<>();
                // Cleared per row as well, so only this row's delete/selector writes are applied
                // below.
                patchNodes.clear();
                Map<XMLValue, Node> nodesForLaterCheck = new HashMap<>();
                Set<String> emptySheetSet = new HashSet<>();

                // Mindegyik cellára kell csinálni egy XMLValue-t
                for (int vali = 0; vali < values.size(); vali++) {
                    // The values come in sorted order; once a list sheet has been handled, all its
                    // other values are skipped.
                    XMLValue xval = values.get(vali);
                    // Ha az XMLValue valamelyik listaelemből lett konstruálva, akkor a listához tartozó összes XMLValue-t feldolgozásra kerülnk egyszerre
                    if (!listSheets.contains(xval.getSheet())) {
                        if (xval.isListElement()) {
                            invalidXML = processListElementAndGetIfInvalid(xval, xlsutil, wb, listSheets, vali, values, keyColumns, refnumber, missingSheets, fileMessages, entityValues, xml, nodesForLaterCheck, invalidXML, wbooks, xlsx);
                        } else {
                            invalidXML = processNormalElementAndGetIfInvalid(xval, xlsutil, wb, values, keyColumns, refnumber, invalidXML, missingSheets, fileMessages, entityValues, xml, nodesForLaterCheck, wbooks, xlsx, baseRow, rownum, emptySheetSet);
                        }
                    }
                }

                // check=false: only the sheet's own mandatory flag counts here, conditional sheet
                // rules are not evaluated.
                for (ConfigSheet configSheet : configSheetList) {
                    if (emptySheetSet.contains(configSheet.getName())) {
                        String msg = checkIfEmptySheetMandatory(configSheet, entityValues, false);
                        if (msg != null) {
                            fileMessages.add(msg);
                            invalidXML = true;
                        }
                    }
                }

                // Delete/selector columns are written last as "#" plus the selector, with replace
                // semantics, so they overwrite any text set at the same path during the value
                // loop. The XML-to-XLSX side looks for this "#" marker.
                for (PatchNode node : patchNodes) {
                    xmlUtil.setOrReplaceTextToXPath(xml, node.baseNode, node.xpath, node.value, null, false);
                }
                patchNodes.clear();

                // Later check
                for (XMLValue xmlValue : nodesForLaterCheck.keySet()) {
                    // Runs after every column is set, so neededValue sees the row's final entity
                    // values, including columns that come after the node's own column.
                    if (!xmlValue.getColumn().neededValue(entityValues)) {
                        xmlUtil.remove(nodesForLaterCheck.get(xmlValue));
                    }
                }

                // Számoljuk a szegmenseket: az összes text nélküli node-ot keressük
                int segments = xmlUtil.getNodesByXPath(xml, "//*[ not( text() ) ]").getLength() - 2;
                // Beállitjuk a sornumbert
                Node idoc = xmlUtil.getNodeByXPath(xml, "//IDOC");
                // The segment count is the number of elements without a text child, minus 2: with
                // 9 such elements NUMSEG is "7".
                xmlUtil.setTextToXPath(xml, idoc, "E1VDEWUNT[1]/NUMSEG", Integer.toString(segments), null);
                // REFNUM copies the reference number already written under E1VDEWUNH.
                xmlUtil.setTextToXPath(xml, idoc, "E1VDEWUNT[1]/REFNUM", xmlUtil.getStringByXPath(idoc, "E1VDEWUNH[1]/REFERENCENUMBER", 0), null);
                // The attributes are set after NUMSEG is counted; the XPath cache is rebuilt
                // afterwards because attributes were added.
                if (ut.isAttributes()) {
                    ((Element) idoc).setAttribute("BEGIN", "1");
                    xmlUtil.setAttributeToSegments(idoc, "SEGMENT", "1");
                    xmlUtil.initCachedXPathAPI();
                }
                // Generate name
                String filename = fileprefix + "_";
                // Mivel az XML nevehez a küldő nevét is hozzá kell fűzni
                if (ut.getXML_sender()) {
                    // The file name is prefix, optional sender, then pod or "M" plus the padded
                    // mgysz, then a date part, a random number and ".xml", for example
                    // ABC_S1_M00000000000000000123_YYYYMMDD_<millis>_4821.xml.
                    filename += sender + "_";
                }
                // A non-empty pod takes precedence; otherwise padMgysz left-pads mgysz to 20
                // characters.
                if (!pod.isEmpty()) {
                    filename += pod + "_";
                } else {
                    filename += "M" + padMgysz(mgysz) + "_";
                }
                // "datetime" gives a single date-and-time stamp; any other setting gives the date
                // followed by the current epoch milliseconds.
                if ("datetime".equals(ut.getXML_Date())) {
                    filename += DateUtil.getDateYYYYMMDD_hhmmss() + "_";
                } else {
                    filename += DateUtil.getDateYYYYMMDD() + "_" + System.currentTimeMillis() + "_";
                }
                // The random part is 0 to 9999 without zero padding, so it can be just "42"; the
                // attachment postfix goes before ".xml".
                filename += ((int) (Math.random() * 10000) + (hasAttach ? ut.getAttachmentPostfix() : "") + ".xml");
                // Invalid documents are still written, but into an INVALID folder of the zip; the
                // folder name is joined with the platform file separator.
                ZipEntry zentry = new ZipEntry((invalidXML ? "INVALID" + File.separator : "") + filename);

                try {
                    // A failed putNextEntry is only logged and serialisation is still attempted.
                    zout.putNextEntry(zentry);
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                xmlUtil.serialize(xml, zout);
                try {
                    zout.flush();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                if (invalidXML) {
                    converterMessages.add(new ConverterMessage("Invalid XML generálás: " + filename + " forrás: " + xlsx.getFileName(), ConverterMessageType.ERROR, fileMessages, filename));
                } else {
                    converterMessages.add(new ConverterMessage("Sikeres XML generálás: " + filename, ConverterMessageType.INFO));
                }
                if (target != null) {
                    CreateStatItem request = new CreateStatItem();
                    // Duration in microseconds: nanoseconds divided by 1000.
                    request.setDuration((System.nanoTime() - nstart) / 1000);
                    request.setFrom(sender);
                    request.setRows(1);
                    request.setSize(xlsx.getSize());
                    request.setTo(receiver);
                    statisticsBuffer.add(request);
                    if (statisticsBuffer.size() == STAT_BUFFER_SIZE) {
                        sendStat(statisticsBuffer, false, uuid.toString(), messageType, ActionType.XLSX2XML, contextname);
                    }
                }
            }
        } catch (XPathExpressionException | TransformerException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        try {
            wb.close();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        if (target != null) {
            // Always sent at the end of a workbook with commit=true, even when the buffer is
            // empty.
            sendStat(statisticsBuffer, true, uuid.toString(), messageType, ActionType.XLSX2XML, contextname);
        }
    }

    /**
     * Parses the config again and builds a flat list of ConfigSheet objects, without the
     * parent-child links that checkXLSX builds through a sheet map.
     */
    private List<ConfigSheet> createConfigSheetList(ConverterMessages converterMessages, String configFile) throws TransformerException {
        Document documentConverterXML = parseXMLIntoDOMTree(configFile, converterMessages);
        NodeList sheetList = xmlUtil.getNodesByXPath(documentConverterXML, "/cnv:mapping/cnv:sheet");
        List<ConfigSheet> configSheetList = new ArrayList<>();
        // first iterate through sheets, and organize them to a tree-like structure
        LOGGER.log(Level.INFO, "Organizing sheets");
        for (int i = 0; i < sheetList.getLength(); i++) {
            Node sheetI = sheetList.item(i);
            ConfigSheet csheet = ConfigSheet.constructSheet(sheetI, xmlUtil);
            LOGGER.log(Level.INFO, "Created sheet: " + csheet.getName());
            configSheetList.add(csheet);
        }
        return configSheetList;
    }

    /**
     * Counts the convertible rows of all workbooks into progressTarget, using the same stop
     * condition as convertXLSXFile. Each workbook is opened here and again later, so
     * getInputStream is called more than once per file.
     */
    private void calculateWorkload(List<UploadedFileWrapper> xlsxs, ConverterMessages converterMessages) {
        progressTarget = 0;

        for (UploadedFileWrapper xlsx : xlsxs) {
            XSSFWorkbook wb = null;
            try {
                wb = new XSSFWorkbook(xlsx.getInputStream());
                if (XLSUtil.isEmptyWorkbook(wb)) {
                    LOGGER.log(Level.INFO, "Uploaded XLSX is empty!");
                    converterMessages.add(new ConverterMessage("Üres XLSX file: " + xlsx.getFileName(), ConverterMessageType.INFO, xlsx.getFileName()));
                    // continue still runs the finally block below, so an empty workbook is closed
                    // too.
                    continue;
                }
                Sheet sheet = wb.getSheetAt(0);
                Row baseRow;
                int rownum = 1;
                XLSUtil xlsutil = new XLSUtil(wb);
                String refnumber;
                while ((baseRow = sheet.getRow(rownum)) != null && baseRow.getCell(0) != null && (refnumber = xlsutil.getStringCellValue(baseRow.getCell(0), caching)) != null && !"".equals(refnumber)) {
                    rownum++;
                    progressTarget++;
                }
            } catch (IOException | EncryptedDocumentException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                converterMessages.add(new ConverterMessage("Hibás vagy titkosított XLSX file: " + xlsx.getFileName() + " " + ex.getLocalizedMessage(), ConverterMessageType.ERROR));
            } finally {
                if (wb != null) {
                    try {
                        wb.close();
                    } catch (IOException ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    /* XLSX ellenőrzés konverzió nélkül */
    public void checkXLSX(List<UploadedFileWrapper> xlsxs, String configFile, ConverterMessages converterMessages) {
        // Checks workbooks against the config rules without converting. Root sheets, those without
        // a pivot parent, are scanned row by row; each row is checked column by column, and the
        // sheets that reference it are checked recursively with the row's key. One success or
        // failure message is added per file.
        long start = System.currentTimeMillis();
        converterMessages.clear();

        calculateWorkload(xlsxs, converterMessages);

        progressStep = "Ellenőrzés";
        progressActual = 0;
        setStatusForDesktop(getStatus());

        Map<String, XSSFWorkbook> wbooks = new HashMap<>();

        Document documentConverterXML = parseXMLIntoDOMTree(configFile, converterMessages);
        // Alias rules must be loaded before any okMandatory or okValue call below.
        createAliasRules(documentConverterXML);
        NodeList sheets;
        try {
            sheets = xmlUtil.getNodesByXPath(documentConverterXML, "/cnv:mapping/cnv:sheet");
        } catch (TransformerException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            converterMessages.add(new ConverterMessage("Belső hiba, a feldolgozás nem folytatható. [getSheets XPATH] ", ConverterMessageType.ERROR));
            return;
        }

        LOGGER.log(Level.INFO, "Organizing sheets");
        Map<String, ConfigSheet> sheetmap = new HashMap<>(sheets.getLength());
        List<ConfigSheet> rootSheets = new ArrayList<>();
        for (int i = 0; i < sheets.getLength(); i++) {
            Node sheet = sheets.item(i);
            // Passing sheetmap lets constructSheet link each sheet to its parent and fill its
            // referencing-sheet list.
            ConfigSheet csheet = ConfigSheet.constructSheet(sheet, xmlUtil, sheetmap);
            LOGGER.log(Level.INFO, "Created sheet: " + csheet.getName());
            if (csheet.getPivot() == null) {
                rootSheets.add(csheet);
            }
        }

        LOGGER.log(Level.INFO, "Processing files...");

        for (UploadedFileWrapper xlsx : xlsxs) {

            setStatusForDesktop(getStatus());
            boolean valid = true;

            XSSFWorkbook wb;
            XLSUtil xlsUtil;
            try {
                wb = new XSSFWorkbook(xlsx.getInputStream());
                // The helper is created before the empty test; an empty workbook is reported as
                // info and is not counted as invalid.
                xlsUtil = new XLSUtil(wb);
                if (XLSUtil.isEmptyWorkbook(wb)) {
                    LOGGER.log(Level.INFO, "Uploaded XLSX is empty!");
                    converterMessages.add(new ConverterMessage("Üres XLSX file: " + xlsx.getFileName(), ConverterMessageType.INFO));
                    wb.close();
                    continue;
                }
            } catch (IOException | EncryptedDocumentException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                converterMessages.add(new ConverterMessage("Hibás vagy titkosított XLSX file: " + xlsx.getFileName() + " " + ex.getLocalizedMessage(), ConverterMessageType.ERROR));
                continue;
            }
            List<String> msgs = new ArrayList<>(); // message saver object

            // process XLSX
            Map<String, String> entities = new HashMap<>(); // entity column values
            // columnKeys maps a key column's XPath to the row's value, so a referencing sheet can
            // find its key through getKeyXpath.
            Map<String, String> columnKeys = new HashMap<>();
            for (ConfigSheet csheet : rootSheets) {
                LOGGER.log(Level.INFO, "Checking sheet: " + csheet.getName());
                Sheet sheet = wb.getSheet(csheet.getName());
                if (sheet == null) {
                    msgs.add("Sablon hiba - hiányzó lap:  " + csheet.getName());
                    valid = false;
                    continue;
                }
                Row row;
                int rowi = 1;
                // rowi is incremented inside the condition, so in the body it is already the
                // 1-based spreadsheet row number (index 1 is reported as row 2). The scan stops at
                // the first row that is missing or has no cell in column A, even when that cell is
                // present but empty.
                while ((row = sheet.getRow(rowi++)) != null && row.getCell(0) != null) {
                    progressActual++;
                    setStatusForDesktop(getStatus());
                    entities.clear();
                    columnKeys.clear();
                    int coli = -1;
                    // Config columns map to cells by position: the nth column checks the nth cell.
                    // This first pass gathers every entity value of the row, so rules checked in
                    // the second pass can also see columns to their right.
                    for (Column column : csheet.getColumns()) {
                        coli++;
                        Cell cell = row.getCell(coli);
                        String value = xlsUtil.getDirectStringCellValue(cell);
                        if (column.getId() != null) {
                            entities.put(column.getId(), value);
                        }
                        if (csheet.getKeyColumns().contains(column)) {
                            columnKeys.put(column.getXpath(), value);
                        }
                    }
                    coli = -1;
                    for (Column column : csheet.getColumns()) {
                        coli++;
                        Cell cell = row.getCell(coli);
                        String value = xlsUtil.getDirectStringCellValue(cell);
                        // valid stays last in the && so the check runs even after an earlier
                        // failure; generated columns and columns with a default are not
                        // value-checked.
                        valid = (column.isGenerated() || !column.getDefaultValue().isEmpty() || column.checkValue(value, csheet.getName(), rowi, true, column.getName(), msgs, true)) && valid;
                        MandatoryRule rule;
                        if (null != (rule = column.okMandatory(entities, value))) {
                            msgs.add("Üzleti hiba - hiányzó kötelező érték: " + column.getName() + " lap: " + csheet.getName() + " sor: " + rowi + " oszlop: " + XLSUtil.getColumnName4Index(coli) + " rule: " + rule.toString());
                            valid = false;
                        }
                        ValueRule vrule;
                        if (null != (vrule = column.okValue(entities, value))) {
                            msgs.add("Üzleti hiba - helytelen érték: " + column.getName() + " lap: " + csheet.getName() + " sor: " + rowi + " oszlop: " + XLSUtil.getColumnName4Index(coli) + " rule: " + vrule.toString());
                            valid = false;
                        }
                    }
                    for (ConfigSheet rcsheet : csheet.getReferencingSheets()) {
                        // Each referencing sheet is checked for the rows whose key equals this
                        // row's value for that sheet's key XPath.
                        if (!checkSheet(rcsheet, entities, wb, columnKeys.get(rcsheet.getKeyXpath()), msgs)) {
                            valid = false;
                        }
                    }
                }
            }

            try {
                wb.close();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }

            if (valid) {
                converterMessages.add(new ConverterMessage("Sikeres ellenőrzés: " + xlsx.getFileName(), ConverterMessageType.SUCCESS));
            } else {
                converterMessages.add(new ConverterMessage("Sikertelen ellenőrzés: " + xlsx.getFileName(), ConverterMessageType.ERROR, msgs, xlsx.getFileName()));
            }
        }
        converterMessages.add(new ConverterMessage("Ellenőrzés vége [" + (System.currentTimeMillis() - start) + "ms]", ConverterMessageType.INFO));
        // Progress is reset after a check, unlike after a conversion.
        progressTarget = 0;
        progressStep = "";
        progressActual = 0;
    }

    /**
     * Left-pads with zeros to 20 characters: "123" becomes 17 zeros followed by "123". A value of
     * 20 or more characters is returned unchanged.
     */
    private String padMgysz(String mgysz) {
        String ret = "";
        for (int i = 20 - mgysz.length(); i > 0; i--) {
            ret += "0";
        }
        return ret + mgysz;
    }

    /**
     * Parses every XML and, when both the validate argument and enableXMLValidation are true,
     * validates it against the schema. Errors are only reported as messages; the later passes
     * parse each file again on their own.
     */
    private void validateXmls(List<UploadedFileWrapper> xmls, boolean validate, ConverterMessages converterMessages, String schemaFileStr) {
        boolean error = false;
        progressTarget = xmls.size();
        progressStep = "Ellenőrzés";
        for (UploadedFile xml : xmls) {
            xmlUtil.initCachedXPathAPI();
            // first - validate XMLs against schema
            try {
                Document documentXML = xmlUtil.parse(xml.getInputStream(), xml.getFileName());
                if (validate && enableXMLValidation) {
                    // A new schema source is opened for each file.
                    Source source = getSchemaStream(configdirpar, schemaFileStr, converterMessages);
                    if (source == null) {
                        throw new IOException("Source is null");
                    }
                    xmlUtil.validateDocumentAgainstSchema(documentXML, source);
                }
            } catch (SAXException | IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                converterMessages.add(new ConverterMessage("Hibás XML: " + xml.getFileName() + " hiba: " + ex.getLocalizedMessage(), ConverterMessageType.ERROR, xml.getFileName()));
                error = true;
            }
            progressActual++;
            setStatusForDesktop(getStatus());
        }
        if (!error) {
            converterMessages.add(new ConverterMessage("XML struktúra ellenőrzése sikeres!", ConverterMessageType.INFO));
        }
    }

    /**
     * Dry run of transformListSheetColumns. It walks the same list elements, marks the file
     * invalid when a type cannot be mapped, a checked value fails or a mandatory type group is cut
     * short, and writes nothing. It asks no missing-value question and pushes nothing into
     * missingQueue, which matches the transform side, where list cells take no queued answer.
     */
    private void simulateListSheetColumns(Document documentXML, String listXpath, String sheetListXpath, List<Column> columnValues, int keyColumn, UploadedFileWrapper xml, String sheetListTypeElement, ConfigSheet configSheet, Map<String, String> entityValues) throws TransformerException {
        NodeList elements = xmlUtil.getNodesByXPath(documentXML, listXpath);
        Map<String, Set<Column>> types = new HashMap<>();
        Map<String, Set<Column>> mandatoryTypes = new HashMap<>(); // mandatory columns
        Set<String> validTypes = new HashSet<>();
        // first, get valid type keys from columns
        for (Column col : columnValues) {
            // Every typeMap key and value counts as a valid type; an element whose type element
            // has another value is skipped.
            if (col.getTypeMap() != null) {
                validTypes.addAll(col.getTypeMap().keySet());
                validTypes.addAll(col.getTypeMap().values());
            }
        }
        int ii = 0; // start scanning from the first row
        // iterate through each list element
        while (ii < elements.getLength()) {
            String cvalue = xmlUtil.getStringByXPath(elements.item(ii), sheetListTypeElement, 0);
            if (cvalue == null || cvalue.isEmpty()) {
                Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Type not found for list element - SKIPPING in: " + xml.getFileName());
                ii++;
                continue;
            }
            if (!validTypes.contains(cvalue)) {
                Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Type is not valid in list " + cvalue + "  - SKIPPING in: " + xml.getFileName());
                ii++;
                continue;
            }
            LOGGER.log(Level.INFO, "Processign element: " + ii + " invalid: " + xml.isInvalid());
            types.clear();
            mandatoryTypes.clear();
            // for each list element, iterate through columns
            int ci = 0;
            // Each outer iteration handles the key column and then the first data column, which
            // either starts a type group or is checked on its own, and then breaks.
            while (ci < columnValues.size()) {
                Column col = columnValues.get(ci);
                if (ii >= elements.getLength()) {
                    if (mandatoryTypes.size() > 0) {
                        xml.setInvalid(true);
                        Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Mandatory column " + mandatoryTypes.keySet().toArray()[0] + " not found: " + xml.getFileName());
                    }
                    break;
                }
                String value = "";
                if (keyColumn == ci) {
                    // The key value sits above the list element: with a sheet list XPath of
                    // "A/B/C" it is read from the ancestor three levels up.
                    value = xmlUtil.getStringByXPath(XMLUtil.getNthParent(elements.item(ii), sheetListXpath.split("/").length), col.getXpath(), 0);
                    if (value != null) {
                        value = value.trim();
                    }
                    LOGGER.log(Level.INFO, "Setting referencing column: " + col.getName() + " value: " + value);
                    if (col.getId() != null) {
                        entityValues.put(col.getId(), value);
                    }
                    ci++;
                } else {
                    value = xmlUtil.getStringByXPath(elements.item(ii), col.getXpath(), 0);
                    if (value == null || value.isEmpty()) {
                        Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Type not found for list element: " + xml.getFileName());
                        break;
                    }
                    value = value.trim();
                    // found type element. we must iterate through all possible columns and iterate parallel through listed elements to check columns
                    if (col.isType()) {
                        // Collects, per mapped type, the columns that belong to it, with mandatory
                        // ones also kept separately. One column without a mapping for this value
                        // marks the file invalid and stops the collection.
                        for (Column c : columnValues) {
                            if (c.getTypeMap() == null) {
                                continue;
                            }
                            if (c.getTypeMap().get(value) == null) {
                                xml.setInvalid(true);
                                break;
                            }
                            Set<Column> cols = types.get(c.getTypeMap().get(value));
                            if (cols == null) {
                                cols = new HashSet<>();
                                types.put(c.getTypeMap().get(value), cols);
                            }
                            cols.add(c);
                            if (c.isMandatory()) {
                                Set<Column> mcols = mandatoryTypes.get(c.getTypeMap().get(value));
                                if (mcols == null) {
                                    mcols = new HashSet<>();
                                    mandatoryTypes.put(c.getTypeMap().get(value), mcols);
                                }
                                mcols.add(c);
                            }
                        }
                        if (types.isEmpty()) {
                            ii++;
                            continue;
                        }
                        // now iterate through all columns, and check values from types in list
                        while (ii < elements.getLength() && types.size() > 0) {
                            // Consumes consecutive elements whose type has a column group, checks
                            // their values and removes the type; the group ends at the first
                            // element whose type has no group or when every type has been used.
                            String type = xmlUtil.getStringByXPath(elements.item(ii), sheetListTypeElement, 0);
                            if (type != null && validTypes.contains(cvalue)) {
                                type = type.trim();
                                Set<Column> cols = types.get(type);
                                if (cols == null) {
                                    break;
                                }
                                for (Column c : cols) {
                                    String val = xmlUtil.getStringByXPath(elements.item(ii), c.getXpath(), 0);
                                    val = val.trim();
                                    LOGGER.log(Level.INFO, "Checking column: " + c.getName() + " value: " + val);
                                    if (!c.checkValue(val, configSheet.getName(), rowOnSheet, false, c.getName(), null, false)) {
                                        xml.setInvalid(true);
                                        Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Invalidate XML (invalid value): " + xml.getFileName());
                                    }
                                }
                                types.remove(type);
                                mandatoryTypes.remove(type);
                            }
                            ii++;
                        }
                    }
                    LOGGER.log(Level.INFO, "Checking column: " + col.getName() + " value: " + value);
                    if (!col.checkValue(value, configSheet.getName(), rowOnSheet, false, col.getName(), null, false)) {
                        xml.setInvalid(true);
                        Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Invalidate XML (invalid value): " + xml.getFileName());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Dry run of transformNormalSheetColumns over the same rows and columns. It marks files
     * invalid and, when the missing-value dialog is enabled, pushes one entry into missingQueue
     * for every single-line cell whose check fails, in row-then-column order.
     * transformNormalSheetColumns pops one entry per such cell in exactly that order, so both
     * methods must visit the same cells and fail the same checks. If they diverge, the answers land
     * on the wrong cells, or remove() on an empty queue throws NoSuchElementException.
     */
    private void simulateNormalSheetColumns(
            Document documentXML, String pivotXpath, List<Column> columnValues,
            int keyColumn, UploadedFileWrapper xml, Map<String, String> pivotMap,
            ConfigSheet configSheet, XLSUtil xlsUtil, Set<String> attachedFilenames, Queue<String> missingQueue,
            Map<String, String> entityValues) throws TransformerException {
        // Used only to check that base64 file content decodes.
        Base64.Decoder decoder = Base64.getDecoder();
        int columnI;
        NodeList rows = xmlUtil.getNodesByXPath(documentXML, pivotXpath);
        LOGGER.log(Level.INFO, MessageFormat.format("Insert values {0}", rows.getLength()));
        // pivot_index is the 1-based position of a row among consecutive rows with the same
        // parent; parents P, P, Q give 1, 2, 1. It is the index argument of the value lookups
        // below.
        int pivot_index = 0;
        Node previousParent = null;
        for (int rowI = 0; rowI < rows.getLength(); rowI++) {
            if (rows.item(rowI).getParentNode() == previousParent) {
                pivot_index++;
            } else {
                previousParent = rows.item(rowI).getParentNode();
                pivot_index = 1;
            }
            for (columnI = 0; columnI < columnValues.size(); columnI++) {
                Column col = columnValues.get(columnI);
                // Reference columns become formula cells in the transform pass and are neither
                // checked nor given a queued answer.
                if (col.isReferenceColumn()) {
                    continue;
                }
                // A column with a base column is replaced by the one after it, while columnI, and
                // with it the reported column letter, keeps the original position;
                // transformNormalSheetColumns makes the same swap.
                if (col.getBaseColumn() != null && !col.getBaseColumn().isEmpty()) {
                    col = columnValues.get(columnI + 1);
                }
                if (keyColumn == columnI) {
                    // do nothing, do not display referencing key
                } else {
                    if (col.getDelete() != null && col.getSelector() != null) {
                        Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Delete row: " + col.getName());
                        try {
                            // Finds the delete child whose text is "#" plus the selector, as
                            // written by the XLSX-to-XML side, and restores the plain selector.
                            // Example: delete "KOD" and selector "X" turn "#X" into "X". This
                            // document is only simulated on; the transform pass parses the file
                            // again.
                            Node node = xmlUtil.getNodeByXPath(rows.item(rowI), col.getXpath() + "[" + col.getDelete() + "='#" + col.getSelector() + "']/" + col.getDelete(), pivot_index);
                            if (node != null) {
                                Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Patching: #" + col.getSelector() + " to " + col.getSelector() + " at " + rows.item(rowI).getNodeName() + col.getXpath() + "[" + col.getDelete() + "='#" + col.getSelector() + "']/" + col.getDelete());
                                node.setTextContent(col.getSelector());
                                xmlUtil.initCachedXPathAPI();
                            }
                        } catch (TransformerException ex) {
                            LOGGER.log(Level.SEVERE, null, ex);
                            continue;
                        }
                    }
                    String value = "";
                    if (!col.isMultiline()) {
                        value = xmlUtil.getStringByXPath(rows.item(rowI), col.getXpath(), pivot_index);
                        if (value != null) {
                            value = value.trim();
                            // An empty value is replaced before checking: a generated file column
                            // builds its name from the type and filename columns, and any other
                            // column takes its default value.
                            if (value.isEmpty()) {
                                // generated filename can be built from the type and filename columns
                                if (col.isFile() && col.isGenerated()) {
                                    try {
                                        Column finalCol = col;
                                        Column typeColumn = columnValues.stream().filter(c
                                                -> finalCol.getFilenameKeyColumn().equals(c.getId())).findFirst().get();
                                        String typeString = xmlUtil.getStringByXPath(rows.item(rowI), typeColumn.getXpath(), rowI + 1);
                                        Column fileNameColumn = columnValues.stream().filter(c
                                                -> finalCol.getFilenameValueColumn().equals(c.getId())).findFirst().get();
                                        String filenameString = xmlUtil.getStringByXPath(rows.item(rowI), fileNameColumn.getXpath(), rowI + 1);
                                        value = typeColumn.getFilenameWithoutDelimiter(filenameString, typeString);
                                    } catch (NoSuchElementException e) {
                                        LOGGER.log(Level.INFO, "Incorrect config : " + xml.getFileName() + " at column: " + col.getName());
                                    }
                                } else {
                                    value = col.getDefaultValue();
                                }
                            }
                        }
                        // A map new for every cell, so msgs holds only this cell's messages, and
                        // the last one is the text checkValue just added.
                        Map<String, List<String>> messages = new HashMap<>();
                        List<String> msgs = messages.get(xml.getFileName());
                        if (msgs == null) {
                            msgs = new ArrayList<>();
                            messages.put(xml.getFileName(), msgs);
                        }

                        // 0-based column index to letter: 0 gives A, 2 gives C.
                        String colv = XLSUtil.getColumnName4Index(columnI);
                        if (col.isAttachmentCounter()) {
                            // Needs the ALAP sheet's pivot in pivotMap, so that sheet must come
                            // earlier in the config. Example: a value of "3" with two attachment
                            // nodes fails. These failures queue nothing, and the transform pass
                            // takes nothing for them either.
                            String attachmentSheetXPath = pivotMap.get("ALAP") + "/" + col.getAttachmentSheetXpath();
                            NodeList attachmentRows = xmlUtil.getNodesByXPath(documentXML, attachmentSheetXPath);
                            if (!value.isEmpty() && !isAttachmentCount(value, attachmentRows.getLength())) {
                                msgs.add("Csatolmányok száma helytelen: " + value + " Lap: " + configSheet.getName() + " Sor: " + (rowI + 2) + " Oszlop: " + XLSUtil.getColumnName4Index(columnI));
                                xml.setInvalid(true);
                            }
                        } else if (!col.checkValue(value, configSheet.getName(), rowOnSheet, true, colv, msgs, false)) {
                            boolean oldCaching = caching;
                            if (missingValueHandler) {
                                // Exactly one queue entry is pushed per failing cell, either the
                                // skip marker or the answer; the answer field is reset so the next
                                // question starts out empty.
                                String tmpMissingMsg = xml.getFileName() + "\n" + msgs.remove(msgs.size() - 1);
                                missingValueData.setFields(tmpMissingMsg, configSheet.getName(), rowOnSheet, true, colv, msgs, xlsUtil, col, false);
                                // Meghívjuk a mellőzés ablakot
                                handleMissingDataPopup(missingValueData, 200L);

                                if (missingValueData.isWantToSkip()) {
                                    xml.setInvalid(true);
                                    missingQueue.add("#SKIPPEDVALUE");
                                } else {
                                    missingQueue.add(missingValueData.getNewValueForMissingValue());
                                    missingValueData.setNewValueForMissingValue("");
                                    caching = false;
                                }
                            } else {
                                // Without a dialog nothing is queued, matching the transform pass,
                                // which only takes from the queue when missingValueHandler is set.
                                xml.setInvalid(true);
                            }

                            caching = oldCaching;
                            LOGGER.log(Level.INFO, "Invalidate XML: " + xml.getFileName());
                        }

                        if (col.isFile()) {
                            Column finalCol = col;
                            String typeString = "";
                            try {
                                Column typeColumn = columnValues.stream().filter(c
                                        -> finalCol.getFilenameKeyColumn().equals(c.getId())).findFirst().get();
                                typeString = xmlUtil.getStringByXPath(rows.item(rowI), typeColumn.getXpath(), rowI + 1);
                            } catch (NoSuchElementException e) {
                                LOGGER.log(Level.INFO, "Incorrect config : " + xml.getFileName() + " at column: " + col.getName());
                            }
                            // When content is needed, it must decode as base64, and the file name
                            // must be non-empty and must not repeat within this XML;
                            // attachedFilenames is cleared for every file.
                            if (col.needsFileContent(typeString)) {
                                String fvalue = xmlUtil.getSingleLineStringByXPath(rows.item(rowI), col.getFileContentXpath(), rowI + 1);
                                if (!col.checkValue(fvalue, configSheet.getName(), rowOnSheet, false, colv, null, decoder, false)) {
                                    xml.setInvalid(true);
                                    LOGGER.log(Level.INFO, "Invalidate XML: " + xml.getFileName());
                                }
                                if (value != null && !attachedFilenames.contains(value) && !value.isEmpty()) {
                                    attachedFilenames.add(value);
                                } else {
                                    xml.setInvalid(true);
                                    LOGGER.log(Level.INFO, "Invalidate XML: " + xml.getFileName());
                                }
                            }
                        }
                    } else {
                        // multiline
                        NodeList nodes = xmlUtil.getNodesByXPath(rows.item(rowI), col.getXpath());
                        // Each line node is checked on its own and takes no queued answer: a null
                        // value is checked as null, a blank one is replaced by the default, and a
                        // blank one with an empty default is not checked.
                        for (int ni = 0; ni < nodes.getLength(); ni++) {
                            Node node = nodes.item(ni);
                            value = node.getTextContent();
                            if (value == null || !(value = value.trim()).isEmpty() || !(value = col.getDefaultValue()).isEmpty()) {
                                String colv = XLSUtil.getColumnName4Index(columnI);
                                if (!col.checkValue(value, configSheet.getName(), rowOnSheet, false, colv, null, false)) {
                                    xml.setInvalid(true);
                                    LOGGER.log(Level.INFO, "Invalidate XML: " + xml.getFileName());
                                }
                            }
                        }
                    }
                    // For multiline columns this stores the last node's value.
                    if (col.getId() != null) {
                        entityValues.put(col.getId(), value);
                    }
                }
            }
            // Advanced once per row, so dialog messages show increasing row numbers.
            rowOnSheet++;
        }
        // No rows while the sheet is flagged mandatory marks the file invalid; conditional sheet
        // rules are not evaluated here.
        if (rows.getLength() == 0 && checkIfEmptySheetMandatory(configSheet, entityValues, false) != null) {
            xml.setInvalid(true);
        }
    }

    /**
     * Returns a message when the sheet is flagged mandatory. When check is true and the sheet is
     * not flagged, it also evaluates the conditional rule against entityValues. null means that an
     * empty sheet is acceptable.
     */
    private String checkIfEmptySheetMandatory(ConfigSheet configSheet, Map<String, String> entityValues, boolean check) {
        if (configSheet.isMandatory()) {
            return "Hiba - hiányzó kötelező munkalap: " + configSheet.getName();
        } else if (check) {
            MandatoryRule rule = configSheet.sheetNeeded(entityValues);
            if (rule != null) {
                return "Üzleti hiba - hiányzó kötelező munkalap: " + configSheet.getName() + " kötelezőségi szabály: " + rule.toString();
            }
        }
        return null;
    }

    /**
     * Writes list elements as rows of the valid or the invalid sheet, chosen by the file's invalid
     * flag. Each outer iteration writes the key cell, then either a whole type group, whose
     * columns are placed through indexOf, or a single column value; cells failing their check are
     * styled invalid and, unless bigtask, given a comment.
     */
    private void transformListSheetColumns(
            Document documentXML, String listXpath, String sheetListXpath, String sheetListTypeElement, UploadedFileWrapper xml,
            SXSSFSheet ish, SXSSFSheet sh, XLSXFileEntry xfileEntry, XLSXFileEntry xInvalidFileEntry,
            List<Column> columnValues, int keyColumn,
            List<String> msgs, ConfigSheet configSheet, boolean bigtask,
            XLSUtil xlsUtil, SXLSUtil ixlsUtil, List<Column> numberColumns, Map<String, String> entityValues) throws TransformerException {
        NodeList elements = xmlUtil.getNodesByXPath(documentXML, listXpath);
        Map<String, Set<Column>> types = new HashMap<>();
        Map<String, Set<Column>> mandatoryTypes = new HashMap<>(); // mandatory columns
        Set<String> validTypes = new HashSet<>();
        // first, get valid type keys from columns
        for (Column col : columnValues) {
            if (col.getTypeMap() != null) {
                validTypes.addAll(col.getTypeMap().keySet());
                validTypes.addAll(col.getTypeMap().values());
            }
        }
        Cell cell;
        int ii = 0; // start scanning from the first row
        // iterate through each list element
        while (ii < elements.getLength()) {
            String cvalue = xmlUtil.getStringByXPath(elements.item(ii), sheetListTypeElement, 0);
            if (cvalue == null || cvalue.isEmpty()) {
                Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Type not found for list element - SKIPPING in: " + xml.getFileName());
                ii++;
                continue;
            }
            if (!validTypes.contains(cvalue)) {
                Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Type is not valid in list " + cvalue + "  - SKIPPING in: " + xml.getFileName());
                ii++;
                continue;
            }
            LOGGER.log(Level.INFO, "Processign element: " + ii + " invalid: " + xml.isInvalid());
            // The simulation has already settled the file's invalid flag and this pass never
            // changes it, so all rows of one file go to the same workbook; the matching counter is
            // post-incremented.
            Row rowv = xml.isInvalid() ? ish.createRow(irowOnSheet++) : sh.createRow(rowOnSheet++);
            if (xml.isInvalid()) {
                // Marks the entry as having at least one data row.
                xInvalidFileEntry.setEmpty(false);
            } else {
                xfileEntry.setEmpty(false);
            }
            types.clear();
            mandatoryTypes.clear();
            // for each list element, iterate through columns
            int ci = 0;
            while (ci < columnValues.size()) {
                // The cell is created before the bounds check, so a row can end with an empty
                // cell.
                cell = rowv.createCell(ci);
                Column col = columnValues.get(ci);
                if (ii >= elements.getLength()) {
                    break;
                }
                String value = "";
                if (keyColumn == ci) {
                    value = xmlUtil.getStringByXPath(XMLUtil.getNthParent(elements.item(ii), sheetListXpath.split("/").length), col.getXpath(), 0);
                    if (value != null) {
                        value = value.trim();
                    }
                    LOGGER.log(Level.INFO, "Setting referencing column: " + col.getName() + " value: " + value);
                    cell.setCellValue(value);
                    if (col.getId() != null) {
                        entityValues.put(col.getId(), value);
                    }
                    ci++;
                } else {
                    value = xmlUtil.getStringByXPath(elements.item(ii), col.getXpath(), 0);
                    if (value == null || value.isEmpty()) {
                        Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Type not found for list element: " + xml.getFileName());
                        break;
                    }
                    value = value.trim();
                    // found type element. we must iterate through all possible columns and iterate parallel through listed elements to check columns
                    if (col.isType()) {
                        for (Column c : columnValues) {
                            if (c.getTypeMap() == null) {
                                continue;
                            }
                            if (c.getTypeMap().get(value) == null) {
                                msgs.add("Nem várt érték - listás érték konvertálása sikertelen: " + value + " -> " + col.getName() + " @ " + col.getXpath());
                                break;
                            }
                            Set<Column> cols = types.get(c.getTypeMap().get(value));
                            if (cols == null) {
                                cols = new HashSet<>();
                                types.put(c.getTypeMap().get(value), cols);
                            }
                            cols.add(c);
                            if (c.isMandatory()) {
                                Set<Column> mcols = mandatoryTypes.get(c.getTypeMap().get(value));
                                if (mcols == null) {
                                    mcols = new HashSet<>();
                                    mandatoryTypes.put(c.getTypeMap().get(value), mcols);
                                }
                                mcols.add(c);
                            }
                        }
                        if (types.isEmpty()) {
                            ii++;
                            continue;
                        }
                        // now iterate through all columns, and check values from types in list
                        while (ii < elements.getLength() && types.size() > 0) {
                            String type = xmlUtil.getStringByXPath(elements.item(ii), sheetListTypeElement, 0);
                            if (type != null && validTypes.contains(cvalue)) {
                                type = type.trim();
                                Set<Column> cols = types.get(type);
                                if (cols == null) {
                                    break;
                                }
                                for (Column c : cols) {
                                    // Group columns are written at their own column index, not at
                                    // the current ci.
                                    Cell lcell = rowv.createCell(columnValues.indexOf(c));
                                    String val = xmlUtil.getStringByXPath(elements.item(ii), c.getXpath(), 0);
                                    val = val.trim();
                                    LOGGER.log(Level.INFO, "Setting column: " + c.getName() + " value: " + val);
                                    lcell.setCellValue(val);
                                    if (!c.checkValue(val, configSheet.getName(), irowOnSheet, true, c.getName(), msgs, false)) {
                                        LOGGER.log(Level.INFO, "Setting invalid stlye for row: " + rowOnSheet + " column: " + col.getName() + "(" + ci + ")");
                                        lcell.setCellStyle(ixlsUtil.getInvalidStyle());
                                        if (!bigtask) {
                                            ixlsUtil.setComment(ish, rowv, lcell, c.getConstraints());
                                        }
                                    }
                                }
                                types.remove(type);
                            }
                            ii++;
                        }
                    }
                    LOGGER.log(Level.INFO, "Setting column: " + col.getName() + " value: " + value);
                    cell.setCellValue(value);
                    if (!col.checkValue(value, configSheet.getName(), irowOnSheet, true, XLSUtil.getColumnName4Index(ci), msgs, false)) {
                        LOGGER.log(Level.INFO, "Setting invalid stlye for row: " + irowOnSheet + " column: " + col.getName() + "(" + ci + ")");
                        cell.setCellStyle(ixlsUtil.getInvalidStyle());
                        if (!bigtask) {
                            ixlsUtil.setComment(ish, rowv, cell, col.getConstraints());
                        }
                    }
                    // Only one data column is handled per outer iteration, mirroring
                    // simulateListSheetColumns.
                    break;
                }
            }
            // Formula cells for number columns are appended after the config columns, with a
            // 1-based source column number: five columns with the number column at index 2 give a
            // cell at index 5 with createNumberFormula(3).
            for (int column = 0; column < numberColumns.size(); column++) {
                int columnNumber = columnValues.indexOf(numberColumns.get(column)) + 1;
                String formula = xlsUtil.createNumberFormula(columnNumber);
                Cell additonalCell = rowv.createCell(columnValues.size() + column);
                additonalCell.setCellFormula(formula);
                additonalCell.setCellStyle(ixlsUtil.getReferenceStyle());
            }
        }
    }

    private void transformNormalSheetColumns(
            Document documentXML, String pivotXpath, UploadedFileWrapper xml,
            SXSSFSheet ish, SXSSFSheet sh, XLSXFileEntry xfileEntry, XLSXFileEntry xInvalidFileEntry,
            List<Column> columnValues, SXLSUtil sxlsUtil, int keyColumn, int senderColumn, int receiverColumn, String sheetPivotXpath,
            Map<String, String> pivotMap, List<String> msgs, Queue<String> missingQueue,
            ConfigSheet configSheet, boolean bigtask, XLSUtil xlsUtil, SXLSUtil ixlsUtil, Set<String> attachedFilenames,
            ZipOutputStream invalidzipout, ZipOutputStream zipout,
            List<Column> numberColumns, Map<String, String> entityValues) throws TransformerException {
        Cell cell;
        int rowI;
        int columnI;
        Base64.Decoder decoder = Base64.getDecoder();
        NodeList rows = xmlUtil.getNodesByXPath(documentXML, pivotXpath);
        LOGGER.log(Level.INFO, MessageFormat.format("Insert values {0}", rows.getLength()));
        int pivot_index = 0;
        Node previousParent = null;
        for (rowI = 0; rowI < rows.getLength(); rowI++) {
            if (rows.item(rowI).getParentNode() == previousParent) {
                pivot_index++;
            } else {
                previousParent = rows.item(rowI).getParentNode();
                pivot_index = 1;
            }
            LOGGER.log(Level.INFO, "Processign row: " + rowI + " invalid: " + xml.isInvalid());
            Row rowv = xml.isInvalid() ? ish.createRow(irowOnSheet++) : sh.createRow(rowOnSheet++);
            if (xml.isInvalid()) {
                xInvalidFileEntry.setEmpty(false);
            } else {
                xfileEntry.setEmpty(false);
            }
            for (columnI = 0; columnI < columnValues.size(); columnI++) {
                cell = rowv.createCell(columnI);
                Column col = columnValues.get(columnI);
                // the original column, kept for the lookups below
                Column finalCol = col;
                // The next column supplies the value, while this cell keeps its position; a valid
                // value is then converted through getValueForKey.
                boolean needsBaseColumn = col.getBaseColumn() != null && !col.getBaseColumn().isEmpty();
                // Generated style first; a reference or invalid style set later replaces it.
                if (col.isGenerated()) {
                    cell.setCellStyle(sxlsUtil.getGeneratedStyle());
                }
                if (col.isReferenceColumn()) {
                    cell.setCellFormula(xlsUtil.createReferenceFormula(col));
                    cell.setCellStyle(sxlsUtil.getReferenceStyle());
                } else if (col.isFilename()) {
                    String formula = xlsUtil.createFilenameFormula(columnValues, col);
                    cell.setCellFormula(formula);
                    cell.setCellStyle(sxlsUtil.getReferenceStyle());
                } else {
                    if (needsBaseColumn) {
                        col = columnValues.get(columnI + 1);
                    }
                    String value = "";
                    if (keyColumn == columnI) {
                        // The key is read from the ancestor that is as many levels up as the
                        // sheet's own pivot XPath has segments: "A/B" means two levels up.
                        value = xmlUtil.getStringByXPath(XMLUtil.getNthParent(rows.item(rowI), sheetPivotXpath.split("/").length), col.getXpath(), 0);
                        if (value != null) {
                            value = value.trim();
                        }
                        LOGGER.log(Level.INFO, "Setting referencing column: " + col.getName() + " value: " + value);
                        cell.setCellValue(value);
                    } else {
                        value = "";
                        if (col.getDelete() != null && col.getSelector() != null) {
                            Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Delete row: " + col.getName());
                            try {
                                Node node = xmlUtil.getNodeByXPath(rows.item(rowI), col.getXpath() + "[" + col.getDelete() + "='#" + col.getSelector() + "']/" + col.getDelete(), pivot_index);
                                if (node != null) {
                                    // A found marker is written as "#" in the cell and the node
                                    // text is restored to the selector; a lookup error skips the
                                    // rest of this column, leaving its cell empty.
                                    value = "#";
                                    Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Patching: #" + col.getSelector() + " to " + col.getSelector() + " at " + rows.item(rowI).getNodeName() + col.getXpath() + "[" + col.getDelete() + "='#" + col.getSelector() + "']/" + col.getDelete());
                                    node.setTextContent(col.getSelector());
                                    xmlUtil.initCachedXPathAPI();
                                }
                            } catch (TransformerException ex) {
                                LOGGER.log(Level.SEVERE, null, ex);
                                continue;
                            }
                        } else if (!col.isMultiline()) {
                            value = xmlUtil.getStringByXPath(rows.item(rowI), col.getXpath(), pivot_index);
                        } else {
                            // multiline
                            NodeList nodes = xmlUtil.getNodesByXPath(rows.item(rowI), col.getXpath());
                            // Line nodes are joined with newlines: "a" and "b" give "a\nb".
                            for (int ni = 0; ni < nodes.getLength(); ni++) {
                                Node node = nodes.item(ni);
                                value += node.getTextContent();
                                if (ni + 1 < nodes.getLength()) {
                                    value += "\n";
                                }
                            }
                        }
                        if (value != null) {
                            value = value.trim();
                            if (value.isEmpty()) {
                                // generated filename can be built from the type and filename columns
                                if (col.isFile() && col.isGenerated()) {
                                    try {
                                        Column typeColumn = columnValues.stream().filter(c
                                                -> finalCol.getFilenameKeyColumn().equals(c.getId())).findFirst().get();
                                        String typeString = xmlUtil.getStringByXPath(rows.item(rowI), typeColumn.getXpath(), rowI + 1);
                                        Column fileNameColumn = columnValues.stream().filter(c
                                                -> finalCol.getFilenameValueColumn().equals(c.getId())).findFirst().get();
                                        String filenameString = xmlUtil.getStringByXPath(rows.item(rowI), fileNameColumn.getXpath(), rowI + 1);
                                        value = typeColumn.getFilenameWithoutDelimiter(filenameString, typeString);
                                    } catch (NoSuchElementException e) {
                                        LOGGER.log(Level.INFO, "Incorrect config : " + xml.getFileName() + " at column: " + col.getName());
                                    }
                                } else {
                                    value = col.getDefaultValue();
                                }
                            }
                        }
                        if (columnI == senderColumn) {
                            sender = value;
                        }
                        if (columnI == receiverColumn) {
                            receiver = value;
                        }
                        LOGGER.log(Level.INFO, "Setting column: " + col.getName() + " value: " + value);
                        cell.setCellValue(value);
                        if (col.isAttachmentCounter()) {
                            String attachmentSheetXPath = pivotMap.get("ALAP") + "/" + col.getAttachmentSheetXpath();
                            NodeList attachmentRows = xmlUtil.getNodesByXPath(documentXML, attachmentSheetXPath);
                            if (!value.isEmpty() && !isAttachmentCount(value, attachmentRows.getLength())) {
                                msgs.add("Csatolmányok száma helytelen: " + value + " Lap: " + configSheet.getName() + " Sor: " + (rowI + 2) + " Oszlop: " + XLSUtil.getColumnName4Index(columnI));
                                cell.setCellStyle(ixlsUtil.getInvalidStyle());
                            }
                        } else if (!col.checkValue(value, configSheet.getName(), irowOnSheet, true, XLSUtil.getColumnName4Index(columnI), msgs, false)) {
                            LOGGER.log(Level.INFO, "Setting invalid stlye for row: " + rowOnSheet + " column: " + col.getName() + "(" + columnI + ")");
                            cell.setCellStyle(ixlsUtil.getInvalidStyle());
                            // Simulation asks no answer for a multiline value, so none is taken here.
                            if (missingValueHandler && !col.isMultiline()) {
                                // Ha puffereltünk adatot, akkor felhasználhatjuk most. És ez a cella is csak így kezelhető tovább
                                String ans = missingQueue.remove();
                                // The queued answer is the one the simulation asked for at this
                                // same cell. A skip leaves the cell invalid; otherwise the check's
                                // message is withdrawn and the answer is written as a string,
                                // converted through getValueForKey for a base column.
                                if (!ans.endsWith("#SKIPPEDVALUE")) {
                                    msgs.remove(msgs.size() - 1);
                                    cell.setCellType(CellType.STRING);
                                    if (!needsBaseColumn) {
                                        cell.setCellValue(ans);
                                    } else {
                                        cell.setCellValue(col.getValueForKey(ans));
                                    }
                                    cell.setCellStyle(ixlsUtil.getSolvedStyle());
                                }
                            }
                            if (!bigtask) {
                                ixlsUtil.setComment(ish, rowv, cell, col.getConstraints());
                            }
                        } else if (needsBaseColumn) {
                            // A valid base-column cell has its value converted through
                            // getValueForKey.
                            cell.setCellValue(col.getValueForKey(xlsUtil.getDirectStringCellValue(cell)));
                        }
                        if (col.isFile()) {
                            String typeString = "";
                            try {
                                Column typeColumn = columnValues.stream().filter(c
                                        -> finalCol.getFilenameKeyColumn().equals(c.getId())).findFirst().get();
                                typeString = xmlUtil.getStringByXPath(rows.item(rowI), typeColumn.getXpath(), rowI + 1);
                            } catch (NoSuchElementException e) {
                                LOGGER.log(Level.INFO, "Incorrect config : " + xml.getFileName() + " at column: " + col.getName());
                            }

                            // Content is embedded only when the type needs it and the encoding is
                            // base64 or empty.
                            if (col.needsFileContent(typeString) && (col.getFileEncodingValue().toLowerCase().equals("base64") || col.getFileEncodingValue().isEmpty())) {
                                if (value == null || value.isEmpty()) {
                                    cell.setCellStyle(ixlsUtil.getInvalidStyle());
                                    // An empty name is replaced with "__" plus the epoch
                                    // milliseconds, and a repeated name such as "a.pdf" with
                                    // "__<millis>_a.pdf". Each replacement is flagged on the cell
                                    // and in the messages.
                                    String generated = "__" + System.currentTimeMillis();
                                    if (!bigtask) {
                                        ixlsUtil.setComment(ish, rowv, cell, "Szabálytalan csatolmány fájlnév: " + value + "] -> " + generated);
                                    }
                                    msgs.add("Szabálytalan fájlnév: [" + value + "] -> " + generated);
                                    value = generated;
                                }
                                if (attachedFilenames.contains(value)) {
                                    cell.setCellStyle(ixlsUtil.getInvalidStyle());
                                    String generated = "__" + System.currentTimeMillis() + "_" + value;
                                    if (!bigtask) {
                                        ixlsUtil.setComment(ish, rowv, cell, "Duplikált csatolmány fájlnév: " + value + "] -> " + generated);
                                    }
                                    msgs.add("Duplikált fájlnév: " + value + "] -> " + generated);
                                    value = generated;
                                }
                                attachedFilenames.add(value);
                                ZipOutputStream zos = xml.isInvalid() ? invalidzipout : zipout;
                                // The entry lives in a folder named after the key cell, so this
                                // path needs a key column on the sheet and a string value in its
                                // cell.
                                ZipEntry ze = new ZipEntry(rowv.getCell(keyColumn).getStringCellValue() + "/" + value);
                                try {
                                    zos.putNextEntry(ze);
                                } catch (IOException ex) {
                                    LOGGER.log(Level.SEVERE, null, ex);
                                }
                                try {
                                    // Content that fails to decode as base64
                                    // (IllegalArgumentException) or fails to write leaves the
                                    // entry without its data and marks the cell invalid.
                                    zos.write(decoder.decode(xmlUtil.getSingleLineStringByXPath(rows.item(rowI), col.getFileContentXpath(), pivot_index)));
                                    zos.flush();
                                } catch (IOException | IllegalArgumentException ex) {
                                    cell.setCellStyle(ixlsUtil.getInvalidStyle());
                                    if (!bigtask) {
                                        ixlsUtil.setComment(ish, rowv, cell, ex.getLocalizedMessage());
                                    }
                                    LOGGER.log(Level.SEVERE, null, ex);
                                    msgs.add("Csatolmány hiba " + rowv.getCell(keyColumn).getStringCellValue() + "/" + value + ": " + xml.getFileName() + " - " + ex.getLocalizedMessage());
                                }
                            }
                        }
                    }
                    if (col.getId() != null) {
                        entityValues.put(col.getId(), value);
                    }
                }
                for (int column = 0; column < numberColumns.size(); column++) {
                    int columnNumber = columnValues.indexOf(numberColumns.get(column)) + 1;
                    String formula = xlsUtil.createNumberFormula(columnNumber);
                    Cell additonalCell = rowv.createCell(columnValues.size() + column);
                    additonalCell.setCellFormula(formula);
                    additonalCell.setCellStyle(ixlsUtil.getReferenceStyle());
                }
            }
        }
        String msg;
        // With no rows, only the sheet's own mandatory flag produces a message.
        if (rows.getLength() == 0 && (msg = checkIfEmptySheetMandatory(configSheet, entityValues, false)) != null) {
            msgs.add(msg);
        }
    }

    /* XML -> XLSX konverzió */
    // Több XLSX fájl generálása érkező  XML fájlokból. A konfigurációban
    // leírtaknak megfelelő struktúrában.
    public Collection<XLSXFileEntry> convertXMLsToXLSXs(List<UploadedFileWrapper> xmls, String filename, boolean validate, ConverterMessages converterMessages, String messageType, String converterVersion) {
        // Converts XMLs into two workbooks, valid and invalid, and returns both entries. Steps:
        // build the templates, open temp files for workbooks and attachment zips, validate,
        // simulate every sheet over every file to fill the answer queue, transform every sheet,
        // embed the zips, write the workbooks and post statistics. An unknown type or a setup
        // failure returns null.
        XLSUtil xlsUtil = new XLSUtil();
        UtilType ut = listOfUtils.GetUtilByType(messageType);
        if (ut != null) {
            String configFile = ut.getConfigName();
            String schemaFileStr = ut.getXSDFileName();
            long start = System.currentTimeMillis();
            converterMessages.clear();
            // More than LARGE_TASK_LIMIT files switches off cell comments, which are the costly
            // part for large outputs.
            boolean bigtask = LARGE_TASK_LIMIT < xmls.size();
            LOGGER.log(Level.INFO, MessageFormat.format("Config dir: {0}", configdirpar));
            //
            // read config (XSLX generators)
            //
            Document documentConverterXML = parseXMLIntoDOMTree(configFile, converterMessages);
            // Alias rules are loaded before any column rule is evaluated in either pass.
            createAliasRules(documentConverterXML);

            // generate documents
            SXSSFWorkbook wb = null;
            // Both workbooks are built from the same template. columnValues starts empty and is
            // read afterwards, so it is filled by these calls; SXSSFWorkbook streams rows to disk
            // as they are created.
            SXSSFWorkbook invalidwb = null;
            List<Column> columnValues = new ArrayList<>();
            try {
                if (EMBEDDED_CONFIG.equals(configdirpar)) {
                    wb = new SXSSFWorkbook(xlsUtil.generateWorkbookTemplate(Engine.class.getClassLoader().getResourceAsStream(CONFIG_DIR + "/" + configFile), xmlUtil, false, usingCTTable, columnValues));
                    invalidwb = new SXSSFWorkbook(xlsUtil.generateWorkbookTemplate(Engine.class.getClassLoader().getResourceAsStream(CONFIG_DIR + "/" + configFile), xmlUtil, false, usingCTTable, columnValues));
                } else {
                    wb = new SXSSFWorkbook(xlsUtil.generateWorkbookTemplate(new File(configdirpar, CONFIG_DIR + File.separator + configFile), xmlUtil, false, usingCTTable, columnValues));
                    invalidwb = new SXSSFWorkbook(xlsUtil.generateWorkbookTemplate(new File(configdirpar, CONFIG_DIR + File.separator + configFile), xmlUtil, false, usingCTTable, columnValues));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, null, e);
                converterMessages.add(new ConverterMessage("Végzetes hiba: Konfigurációs fájl hiba: " + configFile, ConverterMessageType.ERROR));
                return null;
            }

            File wbdatafile;
            OutputStream wbdata;
            File invwbdatafile;
            OutputStream invalidwbdata;
            try {
                // Workbook output goes to temp files deleted at JVM exit; the returned entries
                // point to them.
                wbdatafile = File.createTempFile("VAL", "WB");
                wbdatafile.deleteOnExit();
                wbdata = new BufferedOutputStream(new FileOutputStream(wbdatafile));
                invwbdatafile = File.createTempFile("INV", "WB");
                invwbdatafile.deleteOnExit();
                invalidwbdata = new BufferedOutputStream(new FileOutputStream(invwbdatafile));
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                converterMessages.add(new ConverterMessage("Végzetes hiba: nem lehet létrehozni a munkafüzeteknek átmeneti fájlt", ConverterMessageType.ERROR));
                return null;
            }

            Collection<XLSXFileEntry> ret = new ArrayList<>(2);
            // The invalid entry carries the same file name with an INVALID_ prefix.
            XLSXFileEntry xfileEntry = new XLSXFileEntry(wbdatafile, filename);
            ret.add(xfileEntry);
            XLSXFileEntry xInvalidFileEntry = new XLSXFileEntry(invwbdatafile, "INVALID_" + filename);
            ret.add(xInvalidFileEntry);

            File zipdatafile;
            OutputStream zipdata;
            File invzipdatafile;
            OutputStream invalidzipdata;
            try {
                // Attachments are written into separate valid and invalid temp zips, which are
                // embedded later when the config has file columns.
                zipdatafile = File.createTempFile("ATC", "ZIP");
                zipdatafile.deleteOnExit();
                zipdata = new BufferedOutputStream(new FileOutputStream(zipdatafile));
                invzipdatafile = File.createTempFile("INVATC", "ZIP");
                invzipdatafile.deleteOnExit();
                invalidzipdata = new BufferedOutputStream(new FileOutputStream(invzipdatafile));
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                converterMessages.add(new ConverterMessage("Végzetes hiba: nem lehet létrehozni a csatolmányoknak átmeneti fájlt", ConverterMessageType.ERROR));
                return null;
            }

            ZipOutputStream zipout = new ZipOutputStream(zipdata);
            ZipOutputStream invalidzipout = new ZipOutputStream(invalidzipdata);

            // check file validity
            validateXmls(xmls, validate, converterMessages, schemaFileStr);

            // continue with conversion
            try {
                // validateXmls has already parsed every file; the passes below parse each file
                // again for every sheet.
                LOGGER.log(Level.INFO, "config: ", documentConverterXML.toString());
                NodeList sheetList = xmlUtil.getNodesByXPath(documentConverterXML, "/cnv:mapping/cnv:sheet");
                LOGGER.log(Level.INFO, "Iterating sheets:{0}", sheetList.getLength());
                // Maps each sheet name to its full pivot or list XPath. A sheet with a pivot sheet
                // is prefixed by that parent's path when the parent has already been seen, so
                // parents must come first in the config: "/X/IDOC" and "ITEM" give "/X/IDOC/ITEM".
                Map<String, String> pivotMap = new HashMap<>();
                Map<String, String> listPivotMap = new HashMap<>();

                //
                // simulate conversion
                //
                LOGGER.log(Level.INFO, "Simulating conversion...");
                // Filled in the order sheet, file, row, column during simulation and emptied in
                // the same order during transformation; the two passes therefore iterate sheets
                // and files identically.
                Queue<String> missingQueue = new LinkedList<>();
                // Progress counts one step per file and sheet.
                progressTarget = xmls.size() * sheetList.getLength();
                progressStep = "Szimuláció";
                progressActual = 0;
                setStatusForDesktop(getStatus());

                // Built once and used by both passes, so both see the same sheet order.
                List<ConfigSheet> configSheets = new ArrayList<>();
                // first iterate through sheets, and organize them to a tree-like structure
                LOGGER.log(Level.INFO, "Organizing sheets");
                for (int i = 0; i < sheetList.getLength(); i++) {
                    Node sheet = sheetList.item(i);
                    ConfigSheet csheet = ConfigSheet.constructSheet(sheet, xmlUtil);
                    LOGGER.log(Level.INFO, "Created sheet: " + csheet.getName());
                    configSheets.add(csheet);
                }

                // Iterate through separated sheets
                for (ConfigSheet configSheet : configSheets) {
                    LOGGER.log(Level.INFO, "Sheet: {0}", configSheet.toString());

                    // get pivot xpath
                    String pivotXpath = configSheet.getPivotXpath();

                    // Has pivot Xpath 
                    if (configSheet.getPivotXpath() != null && !configSheet.getPivotXpath().isEmpty()) {

                        // Pivot sheet 
                        if (configSheet.getPivotSheet() != null && pivotMap.get(configSheet.getPivotSheet()) != null) {
                            // Paths in pivotMap are already absolute, so chaining works across
                            // several levels.
                            pivotXpath = pivotMap.get(configSheet.getPivotSheet()) + "/" + pivotXpath;
                        }
                        pivotMap.put(configSheet.getName(), pivotXpath);
                    }

                    // is list?
                    boolean listSheet = false;
                    String listXpath = configSheet.getListxpath();

                    // Has list Xpath 
                    if (configSheet.getListxpath() != null && !configSheet.getListxpath().isEmpty()) {
                        // A sheet with a list XPath is handled by the list methods, with the list
                        // path extended by the parent's pivot path.
                        listSheet = true;
                        // Pivot sheet 
                        if (configSheet.getPivotSheet() != null && pivotMap.get(configSheet.getPivotSheet()) != null) {
                            listXpath = pivotMap.get(configSheet.getPivotSheet()) + "/" + listXpath;
                        }
                        listPivotMap.put(configSheet.getName(), listXpath);
                    }

                    LOGGER.log(Level.INFO, "Sheet name: [{0}] pivot: {1} list: {2}", new Object[]{configSheet.getName(), pivotXpath, listXpath});

                    // obtain columns belonging to this sheet
                    List<Column> sheetColumnValues = columnValues.stream().filter((c) -> c.getSheetName().equals(configSheet.getName())).collect(Collectors.toList());

                    // The first isKey column on the sheet is the key; -1 means none, which no
                    // column index equals.
                    int keyColumn = -1;
                    // determine referencing key column
                    Column keyColumnEntity = sheetColumnValues.stream().filter((c) -> c.isKey()).findFirst().orElse(null);
                    if (keyColumnEntity != null) {
                        keyColumn = sheetColumnValues.indexOf(keyColumnEntity);
                    }

                    // Starts at 2 so the row numbers passed to checks and the dialog are
                    // spreadsheet row numbers of the first data row onwards.
                    rowOnSheet = 2;

                    Set<String> attachedFilenames = new HashSet<>();
                    generatedIdNumber = 0;

                    // Simulate files
                    for (UploadedFileWrapper xml : xmls) {
                        // Attachment names are unique per file only, and entityValues is new for
                        // every file and sheet.
                        xmlUtil.initCachedXPathAPI();
                        progressActual++;
                        setStatusForDesktop(getStatus());
                        attachedFilenames.clear();
                        Map<String, String> entityValues = new HashMap<>();
                        Document documentXML;
                        try {
                            documentXML = getDocumentFromXML(xml);
                        } catch (SAXException | IOException | XPathExpressionException ex) {
                            LOGGER.log(Level.SEVERE, "Error parsing " + xml.getFileName(), ex);
                            converterMessages.add(new ConverterMessage("Belső hiba, file nem feldolgozható(kihagyás): " + xml.getFileName(), ConverterMessageType.ERROR));
                            continue;
                        }

                        if (!listSheet) {
                            simulateNormalSheetColumns(documentXML, pivotXpath, sheetColumnValues, keyColumn, xml, pivotMap, configSheet, xlsUtil, attachedFilenames, missingQueue, entityValues);
                        } else {
                            simulateListSheetColumns(documentXML, listXpath, configSheet.getListxpath(), sheetColumnValues, keyColumn, xml, configSheet.getListTypeElement(), configSheet, entityValues);
                        }
                        LOGGER.log(Level.INFO, "Values set");
                    }
                }
                // Closes the dialog once every question has been asked; the transform pass only
                // takes answers from the queue.
                if (missingValueHandler) {
                    missingValueData.setVisibleDialogToAddMissingData(false);
                }

                // Main iteration
                progressTarget = xmls.size() * sheetList.getLength();
                // The transformation pass repeats the sheet walk with the same path building, so
                // pivotMap ends with the same values.
                progressStep = "Transzformáció";
                progressActual = 0;
                setStatusForDesktop(getStatus());
                // Messages are kept per file name across all sheets; a file with no message on any
                // sheet is reported as a success.
                Map<String, List<String>> messages = new HashMap<>(xmls.size());

                List<CreateStatItem> statisticsBuffer = null;
                UUID uuid = null;
                if (target != null) {
                    statisticsBuffer = new ArrayList<>(STAT_BUFFER_SIZE);
                    uuid = UUID.randomUUID();
                }
                for (ConfigSheet configSheet : configSheets) {
                    LOGGER.log(Level.INFO, "Sheet: {0}", configSheet.toString());

                    // get pivot xpath
                    String pivotXpath = configSheet.getPivotXpath();

                    // Has pivot Xpath 
                    if (configSheet.getPivotXpath() != null && !configSheet.getPivotXpath().isEmpty()) {

                        // Pivot sheet 
                        if (configSheet.getPivotSheet() != null && pivotMap.get(configSheet.getPivotSheet()) != null) {
                            pivotXpath = pivotMap.get(configSheet.getPivotSheet()) + "/" + pivotXpath;
                        }
                        pivotMap.put(configSheet.getName(), pivotXpath);
                    }

                    // is list?
                    boolean listSheet = false;
                    String listXpath = configSheet.getListxpath();

                    // Has list Xpath 
                    if (configSheet.getListxpath() != null && !configSheet.getListxpath().isEmpty()) {
                        listSheet = true;
                        // Pivot sheet 
                        if (configSheet.getPivotSheet() != null && pivotMap.get(configSheet.getPivotSheet()) != null) {
                            listXpath = pivotMap.get(configSheet.getPivotSheet()) + "/" + listXpath;
                        }
                        listPivotMap.put(configSheet.getName(), listXpath);
                    }

                    LOGGER.log(Level.INFO, "Sheet name: [{0}] pivot: {1}", new Object[]{configSheet.getName(), pivotXpath});
                    // Both workbooks come from one template, so each config sheet exists under the
                    // same name in both.
                    SXSSFSheet sh = wb.getSheet(configSheet.getName());
                    SXSSFSheet ish = invalidwb.getSheet(configSheet.getName());
                    SXLSUtil sxlsUtil = new SXLSUtil(wb);
                    SXLSUtil ixlsUtil = new SXLSUtil(invalidwb);

                    // obtain columns belonging to this sheet
                    List<Column> sheetColumnValues = columnValues.stream().filter((c) -> c.getSheetName().equals(configSheet.getName())).collect(Collectors.toList());

                    int keyColumn = -1;
                    int senderColumn = -1;
                    int receiverColumn = -1;

                    // determine referencing key column
                    Column keyColumnEntity = sheetColumnValues.stream().filter((c) -> c.isKey()).findFirst().orElse(null);
                    // Sender and receiver columns are optional; -1 means the column is absent.
                    Column senderColumnEntity = sheetColumnValues.stream().filter((c) -> c.isSender()).findFirst().orElse(null);
                    Column receiverColumnEntity = sheetColumnValues.stream().filter((c) -> c.isReceiver()).findFirst().orElse(null);

                    if (keyColumnEntity != null) {
                        keyColumn = sheetColumnValues.indexOf(keyColumnEntity);
                    }
                    if (senderColumnEntity != null) {
                        senderColumn = sheetColumnValues.indexOf(senderColumnEntity);
                    }
                    if (receiverColumnEntity != null) {
                        receiverColumn = sheetColumnValues.indexOf(receiverColumnEntity);
                    }

                    // Number columns get extra formula cells after the last config column on every
                    // row.
                    List<Column> numberColumns = sheetColumnValues.stream().filter((c) -> c.isNumber()).collect(Collectors.toList());

                    // Row 0 holds the header in both sheets, so data starts at index 1.
                    rowOnSheet = 1;
                    irowOnSheet = 1;
                    Set<String> attachedFilenames = new HashSet<>();
                    generatedIdNumber = 0;

                    for (UploadedFileWrapper xml : xmls) {
                        xmlUtil.initCachedXPathAPI();
                        progressActual++;
                        setStatusForDesktop(getStatus());
                        attachedFilenames.clear();
                        Map<String, String> entityValues = new HashMap<>();
                        List<String> msgs = messages.get(xml.getFileName());
                        if (msgs == null) {
                            msgs = new ArrayList<>();
                            messages.put(xml.getFileName(), msgs);
                        }
                        LOGGER.log(Level.INFO, "Processing xml" + xml.getFileName());
                        Document documentXML;
                        try {
                            documentXML = getDocumentFromXML(xml);
                        } catch (SAXException | IOException | XPathExpressionException ex) {
                            LOGGER.log(Level.SEVERE, null, ex);
                            converterMessages.add(new ConverterMessage("Belső hiba, file nem feldolgozható(kihagyás): " + xml.getFileName() + " - " + ex.getLocalizedMessage(), ConverterMessageType.ERROR));
                            continue;
                        }

                        if (!listSheet) {
                            transformNormalSheetColumns(documentXML, pivotXpath, xml, ish, sh, xfileEntry, xInvalidFileEntry
                                    , sheetColumnValues, sxlsUtil, keyColumn, senderColumn, receiverColumn, configSheet.getPivotXpath()
                                    , pivotMap, msgs, missingQueue, configSheet, bigtask, xlsUtil, ixlsUtil, attachedFilenames, invalidzipout, zipout, numberColumns, entityValues);
                        } else {
                            transformListSheetColumns(documentXML, listXpath, configSheet.getListxpath(), configSheet.getListTypeElement(), xml, ish, sh, xfileEntry, xInvalidFileEntry
                                    , sheetColumnValues, keyColumn, msgs, configSheet, bigtask, xlsUtil, ixlsUtil, numberColumns, entityValues);
                        }

                        // sender and receiver keep the last values any sender or receiver column
                        // wrote, possibly on an earlier sheet or for an earlier file; whenever
                        // both are non-null, one item is added per file and sheet.
                        if (target != null && sender != null && receiver != null) {
                            CreateStatItem request = new CreateStatItem();
                            // No timing is measured in this direction, so -1 is sent as the
                            // duration.
                            request.setDuration((long) -1);
                            request.setFrom(sender);
                            request.setRows(1);
                            request.setSize(xml.getSize());
                            request.setTo(receiver);
                            statisticsBuffer.add(request);
                            if (statisticsBuffer.size() == STAT_BUFFER_SIZE) {
                                sendStat(statisticsBuffer, false, uuid.toString(), messageType, ActionType.XML2XLSX, contextname);
                            }
                        }
                    }
                    
                    // If we have no row, create at least one
                    if (irowOnSheet == 1) {
                        // A sheet that got no data row still gets one row with the reference and
                        // number formulas.
                        Row rowv = ish.createRow(1);
                        irowOnSheet++;
                        insertFormulasToEmptySheet(xlsUtil, sheetColumnValues, rowv, numberColumns);
                    }

                    // If we have no row, create at least one
                    if (rowOnSheet == 1) {
                        Row rowv = sh.createRow(1);
                        rowOnSheet++;
                        insertFormulasToEmptySheet(xlsUtil, sheetColumnValues, rowv, numberColumns);
                    }

                    // Sheet position is taken from the config order, which must match the
                    // workbook's sheet order.
                    if (usingCTTable) {
                        insertCTTable(xlsUtil, wb, invalidwb, configSheets.indexOf(configSheet), sheetColumnValues, numberColumns);
                    }
                }
                // Adds the converter version rows to the VERSION sheet of both workbooks.
                xlsUtil.addRowsToVersionSheet(converterVersion,wb.getSheet("VERSION"));
                xlsUtil.addRowsToVersionSheet(converterVersion,invalidwb.getSheet("VERSION"));
                messages.keySet().stream().forEach((key) -> {
                    List<String> msgs1 = messages.get(key);
                    if (msgs1.isEmpty()) {
                        converterMessages.add(new ConverterMessage("Sikeres konverzió: " + key, ConverterMessageType.INFO));
                    } else {
                        converterMessages.add(new ConverterMessage("Sikertelen konverzió: " + key, ConverterMessageType.ERROR, msgs1, key));
                    }
                });
                // endof wb creation
                //
                // write the output to a file
                //
                NodeList cnl;
                // Attachment zips are embedded only when some config column has cnv:file='true'.
                try {
                    // Attachment zips are embedded only when the config has file columns; otherwise
                    // they are only closed.
                    cnl = xmlUtil.getNodesByXPath(documentConverterXML, "/cnv:mapping/cnv:sheet/cnv:column[@cnv:file='true']");
                } catch (TransformerException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    converterMessages.add(new ConverterMessage("Végzetes hiba: hibás konfiguráció [file column] " + configFile, ConverterMessageType.ERROR));
                    return null;
                }
                boolean attachments = false;
                if (cnl != null && cnl.getLength() > 0) {
                    LOGGER.log(Level.INFO, "Having attachments: " + cnl.getLength() + " columns");
                    attachments = true;
                } else {
                    LOGGER.log(Level.INFO, "No attachments.");
                }
                if (attachments) {
                    try {
                        zipout.flush();
                    } catch (IOException ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                    }
                    try {
                        zipout.close();
                    } catch (IOException ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                    }
                    try {
                        invalidzipout.flush();
                    } catch (IOException ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                    }
                    try {
                        invalidzipout.close();
                    } catch (IOException ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                    }
                    try {
                        // A CSATOLT sheet placed after the config sheets holds the valid zip as an
                        // OLE package shown with the ATTACH.PNG icon; the temp zip is deleted once
                        // embedded.
                        Sheet sh = wb.createSheet("CSATOLT");
                        wb.setSheetOrder("CSATOLT", sheetList.getLength());
                        int picIdx = wb.addPicture(IOUtils.toByteArray(Engine.class.getClassLoader().getResourceAsStream("internal/ATTACH.PNG")), Workbook.PICTURE_TYPE_PNG);

                        byte[] attachData = Files.readAllBytes(zipdatafile.toPath());
                        int oleIdx = wb.addOlePackage(attachData, "csatolmanyok.zip", "csatolmanyok.zip", "csatolmanyok.zip");

                        Drawing<?> pat = sh.createDrawingPatriarch();
                        // The anchor spans columns 1 to 3 and rows 1 to 8 of the new sheet.
                        ClientAnchor anchor = pat.createAnchor(0, 0, 0, 0, 1, 1, 3, 8);
                        pat.createObjectData(anchor, oleIdx, picIdx);

                        zipdatafile.delete();

                    } catch (IOException ex) {
                        Logger.getLogger(Engine.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    try {
                        // Same embedding for the invalid workbook and its own zip.
                        Sheet sh = invalidwb.createSheet("CSATOLT");
                        invalidwb.setSheetOrder("CSATOLT", sheetList.getLength());
                        int picIdx = invalidwb.addPicture(IOUtils.toByteArray(Engine.class.getClassLoader().getResourceAsStream("internal/ATTACH.PNG")), Workbook.PICTURE_TYPE_PNG);

                        byte[] attachData = Files.readAllBytes(invzipdatafile.toPath());
                        int oleIdx = invalidwb.addOlePackage(attachData, "csatolmanyok.zip", "csatolmanyok.zip", "csatolmanyok.zip");

                        Drawing<?> pat = sh.createDrawingPatriarch();
                        ClientAnchor anchor = pat.createAnchor(0, 0, 0, 0, 1, 1, 3, 8);
                        pat.createObjectData(anchor, oleIdx, picIdx);
                        invzipdatafile.delete();

                    } catch (IOException ex) {
                        Logger.getLogger(Engine.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    // Without file columns the zips are closed without being embedded; their temp
                    // files stay until JVM exit.
                    IOUtils.closeQuietly(zipout);
                    IOUtils.closeQuietly(invalidzipout);
                }

                try {
                    // The workbook is written into its temp file, which the valid entry points to.
                    wb.write(wbdata);
                    wbdata.close();
                    wb.close();

                } catch (IOException ex) {
                    // A failure whose message starts with this text names a leftover streaming
                    // temp file; that file is deleted and no error is logged. Any other failure is
                    // logged.
                    if (ex.getMessage().startsWith("Could not delete temporary file after processing: ")) {
                        File fileToDelete = new File(ex.getMessage().replace("Could not delete temporary file after processing: ", ""));
                        fileToDelete.delete();
                    } else {
                        Logger.getLogger(Engine.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                try {
                    invalidwb.write(invalidwbdata);
                    invalidwbdata.close();
                    invalidwb.close();
                } catch (IOException ex) {
                    if (ex.getMessage().startsWith("Could not delete temporary file after processing: ")) {
                        File fileToDelete = new File(ex.getMessage().replace("Could not delete temporary file after processing: ", ""));
                        fileToDelete.delete();
                    } else {
                        Logger.getLogger(Engine.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // Final statistics batch with commit=true.
                if (target != null) {
                    sendStat(statisticsBuffer, true, uuid.toString(), messageType, ActionType.XML2XLSX, contextname);
                }
            } catch (TransformerException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            // Each source file is listed under the valid or the invalid entry by its final invalid
            // flag, which the simulation settled.
            xmls.stream().forEach(xml1
                    -> {
                if (xml1.isInvalid()) {
                    xInvalidFileEntry.addSource(xml1.getFileName());
                } else {
                    xfileEntry.addSource(xml1.getFileName());
                }
            }
            );
            converterMessages.add(new ConverterMessage("Konverzió vége [" + (System.currentTimeMillis() - start) + "ms]", ConverterMessageType.INFO), true);
            return ret;
        } else {
            LOGGER.log(Level.SEVERE, "Fatal error: unknown message type: " + messageType);
            return null;
        }

    }

    /**
     * Fits the table of sheet index i in both workbooks to the rows written and adds
     * calculated-column formulas for reference, filename and number columns. Each sheet must
     * already hold a table at index 0 from the template.
     */
    private void insertCTTable(XLSUtil xlsUtil, SXSSFWorkbook wb, SXSSFWorkbook invalidwb, int i, List<Column> columnValues, List<Column> numberColumns) {
        LOGGER.log(Level.INFO, "Inserting table");
        // Index of the last written row, at least 1: rowOnSheet 5 gives 4.
        int rowReference = (rowOnSheet > 1) ? rowOnSheet - 1 : 1;
        int irowReference = (irowOnSheet > 1) ? irowOnSheet - 1 : 1;
        // Spans columns and number columns from A1: four columns, one number column and last row
        // index 4 give "A1:E5".
        String dataRange = new AreaReference(new CellReference(0, 0), new CellReference(rowReference, (columnValues.size() + numberColumns.size()) - 1), SpreadsheetVersion.EXCEL97).formatAsString();
        String idataRange = new AreaReference(new CellReference(0, 0), new CellReference(irowReference, (columnValues.size() + numberColumns.size()) - 1), SpreadsheetVersion.EXCEL97).formatAsString();
        CTTable cttable = wb.getXSSFWorkbook().getSheetAt(i).getTables().get(0).getCTTable();
        CTTable icttable = invalidwb.getXSSFWorkbook().getSheetAt(i).getTables().get(0).getCTTable();
        cttable.setRef(dataRange);
        icttable.setRef(idataRange);
        // Only reference and filename columns get a calculated formula; other columns keep what
        // the template defined.
        for (int c = 0; c < columnValues.size(); c++) {
            if (columnValues.get(c).isReferenceColumn()) {
                CTTableColumn column = cttable.getTableColumns().getTableColumnList().get(c);
                CTTableColumn icolumn = icttable.getTableColumns().getTableColumnList().get(c);
                CTTableFormula ctTableFormula = CTTableFormula.Factory.newInstance();
                ctTableFormula.setStringValue(xlsUtil.createReferenceFormula(columnValues.get(c)));
                column.setCalculatedColumnFormula(ctTableFormula);
                icolumn.setCalculatedColumnFormula(ctTableFormula);
            } else if (columnValues.get(c).isFilename()) {
                CTTableColumn column = cttable.getTableColumns().getTableColumnList().get(c);
                CTTableColumn icolumn = icttable.getTableColumns().getTableColumnList().get(c);
                String formula = xlsUtil.createFilenameFormula(columnValues, columnValues.get(c));
                CTTableFormula ctTableFormula = CTTableFormula.Factory.newInstance();
                ctTableFormula.setStringValue(formula);
                column.setCalculatedColumnFormula(ctTableFormula);
                icolumn.setCalculatedColumnFormula(ctTableFormula);
            }
        }
        // Number-column formulas sit after the config columns, at the same offsets used when the
        // rows were written.
        for (int c = 0; c < numberColumns.size(); c++) {
            CTTableColumn column = cttable.getTableColumns().getTableColumnList().get(columnValues.size() + c);
            CTTableColumn icolumn = icttable.getTableColumns().getTableColumnList().get(columnValues.size() + c);
            int columnNumber = columnValues.indexOf(numberColumns.get(c)) + 1;
            String formula = xlsUtil.createNumberFormula(columnNumber);
            CTTableFormula ctTableFormula = CTTableFormula.Factory.newInstance();
            ctTableFormula.setStringValue(formula);
            column.setCalculatedColumnFormula(ctTableFormula);
            icolumn.setCalculatedColumnFormula(ctTableFormula);
        }
    }

    /**
     * Fills a placeholder row: generated style, reference and filename formulas, plus the
     * number-column formulas after the last column. The number cells are recreated on each column
     * iteration and end up with the same formulas.
     */
    private void insertFormulasToEmptySheet(XLSUtil xlsUtil, List<Column> columnValues, Row rowv, List<Column> numberColumns) {
        for (int ci = 0; ci < columnValues.size(); ci++) {
            Cell cell = rowv.createCell(ci);
            Column col = columnValues.get(ci);
            if (col.isGenerated()) {
                cell.setCellStyle(xlsUtil.generatedStyle);
            }
            if (col.isReferenceColumn()) {
                cell.setCellFormula(xlsUtil.createReferenceFormula(col));
                cell.setCellStyle(xlsUtil.referenceStyle);
            } else if (col.isFilename()) {
                String formula = xlsUtil.createFilenameFormula(columnValues, col);
                cell.setCellFormula(formula);
                cell.setCellStyle(xlsUtil.referenceStyle);
            }
            for (int column = 0; column < numberColumns.size(); column++) {
                int columnNumber = columnValues.indexOf(numberColumns.get(column)) + 1;
                String formula = xlsUtil.createNumberFormula(columnNumber);
                Cell additonalCell = rowv.createCell(columnValues.size() + column);
                additonalCell.setCellFormula(formula);
                additonalCell.setCellStyle(xlsUtil.referenceStyle);
            }
        }
    }

    /**
     * Checks XML files against the config's rules without converting. The config is parsed, alias
     * rules loaded, sheets linked into a tree, and each file checked from every root sheet
     * downwards; one success or failure message is added per file.
     */
    public void checkXMLs(List<UploadedFileWrapper> xmls, String configFile, ConverterMessages converterMessages) {
        long start = System.currentTimeMillis();
        converterMessages.clear();

        LOGGER.log(Level.INFO, MessageFormat.format("Config dir: {0}", configdirpar));

        progressTarget = xmls.size();
        progressStep = "Ellenőrzés";
        progressActual = 0;
        setStatusForDesktop(getStatus());

        Document documentConverterXML;
        try {
            InputStream is;
            if (EMBEDDED_CONFIG.equals(configdirpar)) {
                is = Engine.class.getClassLoader().getResourceAsStream(CONFIG_DIR + "/" + configFile);
                documentConverterXML = xmlUtil.parse(is, CONFIG_DIR + "/" + configFile);
            } else {
                File file = new File(configdirpar, CONFIG_DIR + File.separator + configFile);
                is = new FileInputStream(file);
                documentConverterXML = xmlUtil.parse(is, file.getAbsolutePath() + File.separator + file.getName());
            }
        } catch (FileNotFoundException e) {
            // A missing config file gets its own message, which names the path tried.
            converterMessages.add(new ConverterMessage("Végzetes hiba: konfigurációs fájl nem található: " + configdirpar + CONFIG_DIR + File.separator + configFile, ConverterMessageType.ERROR));
            return;
        } catch (SAXException | IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            converterMessages.add(new ConverterMessage("Végzetes hiba: hibás konfigurációs fájl: " + configFile, ConverterMessageType.ERROR));
            return;
        }
        createAliasRules(documentConverterXML);
        NodeList sheets;
        try {
            sheets = xmlUtil.getNodesByXPath(documentConverterXML, "/cnv:mapping/cnv:sheet");
        } catch (TransformerException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            converterMessages.add(new ConverterMessage("Belső hiba, a feldolgozás nem folytatható. [getSheets XPATH] ", ConverterMessageType.ERROR));
            return;
        }

        LOGGER.log(Level.INFO, "Organizing sheets");
        Map<String, ConfigSheet> sheetmap = new HashMap<>(sheets.getLength());
        List<ConfigSheet> rootSheets = new ArrayList<>();
        for (int i = 0; i < sheets.getLength(); i++) {
            // The sheet node is cloned deeply before constructSheet reads it.
            Node sheet = sheets.item(i).cloneNode(true);
            ConfigSheet csheet = ConfigSheet.constructSheet(sheet, xmlUtil, sheetmap);
            LOGGER.log(Level.INFO, "Created sheet: " + csheet.getName());
            if (csheet.getPivot() == null) {
                rootSheets.add(csheet);
            }
        }

        LOGGER.log(Level.INFO, "Processing files...");
        // entities is shared across all sheets of one file, so rules on a child sheet can read
        // values set by its parent; it is cleared per file.
        Map<String, String> entities = new HashMap<>();
        for (UploadedFileWrapper xml : xmls) {
            xmlUtil.initCachedXPathAPI();
            progressActual++;
            setStatusForDesktop(getStatus());
            List<String> msgs = new ArrayList<>(); // message saver object
            boolean valid = true;
            Node documentXML;
            try {
                // The parsed document is cloned deeply, so the delete/selector patching in
                // checkSheet changes only this copy.
                documentXML = xmlUtil.parse(xml.getInputStream(), xml.getFileName()).cloneNode(true);
            } catch (SAXException | IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                converterMessages.add(new ConverterMessage("Hibás XML: " + xml.getFileName() + " :" + ex.getLocalizedMessage(), ConverterMessageType.ERROR));
                valid = false;
                continue;
            }
            // Per-file row counters by sheet, used to build positions in messages.
            Map<ConfigSheet, Integer> sheetRows = new HashMap<>(rootSheets.size());
            entities.clear();
            for (ConfigSheet csheet : rootSheets) {
                // valid goes last so every root sheet is checked even after a failure.
                valid = checkSheet(csheet, documentXML, converterMessages, sheetRows, entities, msgs) && valid;
            }
            if (valid) {
                converterMessages.add(new ConverterMessage("Sikeres ellenőrzés: " + xml.getFileName(), ConverterMessageType.SUCCESS));
            } else {
                converterMessages.add(new ConverterMessage("Sikertelen ellenőrzés:" + xml.getFileName(), ConverterMessageType.ERROR, msgs, xml.getFileName()));
            }
        }
        converterMessages.add(new ConverterMessage("Ellenőrzés vége [" + (System.currentTimeMillis() - start) + "ms]", ConverterMessageType.INFO));
        progressTarget = 0;
        progressStep = "";
        progressActual = 0;
    }

    /**
     * Reads every cnv:alias element, with its name from the converter-namespace alias_name
     * attribute, or null when that attribute is absent. An XPath failure is logged as "no alias"
     * and ends the loading at that point.
     */
    private void createAliasRules(Document documentConverterXML) {
        try {
            NodeList aliasNodes = xmlUtil.getNodesByXPath(documentConverterXML, "/cnv:mapping/cnv:alias");
            // Reset before loading, so rules from a previously used config do not remain.
            Condition.initAliasRules();
            for (int i = 0; i < aliasNodes.getLength(); i++) {
                Node aliasNode = aliasNodes.item(i);
                String aliasName = aliasNode.getAttributes().getNamedItemNS("http://www.ralsaria.hu/datexconverter", "alias_name") != null ? aliasNode.getAttributes().getNamedItemNS("http://www.ralsaria.hu/datexconverter", "alias_name").getNodeValue() : null;
                NodeList aliasRules = xmlUtil.getNodesByXPath(aliasNode, "cnv:alias_rule");
                Condition.addAliasRules(aliasName, aliasRules);
            }
        } catch (TransformerException ex) {
            LOGGER.log(Level.INFO, "There is no alias defined", ex);
        }
    }

    /**
     * Checks one config sheet and its referencing sheets in a parsed XML. Pivot sheets are checked
     * per pivot node: patch, collect entities, check each column, then recurse. List sheets are
     * checked per type group, and their type counts are tested against the sheet's count rule.
     * Returns false on any rule failure or XPath error.
     */
    private boolean checkSheet(ConfigSheet csheet, Node documentXML, ConverterMessages converterMessages, Map<ConfigSheet, Integer> sheetRows, Map<String, String> entities, List<String> msgs) {
        boolean valid = true;
        String pivotXpath = csheet.getXpath();
        if (csheet.getPivotXpath() != null && !csheet.getPivotXpath().isEmpty()) {
            NodeList rows;
            try {
                rows = xmlUtil.getNodesByXPath(documentXML, pivotXpath);
            } catch (TransformerException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                converterMessages.add(new ConverterMessage("Belső hiba, a feldolgozás nem folytatható. [getRows XPATH] " + pivotXpath, ConverterMessageType.ERROR));
                return false;
            }
            // pivot_index counts rows under the same parent, as in simulateNormalSheetColumns.
            int pivot_index = 0;
            Node previousParent = null;
            for (int i = 0; i < rows.getLength(); i++) {
                Node rowpivot = rows.item(i);
                // A running row number per sheet that keeps counting across parent rows; messages
                // use it through getFullXpathWithPosition.
                Integer rownum = sheetRows.get(csheet);
                if (rownum == null) {
                    sheetRows.put(csheet, 1);
                } else {
                    rownum++;
                    sheetRows.put(csheet, rownum);
                }
                if (rowpivot.getParentNode() == previousParent) {
                    pivot_index++;
                } else {
                    previousParent = rowpivot.getParentNode();
                    pivot_index = 1;
                }
                // First pass: restore "#" markers and collect all entity values of the row, so the
                // checks in the second pass can refer to any column.
                for (Column col : csheet.getColumns()) {
                    if (col.getDelete() != null && col.getSelector() != null) {
                        Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Delete row: " + col.getName());
                        try {
                            Node node = xmlUtil.getNodeByXPath(rowpivot, col.getXpath() + "[" + col.getDelete() + "='#" + col.getSelector() + "']/" + col.getDelete(), pivot_index);
                            if (node != null) {
                                Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Patching: #" + col.getSelector() + " to " + col.getSelector() + " at " + rowpivot.getNodeName() + col.getXpath() + "[" + col.getDelete() + "='#" + col.getSelector() + "']/" + col.getDelete());
                                node.setTextContent(col.getSelector());
                                xmlUtil.initCachedXPathAPI();
                            }
                        } catch (TransformerException ex) {
                            LOGGER.log(Level.SEVERE, null, ex);
                            continue;
                        }
                    }
                    if (col.getId() != null) {
                        try {
                            entities.put(col.getId(), xmlUtil.getStringByXPath(rowpivot, col.getXpath(), pivot_index));
                        } catch (TransformerException ex) {
                            LOGGER.log(Level.SEVERE, null, ex);
                        }
                    }
                }
                for (Column col : csheet.getColumns()) {
                    String value;
                    try {
                        value = xmlUtil.getStringByXPath(rowpivot, col.getXpath(), pivot_index);
                    } catch (TransformerException ex) {
                        LOGGER.log(Level.SEVERE, null, ex);
                        continue;
                    }
                    // Row numbers in check messages are 1-based per call: i = 0 is reported as 1.
                    valid = (col.isGenerated() || !col.getDefaultValue().isEmpty() || col.checkValue(value, csheet.getName(), i + 1, true, col.getName(), msgs, false)) && valid;

                    if (col.isAttachmentCounter()) {
                        String attachmentSheetXPath = pivotXpath + "/" + col.getAttachmentSheetXpath();
                        try {
                            NodeList attachmentRows = xmlUtil.getNodesByXPath(documentXML, attachmentSheetXPath);
                            // Unlike isAttachmentCount, this uses parseInt directly, so a
                            // non-number gets its own message; the value is trimmed first, so " 3"
                            // counts as 3.
                            if (!value.isEmpty() && attachmentRows.getLength() != Integer.parseInt(value.trim())) {
                                msgs.add("Üzleti hiba - helytelen érték: " + value + " - " + col.getName() + " @ " + csheet.getFullXpathWithPosition(sheetRows) + col.getXpath());
                                valid = false;
                            }
                        } catch (NumberFormatException e) {
                            msgs.add("Üzleti hiba - helytelen érték (nem szám): " + value + " - " + col.getName() + " @ " + csheet.getFullXpathWithPosition(sheetRows) + col.getXpath());
                            valid = false;
                        } catch (TransformerException ex) {
                            LOGGER.log(Level.SEVERE, null, ex);
                        }
                    } else {
                        MandatoryRule rule;
                        if (null != (rule = col.okMandatory(entities, value))) {
                            msgs.add("Üzleti hiba - hiányzó kötelező érték: " + col.getName() + " @ " + csheet.getFullXpathWithPosition(sheetRows) + col.getXpath() + " rule: " + rule.toString());
                            valid = false;
                        }
                        ValueRule vrule;
                        if (null != (vrule = col.okValue(entities, value))) {
                            msgs.add("Üzleti hiba - az oszlop előfeltétele hiányzik vagy helytelen: " + value + " -> " + col.getName() + " @ " + csheet.getFullXpathWithPosition(sheetRows) + col.getXpath() + " rule: " + vrule.toString());
                            valid = false;
                        }
                    }
                }
                // Child sheets are checked for every parent row with the shared entities.
                for (ConfigSheet refSheet : csheet.getReferencingSheets()) {
                    boolean res = checkSheet(refSheet, documentXML, converterMessages, sheetRows, entities, msgs);
                    valid = res && valid;
                }
            }
            // Here check=true, so conditional sheet rules also make an empty sheet an error.
            if (rows.getLength() == 0) {
                String msg = checkIfEmptySheetMandatory(csheet, entities, true);
                if (msg != null) {
                    msgs.add(msg);
                    valid = false;
                }
            }
        } else {
            // List sheet: elements are grouped by type, as in the simulation and transform
            // methods.
            try {
                NodeList elements = xmlUtil.getNodesByXPath(documentXML, pivotXpath);
                Map<String, Set<Column>> types = new HashMap<>();
                Map<String, Set<Column>> mandatoryTypes = new HashMap<>(); // mandatory columns
                // Counts how many groups start with each type value: types A, A, B give {A: 2, B:
                // 1}, which okCounts checks at the end.
                Map<String, Integer> typeCounts = new HashMap<>();
                Set<String> validTypes = new HashSet<>();
                // first, get valid type keys from columns
                for (Column col : csheet.getColumns()) {
                    if (col.getTypeMap() != null) {
                        validTypes.addAll(col.getTypeMap().keySet());
                        validTypes.addAll(col.getTypeMap().values());
                    }
                }
                int pivot_index = 0;
                Node previousParent = null;
                int ii = 0; // start scanning from the first row
                // iterate through each list element
                while (ii < elements.getLength()) {
                    Node start = elements.item(ii);
                    if (start.getParentNode() == previousParent) {
                        pivot_index++;
                    } else {
                        previousParent = start.getParentNode();
                        pivot_index = 1;
                    }
                    String cvalue = xmlUtil.getStringByXPath(start, csheet.getListTypeElement(), pivot_index);
                    if (cvalue == null || cvalue.isEmpty()) {
                        Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Type not found for list element - SKIPPING index: " + ii);
                        ii++;
                        continue;
                    }
                    if (!validTypes.contains(cvalue)) {
                        Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Type is not valid in list " + cvalue + "  - SKIPPING index: " + ii);
                        ii++;
                        continue;
                    }
                    types.clear();
                    mandatoryTypes.clear();
                    // for each list element, iterate through columns
                    int ci = 0;
                    while (ci < csheet.getColumns().size()) {
                        Column col = csheet.getColumns().get(ci);
                        if (ii >= elements.getLength()) {
                            if (mandatoryTypes.size() > 0) {
                                Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Mandatory column " + mandatoryTypes.keySet().toArray()[0] + " not found");
                            }
                            break;
                        }
                        // found type element. we must iterate through all possible columns and iterate parallel through listed elements to check columns
                        if (col.isType()) {
                            String value = xmlUtil.getStringByXPath(start, col.getXpath(), pivot_index);
                            if (value == null || value.isEmpty()) {
                                Logger.getLogger(Engine.class.getName()).log(Level.INFO, "Type not found for list element at index: " + ii);
                                break;
                            }
                            value = value.trim();
                            if (col.getId() != null) {
                                entities.put(col.getId(), value);
                            }
                            Integer cnt = typeCounts.get(value);
                            typeCounts.put(value, cnt == null ? 1 : cnt + 1);
                            // The element index becomes the sheet position quoted in messages.
                            sheetRows.put(csheet, ii);

                            if (col.isAttachmentCounter()) {
                                String attachmentSheetXPath = pivotXpath + "/" + col.getAttachmentSheetXpath();
                                NodeList attachmentRows = xmlUtil.getNodesByXPath(documentXML, attachmentSheetXPath);
                                if (!value.isEmpty() && !isAttachmentCount(value, attachmentRows.getLength())) {
                                    msgs.add("Üzleti hiba - helytelen érték: " + value + " - " + col.getName() + " @ " + csheet.getFullXpathWithPosition(sheetRows) + col.getXpath());
                                    valid = false;
                                }
                            } else {
                                MandatoryRule rule;
                                if (null != (rule = col.okMandatory(entities, value))) {
                                    msgs.add("Üzleti hiba - hiányzó kötelező érték: " + col.getName() + " @ " + csheet.getFullXpathWithPosition(sheetRows) + col.getXpath() + " rule: " + rule.toString());
                                    valid = false;
                                }
                                ValueRule vrule;
                                if (null != (vrule = col.okValue(entities, value))) {
                                    msgs.add("Üzleti hiba - helytelen érték: " + value + " -> " + col.getName() + " @ " + csheet.getFullXpathWithPosition(sheetRows) + col.getXpath() + " rule: " + vrule.toString());
                                    valid = false;
                                }
                            }

                            for (Column c : csheet.getColumns()) {
                                if (c.getTypeMap() == null) {
                                    continue;
                                }
                                if (c.getTypeMap().get(value) == null) {
                                    break;
                                }
                                Set<Column> cols = types.get(c.getTypeMap().get(value));
                                if (cols == null) {
                                    cols = new HashSet<>();
                                    types.put(c.getTypeMap().get(value), cols);
                                }
                                cols.add(c);
                                if (c.isMandatory()) {
                                    Set<Column> mcols = mandatoryTypes.get(c.getTypeMap().get(value));
                                    if (mcols == null) {
                                        mcols = new HashSet<>();
                                        mandatoryTypes.put(c.getTypeMap().get(value), mcols);
                                    }
                                    mcols.add(c);
                                }
                            }

                            if (types.isEmpty()) {
                                ii++;
                                continue;
                            }
                            // now iterate through all columns, and check values from types in list
                            while (ii < elements.getLength() && types.size() > 0) {
                                String type = xmlUtil.getStringByXPath(start, csheet.getListTypeElement(), pivot_index);
                                if (type == null || !validTypes.contains(cvalue)) {
                                    ii++;
                                    continue;
                                }
                                type = type.trim();
                                Set<Column> cols = types.get(type);
                                if (cols == null) {
                                    break;
                                }
                                for (Column c : cols) {
                                    String val = xmlUtil.getStringByXPath(start, c.getXpath(), pivot_index);
                                    val = val.trim();
                                    if (c.getId() != null) {
                                        entities.put(c.getId(), val);
                                    }
                                    sheetRows.put(csheet, ii);
                                    MandatoryRule rule;
                                    if (null != (rule = c.okMandatory(entities, val))) {
                                        msgs.add("Üzleti hiba - hiányzó kötelező érték: " + c.getName() + " @ " + csheet.getFullXpathWithPosition(sheetRows) + c.getXpath() + " rule: " + rule.toString());
                                        valid = false;
                                    }
                                    ValueRule vrule;
                                    if (null != (vrule = c.okValue(entities, val))) {
                                        msgs.add("Üzleti hiba - helytelen érték: " + val + " -> " + c.getName() + " @ " + csheet.getFullXpathWithPosition(sheetRows) + c.getXpath() + " rule: " + vrule.toString());
                                        valid = false;
                                    }
                                }
                                types.remove(type);
                                mandatoryTypes.remove(type);
                                ii++;
                            }
                            // After a type column the group is complete, so the column loop stops
                            // and the outer loop continues from the element where the group ended.
                            break;
                        }
                        ci++;
                    }
                }
                SheetCountRule rule;
                // The count rule is only checked when the sheet defines one.
                if (csheet.hasRule() && null != (rule = csheet.okCounts(entities, typeCounts))) {
                    msgs.add("Üzleti hiba - helytelen érték: lap: " + csheet.getName() + " rule: " + rule.toString());
                    valid = false;
                }
            } catch (TransformerException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                converterMessages.add(new ConverterMessage("Belső hiba, a feldolgozás nem folytatható. [validation XPATH] ", ConverterMessageType.ERROR));
                return false;
            }
        }
        return valid;
    }

    /**
     *
     * @param config XML-C document
     * @param sample mintafájl
     * @param keycolumns referencia oszlop oszlopindexe
     */
    List<XMLValue> getOrderedValues(Document config, Document sample, Map<String, Integer> keycolumns, Map<String, Column> entitycolumns) throws XPathExpressionException, TransformerException {
        // Builds one XMLValue per non-generated column (or file column) of every sheet, with its
        // column index, its element position in the sample, the flags read from its attributes and
        // the sheet's full pivot path. Key columns are only recorded in keycolumns.
        List<XMLValue> ret = new ArrayList<>();
        NodeList sheets = xmlUtil.getNodesByXPath(config, "/cnv:mapping/cnv:sheet");

        Map<String, String> pivotMap = new HashMap<>();
        for (int i = 0; i < sheets.getLength(); i++) {
            Node sheet = sheets.item(i);
            String sheetName = xmlUtil.getStringByXPath(sheet, "cnv:sheet_name/text()", 0);
            String sheetPivotXpath = xmlUtil.getStringByXPath(sheet, "cnv:sheet_pivot_xpath/text()", 0);
            String sheetListXpath = xmlUtil.getStringByXPath(sheet, "cnv:sheet_list_xpath/text()", 0);
            String sheetPivotSheet = xmlUtil.getStringByXPath(sheet, "cnv:sheet_pivot_sheet/text()", 0);
            String typeElement = xmlUtil.getStringByXPath(sheet, "cnv:type_element/text()", 0);
            // A list sheet without its own pivot uses the list XPath as pivot.
            if ((sheetPivotXpath == null || sheetPivotXpath.isEmpty()) && (sheetListXpath != null && !sheetListXpath.isEmpty())) {
                sheetPivotXpath = sheetListXpath;
            }
            if (sheetPivotSheet != null && !"".equals(sheetPivotSheet)) {
                // The parent sheet must come earlier in the config; otherwise its lookup is null
                // and the path starts with "null/".
                pivotMap.put(sheetName, pivotMap.get(sheetPivotSheet) + "/" + sheetPivotXpath);
            } else {
                pivotMap.put(sheetName, sheetPivotXpath);
            }
            NodeList columns = xmlUtil.getNodesByXPath(sheet, "cnv:constant | cnv:column ");
            // Only cnv:column elements advance the index, so a constant shares the index of the
            // column before it: constant, column, constant, column give -1, 0, 0, 1.
            int cols = -1;
            for (int ii = 0; ii < columns.getLength(); ii++) {
                Node node = columns.item(ii);
                // Flags read from the node's boolean attributes; pod, sender, receiver and mgysz
                // later set the naming fields in processXVal.
                boolean key = xmlUtil.getBooleanAttributeFromNode(node, "pivot");
                boolean pod = xmlUtil.getBooleanAttributeFromNode(node, "pod");
                boolean sender = xmlUtil.getBooleanAttributeFromNode(node, "sender");
                boolean receiver = xmlUtil.getBooleanAttributeFromNode(node, "receiver");
                boolean mgysz = xmlUtil.getBooleanAttributeFromNode(node, "mgysz");

                if ("column".equals(node.getLocalName()) && CONVERTER_NAMESPACE.equals(node.getNamespaceURI())) {
                    cols++;
                }
                Column col = new Column(node, xmlUtil);
                if (!col.isGenerated() || col.isFile()) {
                    if (!col.isKey()) {
                        // Conditions are removed from the full path before its position in the
                        // sample document is looked up.
                        int position = XMLUtil.getElementPositionInDocument(XMLUtil.stripConditionsFromXpath(pivotMap.get(sheetName) + "/" + col.getXpath()), sample);
                        ret.add(new XMLValue(col, sheetName, cols, position, key, pod, sender, receiver, pivotMap, sheetListXpath != null && !sheetListXpath.isEmpty(), typeElement, mgysz));
                    } else {
                        keycolumns.put(sheetName, cols);
                    }
                    // Columns with a non-blank id are indexed by that id.
                    if (col.getId() != null && !col.getId().trim().isEmpty()) {
                        entitycolumns.put(col.getId(), col);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * A text write deferred until all columns of a row are set; convertXLSXFile applies it with
     * replace semantics.
     */
    private class PatchNode {

        Node baseNode;
        String xpath;
        String value;

        PatchNode(Node baseNode, String xpath, String value) {
            this.baseNode = baseNode;
            this.xpath = xpath;
            this.value = value;
        }
    }

    /**
     * Instance-wide list, cleared before and after each row's patches are applied.
     */
    private List<PatchNode> patchNodes = new ArrayList<>();

    /**
     * Writes one cell into the XML. An empty cell takes the column default; a failing check goes
     * to the dialog or becomes an error; a non-blank cell is written by kind: date qualifier and
     * format, multiline lines, deferred delete marker, plain text, or file name when the embedded
     * file exists. Embedded content follows. Returns true when the segment is invalid.
     */
    private boolean setValueToXML(
            XMLValue xval, Sheet xlssheet, Row row, Cell cell, int rowNum,
            XLSUtil xlsutil, Document xml, int sibling, Map<String, XSSFWorkbook> wbooks, XSSFWorkbook wb, UploadedFile xlsx,
            List<String> msgs, String type, boolean needsFileContent, String typeString, XMLValue typeValue) throws XPathExpressionException, TransformerException {
        boolean ret = false;
        boolean oldCaching = caching;
        Column coldesc = xval.getColumn();
        // For reference columns the reported column letter is one to the left: position 3 is
        // reported as C instead of D.
        int position = coldesc.isReferenceColumn() ? xval.getPosition() - 1 : xval.getPosition();
        String column = XLSUtil.getColumnName4Index(position);

        // A default written into an empty cell switches caching off, so the reads that follow use
        // the new text.
        if (!coldesc.getDefaultValue().isEmpty() && xlsutil.getStringCellValue(cell, caching).isEmpty()) {
            cell.setCellType(CellType.STRING);
            cell.setCellValue(coldesc.getDefaultValue());
            caching = false;
        }

        if (!coldesc.checkCellValue(cell, xval.getSheet(), rowNum, true, column, msgs, xlsutil, caching, coldesc.isReferenceColumn() || coldesc.isFilename())) {
            // The message checkValue just added is taken back out and prefixed with the workbook
            // name; it goes to the dialog or is re-added after the segment path.
            String msg = xlsx.getFileName() + "\n" + msgs.remove(msgs.size() - 1);
            if (missingValueHandler) {
                missingValueData.setFields(msg, xval.getSheet(), rowNum, true, column, msgs, xlsutil, coldesc, true);
                // Meghívjuk a mellőzés ablakot
                handleMissingDataPopup(missingValueData, 200L);
                // handleMissingDataPopup only returns after a skip or a solution, so one of these
                // branches always applies.
                if (missingValueData.isWantToSkip()) {
                    msgs.add("Hibás szegmens: " + xval.getXpath(sibling, type) + " - " + missingValueData.getMissingDataMessage());
                    ret = true;
                } else if (missingValueData.isSolved()) {
                    // The answer is written into the cell as text, and caching is switched off so
                    // it is read back below.
                    cell.setCellType(CellType.STRING);
                    cell.setCellValue(missingValueData.getNewValueForMissingValue());
                    caching = false;
                }
            } else {
                msgs.add("Hibás szegmens: " + xval.getXpath(sibling, type) + " - " + msg);
                ret = true;
            }
        }
        // Blank cells write nothing into the XML.
        if (cell != null && xlsutil.getStringCellValue(cell, caching).trim().length() > 0) {
            try {
                // ha date típusú mező akkor itt állitjuk be a DATUMQUALIFIER adatcsoportot
                if (coldesc.isDate() && coldesc.getDateQualifier().length() > 0) {
                    // DATUMQUALIFIER and FORMAT are sibling elements of the value's own element.
                    xmlUtil.setTextToXPath(xml, xml, xval.getXpath(sibling, type) + "/../DATUMQUALIFIER", coldesc.getDateQualifier(), coldesc.getBefores());
                }

                if (coldesc.isMultiline()) {
                    // Each non-blank line becomes a numbered element under the pivot. Every "/" in
                    // the relative path gets the line index: "LINE/TEXT" gives "LINE[1]/TEXT" and
                    // "LINE[2]/TEXT". Blank lines use up no index, so "x\n\ny" gives 1 and 2.
                    Node pivot = xmlUtil.constructXPath(xml, xml, xval.getXpath(sibling, type), null);
                    String xpath = coldesc.getXpath().replace(coldesc.getMultilinePivot() + "/", "");
                    int lineno = 1;
                    for (String line : xlsutil.getStringCellValue(cell, caching).split("\\n")) {
                        if (!(line = line.trim()).isEmpty()) {
                            xmlUtil.setTextToXPath(xml, pivot, xpath.replace("/", "[" + lineno++ + "]/"), line, null);
                        }
                    }
                } else {
                    if (!coldesc.isFile()) {
                        if (coldesc.getDelete() != null && coldesc.getSelector() != null) {
                            if (!xlsutil.getStringCellValue(cell, caching).isEmpty()) {
                                // Deferred, so the "#" marker overwrites whatever else is written
                                // at this path for the row.
                                patchNodes.add(new PatchNode(xml, xval.getXpath(sibling, type), "#" + coldesc.getSelector()));
                            }
                        } else {
                            xmlUtil.setTextToXPath(xml, xml, xval.getXpath(sibling, type), xlsutil.getStringCellValue(cell, caching), coldesc.getBefores());
                        }
                    }
                    if (needsFileContent) {
                        try {
                            // Column A of the row holds the reference number used to find the
                            // embedded file; its name is written only when the file is found.
                            byte[] file = XLSUtil.getEmbeddedFile(wb, xlsutil.getStringCellValue(row.getCell(0), caching), xlsutil.getStringCellValue(cell, caching));
                            if (file != null && !xval.getColumn().getXpath().isEmpty()) {
                                xmlUtil.setTextToXPath(xml, xml, xval.getXpath(sibling, type), xlsutil.getStringCellValue(cell, caching), coldesc.getBefores());
                            }
                        } catch (OpenXML4JException | IOException | Ole10NativeException ex) {
                            Logger.getLogger(Engine.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }

                // ha date típusú mező akkor itt állitjuk be a FORMAT adatcsoportot
                if (coldesc.isDate() && coldesc.getDateFormat().length() > 0) {
                    xmlUtil.setTextToXPath(xml, xml, xval.getXpath(sibling, type) + "/../FORMAT", coldesc.getDateFormat(), coldesc.getBefores());
                }
            } catch (IllegalStateException ex) {
                // A cell that cannot be read as text is flagged and commented in the source
                // workbook, which is recorded in wbooks, and the method returns before any file
                // content is embedded.
                msgs.add("Nem text típusú mező: file: " + xlsx.getFileName() + " munkalap: " + xval.getSheet() + " sor: " + rowNum + " oszlop: " + xval.getPosition() + " [" + coldesc.getName() + "]");
                LOGGER.log(Level.INFO, "Cell is not text: file: " + xlsx.getFileName() + " sheet: " + xval.getSheet() + " row: " + rowNum + " column: " + coldesc.getName(), ex);
                ret = true;
                cell.setCellStyle(xlsutil.getInvalidStyle());
                xlsutil.setComment(xlssheet, row, cell, "Szöveg mező?");
                wbooks.put(xlsx.getFileName(), wb);
                caching = oldCaching;
                return ret;
            }
        }
        // Embedding runs even for a blank cell, so a missing file name is reported as a missing
        // attachment.
        if (needsFileContent) {
            ret = setEmbeddedFileToXML(xval, xml, sibling, type, coldesc, wb, xlsutil, row, cell, xlsx, rowNum, msgs, typeValue, typeString, ret);
        }
        caching = oldCaching;
        return ret;
    }

    /**
     * Writes the encoding value and the base64 file content next to the field. The paths go
     * through "/../" when the column has an XPath and are appended directly when it has none. A
     * file that cannot be found goes to the attachment dialog, or becomes a message and returns
     * true. Otherwise the incoming ret is returned.
     */
    private boolean setEmbeddedFileToXML(XMLValue xval, Document xml, int sibling, String type, Column coldesc, XSSFWorkbook wb, XLSUtil xlsutil, Row row, Cell cell, UploadedFile xlsx, int rowNum, List<String> msgs, XMLValue typeValue, String typeString, boolean ret) throws XPathExpressionException, TransformerException {
        if (!xval.getColumn().getXpath().isEmpty()) {
            xmlUtil.setTextToXPath(xml, xml, xval.getXpath(sibling, type) + "/../" + coldesc.getFileEncodingXpath(), coldesc.getFileEncodingValue(), null);
        }
        Base64.Encoder encoder = Base64.getEncoder();
        try {
            // The file is looked up by the row's reference number in column A and the cell's file
            // name.
            byte[] file = XLSUtil.getEmbeddedFile(wb, xlsutil.getStringCellValue(row.getCell(0), caching), xlsutil.getStringCellValue(cell, caching));
            if (file != null) {
                if (!xval.getColumn().getXpath().isEmpty()) {
                    xmlUtil.setTextToXPath(xml, xml, xval.getXpath(sibling, type) + "/../" + coldesc.getFileContentXpath(), encoder.encodeToString(file), null);
                } else {
                    xmlUtil.setTextToXPath(xml, xml, xval.getXpath(sibling, type) + coldesc.getFileContentXpath(), encoder.encodeToString(file), null);
                }
            } else {
                // Row and column are given 1-based in this message.
                String attachmentMsg = "Csatolmány nem található: [" + xlsutil.getStringCellValue(row.getCell(0), caching) + "/" + xlsutil.getStringCellValue(cell, caching) + "] " + xlsx.getFileName() + " munkalap: " + xval.getSheet() + " sor: " + (rowNum + 1) + " oszlop: " + (xval.getPosition() + 1) + " [" + coldesc.getName() + "]";
                if (missingAttachmentHandler) {
                    missingAttachmentData.setMissingAttachmentSolved(false);
                    missingAttachmentData.setMsg(attachmentMsg);
                    missingAttachmentData.setAttachmentMissing(true);
                    LOGGER.log(Level.INFO, "Missing attachment handler started");
                    // A sleep of 0 ms, so the wait polls without a pause.
                    handleMissingDataPopup(missingAttachmentData, 0L);
                    if (missingAttachmentData.isWantToSkip()) {
                        msgs.add(attachmentMsg);
                        missingAttachmentData.clear();
                        return true;
                    } else if (missingAttachmentData.isSolved()) {
                        // With a type column, the chosen file name is combined with the type
                        // through getFilenameWithDelimiter; without one it is used as given.
                        String filename = typeValue != null ? typeValue.getColumn().getFilenameWithDelimiter(missingAttachmentData.getFileName(), typeString) : missingAttachmentData.getFileName();
                        if (!xval.getColumn().getXpath().isEmpty()) {
                            xmlUtil.setOrReplaceTextToXPath(xml, xml, xval.getXpath(sibling, type) + "/../" + coldesc.getFileNameXpath(), filename, null, false);
                            xmlUtil.setTextToXPath(xml, xml, xval.getXpath(sibling, type) + "/../" + coldesc.getFileContentXpath(), encoder.encodeToString(missingAttachmentData.getFile()), null);
                        } else {
                            xmlUtil.setOrReplaceTextToXPath(xml, xml, xval.getXpath(sibling, type) + coldesc.getFileNameXpath(), filename, null, false);
                            xmlUtil.setTextToXPath(xml, xml, xval.getXpath(sibling, type) + coldesc.getFileContentXpath(), encoder.encodeToString(missingAttachmentData.getFile()), null);
                        }
                    }
                    // Cleared after each answer so the next missing attachment starts from a clean
                    // state.
                    missingAttachmentData.clear();
                } else {
                    msgs.add(attachmentMsg);
                    return true;
                }
            }
        } catch (OpenXML4JException | IOException | Ole10NativeException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            // A failure while reading embedded objects marks the segment invalid.
            return true;
        }
        return ret;
    }

    /**
     * Checks the rows of a child sheet whose key equals the parent row's key: gather entities and
     * key values, check each column, recurse into referencing sheets, then check emptiness and the
     * count rule.
     */
    private boolean checkSheet(ConfigSheet csheet, Map<String, String> entities, XSSFWorkbook wb, String key, List<String> msgs) {
        XLSUtil xlsUtil = new XLSUtil(wb);
        boolean valid = true;
        // The key is read from the column position the sheet defines, not from column A.
        int keyposition = csheet.getKeyPosition();
        Sheet sheet = wb.getSheet(csheet.getName());
        if (sheet == null) {
            msgs.add("Sablon hiba - hiányzó lap:  " + csheet.getName());
            return false;
        }
        Map<String, String> columnKeys = new HashMap<>();
        Map<String, Integer> typeCounts = new HashMap<>();
        int rowi;
        Row row;
        // The scan stops at the first row without a key value; rows with other keys are passed
        // over.
        for (rowi = 1; (row = sheet.getRow(rowi)) != null && row.getCell(keyposition) != null && !xlsUtil.getDirectStringCellValue(row.getCell(keyposition)).isEmpty(); rowi++) {
            if (key.equals(xlsUtil.getDirectStringCellValue(row.getCell(keyposition)))) {
                columnKeys.clear();
                int coli = -1;
                for (Column column : csheet.getColumns()) {
                    coli++;
                    Cell cell;
                    // A missing cell gives a null value, which is stored and checked as null.
                    String value = (cell = row.getCell(coli)) != null ? xlsUtil.getDirectStringCellValue(cell) : null;
                    if (column.getId() != null) {
                        entities.put(column.getId(), value);
                    }
                    if (csheet.getKeyColumns().contains(column)) {
                        columnKeys.put(column.getXpath(), value);
                    }
                    if (column.isType()) {
                        Integer cnt = typeCounts.get(value);
                        typeCounts.put(value, cnt == null ? 1 : cnt + 1);
                    }
                }
                coli = -1;
                for (Column column : csheet.getColumns()) {
                    coli++;
                    Cell cell;
                    String value = (cell = row.getCell(coli)) != null ? xlsUtil.getDirectStringCellValue(cell) : null;
                    // Here rowi is the 0-based row index, one less than in checkXLSX's root-sheet
                    // messages.
                    valid = (column.isGenerated() || !column.getDefaultValue().isEmpty() || column.checkValue(value, csheet.getName(), rowi, true, column.getName(), msgs, true)) && valid;
                    MandatoryRule rule;
                    if (null != (rule = column.okMandatory(entities, value))) {
                        msgs.add("Üzleti hiba - hiányzó kötelező érték: " + column.getName() + " lap: " + csheet.getName() + " sor: " + rowi + " oszlop: " + XLSUtil.getColumnName4Index(coli) + " rule: " + rule.toString());
                        valid = false;
                    }
                    ValueRule vrule;
                    if (null != (vrule = column.okValue(entities, value))) {
                        msgs.add("Üzleti hiba - helytelen érték: " + column.getName() + " lap: " + csheet.getName() + " sor: " + rowi + " oszlop: " + XLSUtil.getColumnName4Index(coli) + " rule: " + vrule.toString());
                        valid = false;
                    }
                }

                for (ConfigSheet rcsheet : csheet.getReferencingSheets()) {
                    if (!checkSheet(rcsheet, entities, wb, columnKeys.get(rcsheet.getKeyXpath()), msgs)) {
                        valid = false;
                    }
                }
            }
        }
        // rowi is still 1 only when the sheet has no data rows at all; rows that exist but carry
        // other keys do not trigger this message.
        if (rowi == 1) {
            String msg = checkIfEmptySheetMandatory(csheet, entities, true);
            if (msg != null) {
                msgs.add(msg + " referenciaszám: " + key);
                valid = false;
            }
        }
        // Type counts only apply to list sheets that define a count rule.
        SheetCountRule rule;
        if (csheet.getListxpath() != null && !csheet.getListxpath().isEmpty() && csheet.hasRule()
                && null != (rule = csheet.okCounts(entities, typeCounts))) {
            msgs.add("Üzleti hiba - helytelen érték: lap: " + csheet.getName() + " rule: " + rule.toString());
            valid = false;
        }
        return valid;
    }

    /**
     * Opens the schema from the classpath or from configdirpar/xsd and wraps it in a StreamSource;
     * a missing file gives a message and null.
     */
    private Source getSchemaStream(String configdirpar, String schemaFileStr, ConverterMessages converterMessages) {
        File sfile = null;
        InputStream iss;
        try {
            if (EMBEDDED_CONFIG.equals(configdirpar)) {
                iss = Engine.class.getClassLoader().getResourceAsStream(XSD_DIR + "/" + schemaFileStr);
            } else {
                sfile = new File(configdirpar, XSD_DIR + File.separator + schemaFileStr);
                LOGGER.log(Level.INFO, MessageFormat.format("Looking up schema: {0}", sfile.getAbsolutePath()));
                iss = new FileInputStream(sfile);
            }
        } catch (FileNotFoundException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            if (EMBEDDED_CONFIG.equals(configdirpar)) {
                converterMessages.add(new ConverterMessage("Végzetes hiba: schema fájl nem található: " + XSD_DIR + "/" + schemaFileStr + " dir: " + configdirpar, ConverterMessageType.ERROR));
            } else {
                converterMessages.add(new ConverterMessage("Végzetes hiba: schema fájl nem található: " + sfile.getName() + " dir: " + configdirpar, ConverterMessageType.ERROR));
            }
            return null;
        }
        Source schemaFile = new StreamSource(iss);
        LOGGER.log(Level.INFO, "Obtained schema source");
        return schemaFile;
    }

    public String getStatusForDesktop() {
        return StatusForDesktop;
    }

    /**
     * Fires a StatusForDesktop change; PropertyChangeSupport does not notify listeners when the
     * old and new text are equal and non-null.
     */
    public void setStatusForDesktop(String StatusForDesktop) {
        String oldValue = this.StatusForDesktop;
        this.StatusForDesktop = StatusForDesktop;
        pcs.firePropertyChange("StatusForDesktop", oldValue, StatusForDesktop);
    }

    private String StatusForDesktop;
    /**
     * Listeners are registered through addPropertyChangeListener and receive every status change
     * fired above.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        pcs.addPropertyChangeListener(propertyChangeListener);
    }

    Boolean missingValue = false;

    public Boolean getMissingValue() {
        return missingValue;
    }

    /**
     * A missing file is rethrown so the constructor fails. Any other error is logged and thrown
     * the same way, so a util config that cannot be read fails the constructor too.
     */
    private BaseUtils GetListOfUtils() throws FileNotFoundException {
        // Unmarshals the util config with JAXB from the classpath or from the config directory.
        BaseUtils bu = null;
        try {
            InputStream in = null;
            if (EMBEDDED_CONFIG.equals(configdirpar)) {
                in = Engine.class.getClassLoader().getResourceAsStream(UtilConfigName);
            } else {
                File file = new File(configdirpar, UtilConfigName);
                in = new FileInputStream(file);
            }
            JAXBContext jaxbContext = JAXBContext.newInstance(BaseUtils.class);

            //Create Unmarshaller
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            bu = (BaseUtils) jaxbUnmarshaller.unmarshal(in);

        } catch (final FileNotFoundException ex) {
            Logger.getLogger(Engine.class.getName()).log(Level.SEVERE, "Invalid configdir: " + configdirpar + UtilConfigName);
            // Thrown again so that the constructor fails on a missing util config.
            throw new FileNotFoundException(configdirpar + UtilConfigName);
        } catch (Exception ex) {
            Logger.getLogger(Engine.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            throw (FileNotFoundException) new FileNotFoundException(configdirpar + UtilConfigName).initCause(ex);
        }
        return bu;
    }

    /**
     * True when value is the number count; a value that is not a number matches no count.
     */
    private static boolean isAttachmentCount(String value, int count) {
        // parseInt accepts "03" and "+3" as 3 but rejects " 3", so an unparsable value never
        // matches.
        try {
            return Integer.parseInt(value) == count;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Parses the file and writes the next sequence number into IDOC/IDNUMBER; the document must
     * contain an IDOC element.
     */
    private Document getDocumentFromXML(UploadedFileWrapper xml) throws IOException, SAXException, XPathExpressionException, TransformerException {
        Document documentXML;
        documentXML = xmlUtil.parse(xml.getInputStream(), xml.getFileName());
        Node idoc = xmlUtil.getNodeByXPath(documentXML, "//IDOC");
        xmlUtil.setTextToXPath(documentXML, idoc, "IDNUMBER", Integer.toString(++generatedIdNumber), null);
        return documentXML;
    }

    /**
     * Waits for the user's answer by polling the handler every sleepMillis. Once more than
     * mellozesTimeoutMs has passed, or once automatikusMellozes is already set, it sends a skip
     * and sets the flag, so every later question is skipped at once until init clears it.
     */
    private void handleMissingDataPopup(MissingDataHandler missingDataHandler, long sleepMillis) {
        long startTimeMillis = System.currentTimeMillis();
        // Returns at once when the handler already holds a skip or a solution.
        while (!missingDataHandler.isWantToSkip() && !missingDataHandler.isSolved()) {
            try {
                long timeSpentMs = System.currentTimeMillis() - startTimeMillis;
                // With a 60000 ms timeout and 200 ms sleeps this makes about 300 polls before it
                // gives up.
                if (timeSpentMs > mellozesTimeoutMs || automatikusMellozes) {
                    missingDataHandler.sendWantToSkip();
                    automatikusMellozes = true;
                    break;
                }
                // An interruption is logged and the wait continues.
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                Logger.getLogger(Engine.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }
}
