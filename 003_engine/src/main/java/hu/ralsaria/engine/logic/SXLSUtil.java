package hu.ralsaria.engine.logic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Ole10Native;
import org.apache.poi.poifs.filesystem.Ole10NativeException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SXLSUtil {

    CellStyle headerStyle;
    CellStyle normalStyle;
    CellStyle referenceStyle;
    CellStyle expiredReferenceStyle;
    CellStyle generatedStyle;
    CellStyle invalidStyle;
    CellStyle solvedStyle;
    SXSSFWorkbook wb;

    Map<Cell, String> cache = new HashMap<>();

    public SXLSUtil(SXSSFWorkbook wb) {
        this.wb = wb;
        headerStyle = wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        font.setColor(IndexedColors.BLACK.getIndex());
        headerStyle.setFont(font);
        headerStyle.setFillForegroundColor(IndexedColors.AQUA.getIndex());
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        normalStyle = wb.createCellStyle();
        Font fontn = wb.createFont();
        fontn.setColor(IndexedColors.BLACK.getIndex());
        normalStyle.setFont(fontn);
        normalStyle.setAlignment(HorizontalAlignment.LEFT);

        Font fontr = wb.createFont();
        referenceStyle = wb.createCellStyle();
        fontr.setColor(IndexedColors.BLACK.getIndex());
        referenceStyle.setFont(fontr);
        referenceStyle.setFillForegroundColor(IndexedColors.GREY_50_PERCENT.getIndex());
        referenceStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        referenceStyle.setAlignment(HorizontalAlignment.LEFT);

        expiredReferenceStyle = wb.createCellStyle();
        fontr.setColor(IndexedColors.BLACK.getIndex());
        expiredReferenceStyle.setFont(fontr);
        expiredReferenceStyle.setFillForegroundColor(IndexedColors.PINK.getIndex());
        expiredReferenceStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        expiredReferenceStyle.setAlignment(HorizontalAlignment.LEFT);

        generatedStyle = wb.createCellStyle();
        Font fontg = wb.createFont();
        fontg.setItalic(true);
        fontg.setColor(IndexedColors.BLACK.getIndex());
        generatedStyle.setFont(fontg);
        generatedStyle.setAlignment(HorizontalAlignment.LEFT);

        invalidStyle = wb.createCellStyle();
        fontn.setColor(IndexedColors.BLACK.getIndex());
        invalidStyle.setFillForegroundColor(IndexedColors.ROSE.getIndex());
        invalidStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        invalidStyle.setFont(fontn);
        invalidStyle.setAlignment(HorizontalAlignment.LEFT);

        solvedStyle = wb.createCellStyle();
        fontn.setColor(IndexedColors.BLACK.getIndex());
        solvedStyle.setFillForegroundColor(IndexedColors.LIGHT_BLUE.getIndex());
        solvedStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        solvedStyle.setFont(fontn);
        solvedStyle.setAlignment(HorizontalAlignment.LEFT);
    }

    public void setComment(Sheet sheet, Row row, Cell cell, String text) {
        CreationHelper factory = wb.getCreationHelper();
        Drawing drawing = sheet.createDrawingPatriarch();
        ClientAnchor anchor = factory.createClientAnchor();
        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex() + 3);
        anchor.setRow1(row.getRowNum());
        anchor.setRow2(row.getRowNum() + 6);
        Comment comment;
        try {
            comment = drawing.createCellComment(anchor);
        } catch (IllegalArgumentException ex) {
            comment = cell.getCellComment();
        }
        if (comment != null) {
            RichTextString str = factory.createRichTextString(text);
            comment.setString(str);
            comment.setAuthor("DatEx Converter");
        }
        cell.setCellComment(comment);
    }

    public CellStyle getHeaderStyle() {
        return headerStyle;
    }

    public CellStyle getNormalStyle() {
        return normalStyle;
    }

    public CellStyle getGeneratedStyle() {
        return generatedStyle;
    }

    public CellStyle getReferenceStyle() {
        return referenceStyle;
    }

    public CellStyle getExpiredReferenceStyle() {
        return expiredReferenceStyle;
    }

    public CellStyle getInvalidStyle() {
        return invalidStyle;
    }

    public CellStyle getSolvedStyle() {
        return solvedStyle;
    }

    public static boolean isEmptyWorkbook(Workbook wb) {
        Row first = wb.getSheetAt(0).getRow(0);
        Cell origin = first == null ? null : first.getCell(0);
        return origin == null || "".equals(new DataFormatter().formatCellValue(origin));
    }

    public static byte[] getEmbeddedFile(XSSFWorkbook wb, String reference, String filename) throws OpenXML4JException, IOException, Ole10NativeException {
        Logger.getLogger(SXLSUtil.class.getName()).log(Level.INFO, "Extracting filename[" + filename + "] for reference[" + reference + "]");
        List<PackagePart> parts = wb.getAllEmbeddedParts();
        for (PackagePart part : parts) {
            Logger.getLogger(SXLSUtil.class.getName()).log(Level.INFO, "Part contenttype: " + part.getContentType());
            if (!"application/vnd.openxmlformats-officedocument.oleObject".equals(part.getContentType())) {
                Logger.getLogger(SXLSUtil.class.getName()).log(Level.INFO, "Skipping part");
                continue;
            }
            Logger.getLogger(SXLSUtil.class.getName()).log(Level.INFO, "Opening POI file system");
            POIFSFileSystem fs = new POIFSFileSystem(part.getInputStream());
            Logger.getLogger(SXLSUtil.class.getName()).log(Level.INFO, "File system opened");
            DirectoryEntry root = fs.getRoot();
            Logger.getLogger(SXLSUtil.class.getName()).log(Level.INFO, "Obtained root");
            DocumentEntry docentry = (DocumentEntry) root.getEntry("\u0001Ole10Native");
            byte[] buffer = new byte[docentry.getSize()];
            DocumentInputStream stream = fs.createDocumentInputStream("\u0001Ole10Native");
            Logger.getLogger(SXLSUtil.class.getName()).log(Level.INFO, "Reading native");
            stream.readFully(buffer);
            stream.close();
            Ole10Native ole = new Ole10Native(buffer, 0);
            Logger.getLogger(SXLSUtil.class.getName()).log(Level.INFO, "ole10 filename: " + ole.getFileName());
            if (ole.getFileName().endsWith(reference + "_" + filename)) {
                return ole.getDataBuffer();
            }
            if (ole.getFileName().toLowerCase().endsWith(".zip")) {
                ZipInputStream zi = new ZipInputStream(new ByteArrayInputStream(ole.getDataBuffer()));
                String fname = reference + "/" + filename;
                ZipEntry ze;
                while ((ze = zi.getNextEntry()) != null) {
                    Logger.getLogger(SXLSUtil.class.getName()).log(Level.INFO, "Zip content: " + ze.getName());
                    if (fname.equals(ze.getName())) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] fbuff = new byte[1024];
                        int r;
                        while ((r = zi.read(fbuff)) > 0) {
                            bos.write(fbuff, 0, r);
                        }
                        zi.close();
                        return bos.toByteArray();
                    }
                }
                zi.close();
            }
        }
        return null;
    }

    public static String getColumnName4Index(int index) {
        String ret = "";
        int mod;
        for (int dividend = index + 1; dividend > 0;dividend = (dividend - mod) / 26) {
            mod = (dividend - 1) % 26;
            ret = (char) (65 + mod) + ret;
        }
        return ret;
    }

    public static String getDirectStringCellValue(Cell cell) {
        String ret;
        switch (cell.getCellType()) {
            case STRING:
                ret = cell.getStringCellValue().trim();
                return ret;
            case NUMERIC:
                double number = cell.getNumericCellValue();
                if (number == Math.floor(number) && !Double.isInfinite(number)) {
                    ret = Long.toString((long) number);
                } else {
                    ret = Double.toString(number);
                }
                return ret;
            case BOOLEAN:
                ret = Boolean.toString(cell.getBooleanCellValue());
                return ret;
        }
        ret = "";
        return ret;
    }

    public String getStringCellValue(Cell cell, boolean caching) {
        String cached;
        if (caching && (cached = cache.get(cell)) != null) {
            return cached;
        }
        String value = getDirectStringCellValue(cell);
        if (caching) {
            cache.put(cell, value);
        }
        return value;
    }

}
