package hu.ralsaria.engine.logic;

import hu.ralsaria.engine.utils.DateUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.Ole10Native;
import org.apache.poi.poifs.filesystem.Ole10NativeException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSheetConditionalFormatting;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumn;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumns;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableFormula;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableStyleInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XLSUtil {
    public final static int SAMPLE_XLSX_ROW_COUNT = SpreadsheetVersion.EXCEL97.getMaxRows();
    public final static int SAMPLE_ROW_NUM = 3;
    public final static String KEY_COLUMN_NAME = "Azonosító";
    public final static String VALUE_COLUMN_NAME = "Megnevezés";
    public final static String START_DATE_COLUMN_NAME = "Érvényesség kezdete";
    public final static String END_DATE_COLUMN_NAME = "Érvényesség vége";
    public final static String ACTUAL_DATE_COLUMN_NAME = "Konvertálás dátuma";
    public final static String EXPIRED_COLUMN_NAME = "Érvénytelen";
    public final static String FILENAME_COLUMN_NAME = "Állománynév mintája";

    private final static Logger log = Logger.getLogger(XLSUtil.class.getName());
    CellStyle headerStyle, normalStyle, referenceStyle, referenceHeaderStyle, generatedStyle, generatedHeaderStyle, invalidStyle;
    XSSFWorkbook wb;
    Map<Cell, String> cache = new HashMap<Cell, String>();
    DefaultIndexedColorMap colormap = new DefaultIndexedColorMap();
    XSSFColor sheetColor = new XSSFColor(IndexedColors.LIGHT_GREEN, colormap);
    XSSFColor referenceSheetColor = new XSSFColor(IndexedColors.LIGHT_ORANGE, colormap);
    XSSFColor versionSheetColor = new XSSFColor(IndexedColors.LIGHT_BLUE, colormap);
    XSSFColor attachmentSheetColor = new XSSFColor(IndexedColors.LIGHT_TURQUOISE, colormap);

    public XLSUtil(XSSFWorkbook wb){
        this.wb = wb;
        headerStyle = XLSUtil.generateHeaderStyle(wb);
        normalStyle = XLSUtil.generateNormalStyle(wb);
        referenceStyle = XLSUtil.generateReferenceStyle(wb, false);
        referenceHeaderStyle = XLSUtil.generateReferenceStyle(wb, true);
        generatedStyle = XLSUtil.generateGeneratedStyle(wb, false);
        generatedHeaderStyle = XLSUtil.generateGeneratedStyle(wb, true);
        invalidStyle = XLSUtil.generateInvalidStyle(wb);
    }

    public XLSUtil(){

    }

    public static CellStyle generateHeaderStyle(XSSFWorkbook wb){
        CellStyle headerStyle = wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        font.setColor(IndexedColors.BLACK.getIndex());
        headerStyle.setFont(font);
        headerStyle.setFillForegroundColor(IndexedColors.AQUA.getIndex());
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return headerStyle;
    }

    public static CellStyle generateNormalStyle(XSSFWorkbook wb){
        CellStyle normalStyle = wb.createCellStyle();
        Font fontn = wb.createFont();
        fontn.setColor(IndexedColors.BLACK.getIndex());
        normalStyle.setFont(fontn);
        normalStyle.setAlignment(HorizontalAlignment.LEFT);
        return normalStyle;
    }

    public static CellStyle generateReferenceStyle(XSSFWorkbook wb, boolean isHeader){
        CellStyle referenceStyle = wb.createCellStyle();
        Font fontn = wb.createFont();
        referenceStyle.setFillForegroundColor(IndexedColors.GREY_50_PERCENT.getIndex());
        referenceStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        if (isHeader){
            fontn.setBold(true);
            referenceStyle.setFillForegroundColor(IndexedColors.AQUA.getIndex());
            referenceStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        fontn.setColor(IndexedColors.BLACK.getIndex());
        referenceStyle.setFont(fontn);
        referenceStyle.setAlignment(HorizontalAlignment.LEFT);
        return referenceStyle;
    }

    public static CellStyle generateGeneratedStyle(XSSFWorkbook wb, boolean isHeader){
        CellStyle generatedStyle = wb.createCellStyle();
        Font fontn = wb.createFont();
        if (isHeader){
            fontn.setBold(true);
            generatedStyle.setFillForegroundColor(IndexedColors.AQUA.getIndex());
            generatedStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        fontn.setItalic(true);
        fontn.setColor(IndexedColors.BLACK.getIndex());
        generatedStyle.setFont(fontn);
        generatedStyle.setAlignment(HorizontalAlignment.LEFT);
        return generatedStyle;
    }

    public static CellStyle generateInvalidStyle(XSSFWorkbook wb){
        CellStyle invalidStyle = wb.createCellStyle();
        Font fontn = wb.createFont();
        fontn.setColor(IndexedColors.BLACK.getIndex());
        invalidStyle.setFillForegroundColor(IndexedColors.ROSE.getIndex());
        invalidStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        invalidStyle.setFont(fontn);
        invalidStyle.setAlignment(HorizontalAlignment.LEFT);
        return invalidStyle;
    }

    public static boolean isEmptyWorkbook(Workbook wb) {
        Row first = wb.getSheetAt(0).getRow(0);
        Cell origin = first == null ? null : first.getCell(0);
        return origin == null || "".equals(new DataFormatter().formatCellValue(origin));
    }

    public static byte[] getEmbeddedFile(XSSFWorkbook wb,String reference, String filename) throws OpenXML4JException, IOException, Ole10NativeException{
        Logger.getLogger(XLSUtil.class.getName()).log(Level.INFO, "Extracting filename["+filename+"] for reference["+reference+"]");
        List<PackagePart> parts = wb.getAllEmbeddedParts();
        for (PackagePart part : parts){
            Logger.getLogger(XLSUtil.class.getName()).log(Level.INFO, "Part contenttype: "+part.getContentType());
            if ("application/vnd.openxmlformats-officedocument.oleObject".equals(part.getContentType())){
                Logger.getLogger(XLSUtil.class.getName()).log(Level.INFO, "Opening POI file system");
                POIFSFileSystem fs = new POIFSFileSystem(part.getInputStream());
                Logger.getLogger(XLSUtil.class.getName()).log(Level.INFO, "File system opened");
                DirectoryEntry root = fs.getRoot();
                Logger.getLogger(XLSUtil.class.getName()).log(Level.INFO, "Obtained root");
                DocumentEntry docentry = null;
                try {
                    docentry = (DocumentEntry)root.getEntry("\u0001Ole10Native");
                } catch (FileNotFoundException e){
                    Logger.getLogger(XLSUtil.class.getName()).log(Level.INFO, "Ole10Native not found, listing entries:");
                    Iterator<Entry> iterator = root.getEntries();
                    while (iterator.hasNext()){
                        Entry entry = iterator.next();
                        Logger.getLogger(XLSUtil.class.getName()).log(Level.INFO, "\t"+entry.getName());
                    }
                    continue;
                }
                byte[] buffer = new byte[docentry.getSize()];
                DocumentInputStream stream = fs.createDocumentInputStream("\u0001Ole10Native");
                stream.readFully(buffer);
                stream.close();
                Ole10Native ole = new Ole10Native(buffer, 0);
                Logger.getLogger(XLSUtil.class.getName()).log(Level.INFO, "ole10 filename: "+ole.getFileName());
                if (ole.getFileName().endsWith(reference+"_"+filename)){
                    return ole.getDataBuffer();
                } else if (ole.getFileName().toLowerCase().endsWith(".zip")){
                    ZipInputStream zi = new ZipInputStream(new ByteArrayInputStream(ole.getDataBuffer()));
                    ZipEntry ze;
                    String fname = reference + "/" + filename;
                    while ((ze = zi.getNextEntry()) != null){
                        Logger.getLogger(XLSUtil.class.getName()).log(Level.INFO, "Zip content: "+ze.getName());
                        if (fname.equals(ze.getName())){
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] fbuff = new byte[1024];
                            int r;
                            while ((r = zi.read(fbuff)) > 0){
                                bos.write(fbuff, 0, r);
                            }
                            zi.close();
                            return bos.toByteArray();
                        }
                    }
                    zi.close();
                }
            } else {
                Logger.getLogger(XLSUtil.class.getName()).log(Level.INFO, "Skipping part");
            }
        }
        return null;
    }

    static public String getColumnName4Index(int index){
        String ret = "";
        for (int divident = index+1, mod; divident > 0; divident = (divident-mod)/26){
            mod = (divident-1)%26;
            ret = (char)(65+mod)+ret;
        }
        return ret;
    }

    public void setComment(Sheet sheet, Row row, Cell cell, String text) {
        CreationHelper factory = wb.getCreationHelper();

        Drawing drawing = sheet.createDrawingPatriarch();


        ClientAnchor anchor = factory.createClientAnchor();
        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex()+3);
        anchor.setRow1(row.getRowNum());
        anchor.setRow2(row.getRowNum()+6);

        Comment comment = null;
        try {
            comment = drawing.createCellComment(anchor);
        } catch (IllegalArgumentException ex) {
            comment = cell.getCellComment();
        }

        RichTextString richText = factory.createRichTextString(text);
        comment.setString(richText);
        comment.setAuthor("DatEx Converter");
        cell.setCellComment(comment);
    }

    public CellStyle getHeaderStyle() {
        return headerStyle;
    }

    public CellStyle getNormalStyle() {
        return normalStyle;
    }

    public CellStyle getInvalidStyle() {
        return invalidStyle;
    }

    public String getDirectStringCellValue(Cell cell){
        String ret = "";
        if (cell != null){
            switch (cell.getCellType()) {
                case BOOLEAN:
                    ret = Boolean.toString(cell.getBooleanCellValue());
                    break;
                case NUMERIC:
                    ret = numberToString(cell.getNumericCellValue());
                    break;
                case STRING:
                    ret = cell.getStringCellValue().trim();
                    break;
                case FORMULA:
                    switch (cell.getCachedFormulaResultType()) {
                        case BOOLEAN:
                            ret = Boolean.toString(cell.getBooleanCellValue());
                            break;
                        case NUMERIC:
                            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
                            CellValue cellValue = evaluator.evaluate(cell);
                            if (cellValue.getCellType().equals(CellType.STRING)){
                                ret = cellValue.getStringValue();
                            } else if (cellValue.getCellType().equals(CellType.NUMERIC)){
                                ret = numberToString(cellValue.getNumberValue());
                            }
                            break;
                        case STRING:
                            ret = cell.getRichStringCellValue().toString().trim();
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        return ret;
    }

    // Whole numbers without a fraction: 12.0 gives "12", 12.5 gives "12.5".
    private static String numberToString(double number){
        if (number == Math.floor(number) && !Double.isInfinite(number)){
            return Long.toString((long) number);
        } else {
            return Double.toString(number);
        }
    }

    public String getStringCellValue(Cell cell, boolean caching){
        String ret = "";
        if (caching && (ret = cache.get(cell)) != null){
            return ret;
        }
        String direct = getDirectStringCellValue(cell);
        if (caching && cell != null){
            cache.put(cell, direct);
        }
        return direct;
    }

    public XSSFWorkbook generateWorkbookTemplate(InputStream configstream, XMLUtil util, boolean sample, boolean usingCTTable, List<Column> allColumnValues) throws Exception {
        byte[] bytes = IOUtils.toByteArray(configstream);
        String config = new String(bytes, StandardCharsets.UTF_8);
        return generateWorkbookTemplate(config, util, sample, usingCTTable, allColumnValues);
    }

    public XSSFWorkbook generateWorkbookTemplate(File configurationFile, XMLUtil util, boolean sample, boolean usingCTTable, List<Column> allColumnValues) throws Exception {
        byte[] bytes = Files.readAllBytes(configurationFile.toPath());
        String config = new String(bytes, StandardCharsets.UTF_8);
        return generateWorkbookTemplate(config, util, sample, usingCTTable, allColumnValues);

    }

    public XSSFWorkbook generateWorkbookTemplate(String configurationFileContent, XMLUtil util, boolean sample, boolean usingCTTable, List<Column> allColumnValues) throws Exception {
        InputStream is = new ByteArrayInputStream(configurationFileContent.getBytes(StandardCharsets.UTF_8));
        Document conf = util.parse(is);
        is.close();
        return generateWorkbookTemplate(conf, util, sample, usingCTTable, allColumnValues);

    }

    public XSSFWorkbook generateWorkbookTemplate(Document conf, XMLUtil util, boolean sample, boolean usingCTTable, List<Column> allColumnValues) throws Exception{
        if (conf != null){
            wb = new XSSFWorkbook();
            headerStyle = generateHeaderStyle(wb);
            generatedStyle = generateGeneratedStyle(wb, false);
            generatedHeaderStyle = usingCTTable ? generatedStyle: generateGeneratedStyle(wb, true);
            referenceStyle = generateReferenceStyle(wb, false);
            referenceHeaderStyle = usingCTTable ? referenceStyle : generateReferenceStyle(wb, true);
            final DataFormat fmt = wb.createDataFormat();
            CellStyle defaultStyle = wb.createCellStyle();
            defaultStyle.setDataFormat(fmt.getFormat("@"));
            try {
                NodeList sheets = util.getNodesByXPath(conf, "cnv:mapping/cnv:sheet");
                allColumnValues.clear();
                if (sheets != null && sheets.getLength() > 0){
                    for (int numberOfSheet = 0; numberOfSheet < sheets.getLength(); numberOfSheet++) {
                        Node sheet = sheets.item(numberOfSheet);
                        String sheetName = util.getStringByXPath(sheet, "cnv:sheet_name/text()");
                        log.log(Level.INFO, "Processing sheet {0}", sheetName);
                        XSSFSheet xlsSheet = wb.createSheet(sheetName);
                        xlsSheet.setTabColor(sheetColor);
                        wb.setSheetOrder(sheetName, numberOfSheet);
                        XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(xlsSheet);
                        NodeList columns = util.getNodesByXPath(sheet, "cnv:column");
                        List<Column> columnValues = new ArrayList<>(columns.getLength());
                        for (int j = 0; j < columns.getLength(); j++) {
                            Node node = columns.item(j);
                            Column column = new Column(node, util, sheetName);
                            columnValues.add(column);
                        }
                        allColumnValues.addAll(columnValues);
                        List<Column> numberColumns = columnValues.stream().filter(c -> c.isNumber()).collect(Collectors.toList());

                        CTTableColumns tcolumns = null;
                        CTTableColumn ctTableColumn = null;
                        if (usingCTTable) {
                            tcolumns = createCTTable(numberOfSheet, xlsSheet, columnValues.size() + numberColumns.size());
                        }
                        //Header row of the sheet
                        Row headerRow = xlsSheet.createRow(0);
                        for (int j = 0; j < columnValues.size(); j++) {
                            xlsSheet.setDefaultColumnStyle(j, defaultStyle);
                            Column column = columnValues.get(j);
                            Cell headerCell = headerRow.createCell(j, CellType.STRING);
                            headerCell.setCellValue(column.getName());
                            xlsSheet.autoSizeColumn(j);
                            log.log(Level.INFO, "Processing column {0}", column.getName());
                            if (usingCTTable) {
                                ctTableColumn = tcolumns.addNewTableColumn();
                                ctTableColumn.setName(column.getName());
                                ctTableColumn.setId(j + 1 + 1000 * numberOfSheet);
                            } else {
                                headerCell.setCellStyle(headerStyle);
                            }

                            //notReferenceValue rules
                            List<String> notReferenceValues = column.getNotReferenceValueList();
                            if (notReferenceValues != null && !notReferenceValues.isEmpty()) {
                                createDropdownForNotReferenceValues(xlsSheet, dvHelper, j, notReferenceValues);
                            } else {
                                log.log(Level.INFO, "No value rule specified. Skipping...");
                            }

                            if (column.isReferenceColumn()) {
                                insertReferenceColumns(sample, xlsSheet, dvHelper, headerRow, j, headerCell, ctTableColumn, column);
                            }

                            //Generated value
                            if (column.isGenerated()) {
                                headerCell.setCellStyle(generatedHeaderStyle);
                                if (sample) {
                                    for (int rowNum = 1; rowNum <= 3; rowNum++) {
                                        Row sampleRow = xlsSheet.getRow(rowNum) != null ? xlsSheet.getRow(rowNum) : xlsSheet.createRow(rowNum);
                                        Cell additonalCell = sampleRow.createCell(j);
                                        additonalCell.setCellStyle(generatedStyle);
                                    }
                                }
                            }

                            //If filename
                            if (column.isFilename()) {
                                headerCell.setCellStyle(referenceHeaderStyle);
                                if (sample) {
                                    insertFilenameFormulaToSampleRows(xlsSheet, columnValues, j, column, ctTableColumn);                                }
                            }
                        }

                        //additional column creation for each numeric fields
                        if (!numberColumns.isEmpty()) {
                            insertNumberColumns(sample, numberOfSheet, xlsSheet, columnValues, numberColumns, tcolumns, headerRow, columnValues.size());
                        }

                        //inserting a dummy validation for ctTable when the sheet has none
                        if (xlsSheet.getDataValidations().isEmpty() && usingCTTable) {
                            XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper.createCustomConstraint("TRUE");
                            CellRangeAddressList addressList = new CellRangeAddressList(1, SAMPLE_XLSX_ROW_COUNT, 0, 0);
                            XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
                            xlsSheet.addValidationData(validation);
                        }
                    }
                }
                Node versionNode = util.getNodesByXPath(conf, "cnv:mapping/cnv:version").item(0);
                createVersionSheet(versionNode);
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }
            try {
                wb.setActiveSheet(0);
            } catch ( IllegalArgumentException e){
                log.log(Level.INFO, e.getMessage());
            }
        }

        return wb;
    }

    private void createDropdownForNotReferenceValues(XSSFSheet xlsSheet, XSSFDataValidationHelper dvHelper, int j, List<String> notReferenceValues) {
        XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper.createExplicitListConstraint(notReferenceValues.toArray(new String[notReferenceValues.size()]));
        CellRangeAddressList addressList = new CellRangeAddressList(1, SAMPLE_XLSX_ROW_COUNT, j, j);
        XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
        validation.setSuppressDropDownArrow(true);
        validation.setShowErrorBox(true);
        xlsSheet.addValidationData(validation);
    }

    private void insertReferenceColumns(boolean sample, XSSFSheet xlsSheet, XSSFDataValidationHelper dvHelper, Row headerRow, int j, Cell cell, CTTableColumn ctTableColumn, Column column) {
                                setComment(xlsSheet, headerRow, headerRow.getCell(j - 1), column.getReferenceId());
                                cell.setCellStyle(referenceStyle);
                                List<KeyValuePair> keyValues = column.getValueList();
                                if (keyValues != null && keyValues.size() > 0) {
                                    Name areaName = createReferenceSheet(keyValues, column.getReferenceId(), sample);
                                    XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper.createFormulaListConstraint(areaName.getNameName());
                                    CellRangeAddressList addressList = new CellRangeAddressList(1, SAMPLE_XLSX_ROW_COUNT, j - 1, j - 1);
                                    XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
                                    validation.setSuppressDropDownArrow(true);
                                    validation.setShowErrorBox(true);
                                    validation.setEmptyCellAllowed(false);
                                    xlsSheet.addValidationData(validation);

                                    int length = keyValues.size() + 1;
                                    String conditionalFormula = String.format("VLOOKUP(INDIRECT(ADDRESS(ROW(),COLUMN())),%s!$A$2:$G$%s,7,0)", column.getReferenceId(), Integer.toString(length));
                                    XSSFSheetConditionalFormatting conditionalFormatting = xlsSheet.getSheetConditionalFormatting();
                                    ConditionalFormattingRule conditionalFormattingRule =
                                            conditionalFormatting.createConditionalFormattingRule(conditionalFormula);
                                    PatternFormatting patternFmt = conditionalFormattingRule.createPatternFormatting();
                                    patternFmt.setFillBackgroundColor(IndexedColors.PINK.index);
                                    conditionalFormatting.addConditionalFormatting(addressList.getCellRangeAddresses(), conditionalFormattingRule);

                                    if (sample){
                                        insertReferenceFormulaToSampleRows(xlsSheet,j, ctTableColumn, column);
                                    }
                                } else {
                                    log.log(Level.INFO, "No value mapping specified. Skipping...");
                                }
    }

    private void insertReferenceFormulaToSampleRows(XSSFSheet xlsSheet, int j, CTTableColumn ctTableColumn, Column col){
        String referenceFormula = createReferenceFormula(col);
        for (int rowNum = 1; rowNum <= 3; rowNum++) {
            Row sampleRow = xlsSheet.getRow(rowNum) != null ? xlsSheet.getRow(rowNum) : xlsSheet.createRow(rowNum);
            Cell additonalCell = sampleRow.createCell(j);
            additonalCell.setCellFormula(referenceFormula);
            additonalCell.setCellStyle(referenceStyle);
        }
        if (ctTableColumn != null && ctTableColumn.getCalculatedColumnFormula() == null) {
            CTTableFormula ctTableFormula = CTTableFormula.Factory.newInstance();
            ctTableFormula.setStringValue(referenceFormula);
            ctTableColumn.setCalculatedColumnFormula(ctTableFormula);
        }
    }


    private void insertFilenameFormulaToSampleRows(XSSFSheet xlsSheet, List<Column> columnValues, int j, Column columnValue, CTTableColumn ctTableColumn){
        String formula = createFilenameFormula(columnValues, columnValue);
        for (int rowNum = 1; rowNum <= 3; rowNum++) {
            Row sampleRow = xlsSheet.getRow(rowNum) != null ? xlsSheet.getRow(rowNum) : xlsSheet.createRow(rowNum);
            Cell additonalCell = sampleRow.createCell(j);
            additonalCell.setCellFormula(formula);
            additonalCell.setCellStyle(referenceStyle);
        }
        if (ctTableColumn != null && ctTableColumn.getCalculatedColumnFormula() == null) {
            CTTableFormula ctTableFormula = CTTableFormula.Factory.newInstance();
            ctTableFormula.setStringValue(formula);
            ctTableColumn.setCalculatedColumnFormula(ctTableFormula);
        }
    }

    public String createFilenameFormula(List<Column> columnValues, Column columnValue) {
        try {
            int filenameColumnNumber = columnValues.indexOf(columnValues.stream().filter(c -> columnValue.getId().equals(c.getFilenameValueColumn())).findFirst().get());
            int typeColumnNumber = columnValues.indexOf(columnValues.stream().filter(c -> columnValue.getFilenameKeyColumn().equals(c.getBaseColumn())).findFirst().get());
            int actualColumnNumber = columnValues.indexOf(columnValue);
            String filenameDifference = filenameColumnNumber - actualColumnNumber > 0 ? "+" + Integer.toString(filenameColumnNumber - actualColumnNumber) : Integer.toString(filenameColumnNumber - actualColumnNumber);
            String typeDifference = typeColumnNumber - actualColumnNumber > 0 ? "+" + Integer.toString(typeColumnNumber - actualColumnNumber) : Integer.toString(typeColumnNumber - actualColumnNumber);
            String filenameFormula = String.format("INDIRECT(ADDRESS(ROW(),COLUMN()%s))", filenameDifference);
            String typeNameString = String.format("INDIRECT(ADDRESS(ROW(),COLUMN()%s))", typeDifference);

            String filenameKeyColumn = columnValue.getFilenameKeyColumn();
            Column typeCol = columnValues.stream().filter(c -> filenameKeyColumn.equals(c.getId())).findFirst().get();
            String filenameReplaceString = typeCol.getFilenameReplaceString();
            String length = Integer.toString(typeCol.getValueMapLength() + 1);

            return String.format("SUBSTITUTE(VLOOKUP(%s,%s!$A$2:$H$%s,8,0),\"%s\",%s)",
                    typeNameString, filenameKeyColumn, length, filenameReplaceString, filenameFormula);
        } catch (NoSuchElementException e){
            log.log(Level.INFO, "Incorrect config at column: " + columnValue.getName());
            return "";
        }
    }

    public String createNumberFormula(int columnNumber) {
        String cellString = String.format("INDIRECT(ADDRESS(ROW(),%s))", Integer.toString(columnNumber));
        return String.format("IFERROR(IFERROR(VALUE(SUBSTITUTE(IF(ISNUMBER(SEARCH(\"-\",%s)), \"-\" & %s,%s),\".\",\",\")),VALUE(SUBSTITUTE(IF(ISNUMBER(SEARCH(\"-\",%s)), \"-\" & SUBSTITUTE(%s,\"-\",\"\"),%s),\".\",\",\"))),0)",
                cellString, cellString, cellString, cellString, cellString, cellString);
    }

    private void insertNumberColumns(boolean sample, int numberOfSheet, XSSFSheet xlsSheet, List<Column> columnValues, List<Column> numberColumns, CTTableColumns tcolumns, Row headerRow, int columnsCount) {
        for (int column = 0; column < numberColumns.size(); column++) {
            Cell headerCell = headerRow.createCell(columnsCount + column, CellType.STRING);
            headerCell.setCellStyle(referenceHeaderStyle);
            headerCell.setCellValue(numberColumns.get(column).getName() + " (számérték)");
            CTTableColumn ctTableColumn = null;
            if (tcolumns != null) {
                ctTableColumn = tcolumns.addNewTableColumn();
                ctTableColumn.setName(numberColumns.get(column).getName() + " (számérték)");
                ctTableColumn.setId(columnsCount + column + 1 + 1000 * numberOfSheet);
            }
            xlsSheet.autoSizeColumn(columnsCount + column);
            if(sample) {
                for (int rowNum = 1; rowNum <= 3; rowNum++) {
                    Row sampleRow = xlsSheet.getRow(rowNum) != null ? xlsSheet.getRow(rowNum) : xlsSheet.createRow(rowNum);
                    int columnNumber = columnValues.indexOf(numberColumns.get(column)) +1;
                    String formula = createNumberFormula(columnNumber);
                    Cell additonalCell = sampleRow.createCell(columnsCount + column);
                    additonalCell.setCellFormula(formula);
                    additonalCell.setCellStyle(referenceStyle);
                    if (ctTableColumn != null && ctTableColumn.getCalculatedColumnFormula() == null) {
                        CTTableFormula ctTableFormula = CTTableFormula.Factory.newInstance();
                        ctTableFormula.setStringValue(formula);
                        ctTableColumn.setCalculatedColumnFormula(ctTableFormula);
                    }
                }
            }
        }

    }

    private CTTableColumns createCTTable(int numberOfSheet, XSSFSheet xlsSheet, int length) {
        log.log(Level.INFO, "Inserting table");
        AreaReference areaReference = new AreaReference(new CellReference(0, 0), new CellReference(3, length-1), SpreadsheetVersion.EXCEL97);
        CTTable cttable = xlsSheet.createTable(null).getCTTable();
        CTTableStyleInfo tableStyle = cttable.addNewTableStyleInfo();
        tableStyle.setName("TableStyleMedium20");
        cttable.setRef(areaReference.formatAsString());
        cttable.setDisplayName("TABLE"+numberOfSheet);
        cttable.setName("TABLE"+numberOfSheet);
        cttable.setId(1+numberOfSheet); //It is a unique id
        cttable.addNewAutoFilter();

        CTTableColumns tcolumns = cttable.addNewTableColumns();
        tcolumns.setCount(length);
        return tcolumns;
    }

    private Name createReferenceSheet(List<KeyValuePair> keyValues, String sheetName, boolean sample) {
        log.log(Level.INFO,"Creating reference sheet: " + sheetName);
        if (wb.getSheet(sheetName) != null){
            log.log(Level.INFO,"Reference sheet: "+sheetName+" already exist, skipping!");
            return wb.getName(sheetName);
        }
        //Reference value generation
        XSSFSheet xlsSheet = wb.createSheet(sheetName);
        xlsSheet.setTabColor(referenceSheetColor);
        if (wb.getNumberOfSheets() > 0){
            wb.setSheetOrder(sheetName,wb.getNumberOfSheets()-1);
        }
        //Create row header
        Row headerRow = xlsSheet.createRow(0);

        Cell headerCell1 = headerRow.createCell(1, CellType.STRING);
        headerCell1.setCellValue(KEY_COLUMN_NAME);
        headerCell1.setCellStyle(headerStyle);

        Cell headerCell2 = headerRow.createCell(2, CellType.STRING);
        headerCell2.setCellValue(VALUE_COLUMN_NAME);
        headerCell2.setCellStyle(headerStyle);

        Cell headerCell3 = headerRow.createCell(3, CellType.STRING);
        headerCell3.setCellValue(START_DATE_COLUMN_NAME);
        headerCell3.setCellStyle(headerStyle);

        Cell headerCell4 = headerRow.createCell(4, CellType.STRING);
        headerCell4.setCellValue(END_DATE_COLUMN_NAME);
        headerCell4.setCellStyle(headerStyle);

        Cell headerCell5 = headerRow.createCell(5, CellType.STRING);
        headerCell5.setCellValue(ACTUAL_DATE_COLUMN_NAME);
        headerCell5.setCellStyle(headerStyle);

        Cell headerCell6 = headerRow.createCell(6, CellType.STRING);
        headerCell6.setCellValue(EXPIRED_COLUMN_NAME);
        headerCell6.setCellStyle(headerStyle);

        boolean filename = false;
        for (int i = 0; i < keyValues.size(); i++) {
            KeyValuePair keyValuePair = keyValues.get(i);
            String key = keyValuePair.getKey();
            String value = keyValuePair.getValue();
            Row actualRow = xlsSheet.createRow(i+1);

            Cell cell0 = actualRow.createCell(0, CellType.FORMULA);
            //A oszlop ami az indirect feltöltéshez kell
            String concatFormula = String.format("IF(AND(B%s=\"\",C%s=\"\"),\"\",CONCATENATE(B%s,\" - \",C%s))",i+2,i+2,i+2,i+2);
            cell0.setCellFormula(concatFormula);

            Cell cell1 = actualRow.createCell(1, CellType.STRING);
            cell1.setCellValue(key);
            Cell cell2 = actualRow.createCell(2, CellType.STRING);
            cell2.setCellValue(value);

            Cell cell3 = actualRow.createCell(3, CellType.FORMULA);
            Cell cell4 = actualRow.createCell(4, CellType.FORMULA);
            String startDate = "";
            String endDate = "";
            String date = keyValuePair.getDate();
            if (date != null){
                try {
                    startDate = date.split("-")[0];
                    endDate = date.split("-")[1];
                } catch (ArrayIndexOutOfBoundsException e){
                    log.log(Level.INFO,"Hibás dátum attribútum");
                }
            }
            cell3.setCellFormula(String.format("\"%s\"",startDate));
            cell4.setCellFormula(String.format("\"%s\"",endDate));

            //F oszlop, a konvertálás dátuma
            if (sample) {
                Cell cell5 = actualRow.createCell(5, CellType.FORMULA);
                String actualDateFormula =
                        "CONCATENATE(YEAR(TODAY()),IF(LEN(MONTH(TODAY()))=1,CONCATENATE(0,MONTH(TODAY())),MONTH(TODAY())),IF(LEN(DAY(TODAY()))=1,CONCATENATE(0,DAY(TODAY())),DAY(TODAY())))";
                cell5.setCellFormula(actualDateFormula);
            } else {
                Cell cell5 = actualRow.createCell(5, CellType.STRING);
                String actualDate = DateUtil.getDateYYYYMMDD();
                cell5.setCellValue(actualDate);
            }

            //G oszlop, ami az érvényességi időszakot ellenőrzi, logikai értéket ad
            Cell cell6 = actualRow.createCell(6, CellType.FORMULA);
            String dateFormula = String.format("OR(AND(NOT(\"\"=D%s),F%s<D%s),AND(NOT(\"\"=E%s),F%s>E%s))",i+2,i+2,i+2,i+2,i+2,i+2);
            cell6.setCellFormula(dateFormula);



            if (keyValuePair.getFilenamePattern() != null){
                filename = true;
                Cell cell7 = actualRow.createCell(7, CellType.STRING);
                cell7.setCellValue(keyValuePair.getFilenamePattern());
            }

            Row emptyRow = xlsSheet.createRow(i+2);
            emptyRow.createCell(0, CellType.STRING);
            emptyRow.createCell(1, CellType.STRING);
            log.log(Level.INFO,"Set value to reference sheet: "+keyValuePair.getValue() + " for key: " + keyValuePair.getKey());
        }
        if (filename){
            Cell headerCell7 = headerRow.createCell(7, CellType.STRING);
            headerCell7.setCellValue(FILENAME_COLUMN_NAME);
            headerCell7.setCellStyle(headerStyle);
        }
        xlsSheet.setColumnHidden(0, true);
        for (int i=1; i <= 7; i++){
            xlsSheet.autoSizeColumn(i);
        }

        //Names for reference sheet with all values
        Name name = wb.createName();
        name.setNameName(sheetName);
        int endRow = keyValues.size()+1;
        name.setRefersToFormula(sheetName+"!$A$2:$A$"+endRow);
        return name;
    }

    private void createVersionSheet(Node versionNode) {
        if (versionNode != null) {
            String configVersion = versionNode.getFirstChild().getNodeValue();
            log.log(Level.INFO, "Creating sheet {0}", "versionSheet");
            XSSFSheet xlsSheet = wb.createSheet("VERSION");
            xlsSheet.setTabColor(versionSheetColor);
            Row row = xlsSheet.createRow(0);
            Cell titleCell = row.createCell(0, CellType.STRING);
            titleCell.setCellValue("Config Version");
            titleCell.setCellStyle(headerStyle);
            row.createCell(1, CellType.STRING).setCellValue(configVersion);
            row = xlsSheet.createRow(1);
            titleCell = row.createCell(0, CellType.STRING);
            titleCell.setCellValue("Engine Version");
            titleCell.setCellStyle(headerStyle);
            row.createCell(1, CellType.STRING).setCellValue("2023.11.14. V3.0.2");
            xlsSheet.autoSizeColumn(0);
            xlsSheet.autoSizeColumn(1);
        }
    }

    public void addRowsToVersionSheet(String converterVersion, SXSSFSheet versionSheet){
        if (versionSheet != null){
            log.log(Level.INFO, "Adding converter version to sheet {0}", "versionSheet");
            Row row = versionSheet.createRow(2);
            Cell titleCell = row.createCell(0, CellType.STRING);
            titleCell.setCellValue("Converter Version");
            titleCell.setCellStyle(headerStyle);
            row.createCell(1, CellType.STRING).setCellValue(converterVersion);
        }
    }

    public XSSFColor getAttachmentSheetColor() {
        return attachmentSheetColor;
    }

    public String createReferenceFormula(Column col) {
        String formula = "";
        int length = col.getValueList().size()+1;
        if (col.isMandatory() || col.hasEmptyKey()){
            formula = String.format("VLOOKUP(INDIRECT(ADDRESS(ROW(),COLUMN()-1)),%s!$A$2:$B$%s,2,0)",
                    col.getReferenceId(), Integer.toString(length));
        } else {
            formula = String.format("IF(ISNA(VLOOKUP(INDIRECT(ADDRESS(ROW(),COLUMN()-1)),%s!$A$2:$B$%s,2,0)),\"\",VLOOKUP(INDIRECT(ADDRESS(ROW(),COLUMN()-1)),%s!$A$2:$B$%s,2,0))",
                    col.getReferenceId(), Integer.toString(length), col.getReferenceId(), Integer.toString(length));
        }
        return formula;
    }
}
