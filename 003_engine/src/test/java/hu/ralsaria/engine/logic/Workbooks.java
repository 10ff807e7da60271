/*
 * Helpers shared by the engine tests. They build engines with XML validation switched on, copy the
 * shipped config and patch its mapping, generate the MSCONS template and fill its ALAP and MERES
 * sheets, save and reopen workbooks, unpack the engine's zip output in entry order, and read cells
 * the way XLSUtil renders them. CONFIG_DIR resolves src/main/resources against the working
 * directory, so the tests need to run from the module directory.
 */
package hu.ralsaria.engine.logic;

import hu.ralsaria.engine.utils.UploadedFileWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Fills the template of the shipped MSCONS config as a user would, and reads what the engine
 * wrote.
 */
public class Workbooks {

    public static final String CONFIG_DIR = new File("src/main/resources").getAbsolutePath();
    /**
     * Both rows hold ';'-separated cells for ALAP columns 0 to 8, with column 3 empty. BAD_DATE
     * uses month 13 and doctype 9 and comes with a comment.
     */
    public static final String GOOD = "1;REF0001;7 - Mérési adat;;20240131;;5999999999991;5999999999992;HU000120F11-S0000000001";
    public static final String BAD_DATE = "2;REF0002;9 - Javított mérési adat;;20241341;Javítás;5999999999991;5999999999992;HU000120F11-S0000000002";

    public static Engine engine(String configDir) throws Exception {
        return new Engine(new EngineConfig().setConfigDir(configDir).setValidateXML(true));
    }

    /**
     * A copy of the shipped config dir in dir whose mapping has the text replaced.
     */
    public static String config(File dir, String text, String replacement) throws IOException {
        // The whole directory is copied so the rest of the files stay available. replace changes
        // every match, and text that does not match leaves the mapping unchanged without any
        // error.
        FileUtils.copyDirectory(new File(CONFIG_DIR), dir);
        File mapping = new File(dir, "config/MSCONS_config.xml");
        Files.writeString(mapping.toPath(), Files.readString(mapping.toPath()).replace(text, replacement));
        return dir.getAbsolutePath();
    }

    /**
     * The template with the given ALAP rows (";"-separated cells, the formula column left empty)
     * and, for each row, one MERES row of 1250.5 KWH.
     */
    public static UploadedFileWrapper filledTemplate(File dir, String... alapRows) throws Exception {
        return filledWorkbook(new File(dir, "MSCONS_test.xlsx"), alapRows);
    }

    public static UploadedFileWrapper filledWorkbook(File file, String... alapRows) throws Exception {
        // The template is generated from the config on the classpath, not from a config directory,
        // so a patched config copy does not change the template.
        XSSFWorkbook wb = new XLSUtil().generateWorkbookTemplate(Engine.class.getClassLoader().getResourceAsStream("config/MSCONS_config.xml"),
                new XMLUtil(Engine.getPrefixes()), true, true, new ArrayList<>());
        // Data rows start at sheet index 1, and index 0 is left to the template.
        int r = 1;
        for (String alap : alapRows) {
            // Limit -1 keeps trailing empty cells. A row ending in ";" still writes an empty last
            // cell, which leaves the POD blank.
            String[] cells = alap.split(";", -1);
            Row row = row(wb.getSheet("ALAP"), r);
            for (int c = 0; c < cells.length; c++) {
                // Column 3 is always skipped, so a value given for it is never written.
                if (c != 3) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            Row meres = row(wb.getSheet("MERES"), r);
            // Each MERES row repeats the ALAP row's first cell, which links the quantity to that
            // row.
            meres.createCell(0).setCellValue(cells[0]);
            meres.createCell(1).setCellValue("1250.5");
            meres.createCell(2).setCellValue("KWH");
            r++;
        }
        // Evaluating the formulas stores their results in the saved file, so readers that do not
        // evaluate still see the values.
        XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
        return save(wb, file);
    }

    public static Row row(Sheet sheet, int r) {
        // Reuses a row that already exists, so cells the template put there are kept.
        return sheet.getRow(r) != null ? sheet.getRow(r) : sheet.createRow(r);
    }

    public static UploadedFileWrapper save(Workbook wb, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return new UploadedFileWrapper(file);
    }

    /**
     * Entry name to content, in zip order.
     */
    public static Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> ret = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(in)) {
            // readAllBytes reads only the current entry, and getNextEntry moves on to the next
            // one.
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                ret.put(e.getName(), zis.readAllBytes());
            }
        }
        return ret;
    }

    public static Map<String, byte[]> unzip(File zip) throws IOException {
        // The stream is closed by the try block in unzip.
        return unzip(new FileInputStream(zip));
    }

    public static List<UploadedFileWrapper> writeAll(File dir, Map<String, byte[]> files) throws IOException {
        List<UploadedFileWrapper> ret = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            // Only the base name is used, so "INVALID/x.xml" is written as dir/x.xml. Two entries
            // with the same base name would overwrite each other.
            File f = new File(dir, new File(e.getKey()).getName());
            Files.write(f.toPath(), e.getValue());
            ret.add(new UploadedFileWrapper(f));
        }
        return ret;
    }

    public static XSSFWorkbook open(File xlsx) throws IOException {
        // The caller owns the returned workbook and closes it, as the tests do with
        // try-with-resources.
        return new XSSFWorkbook(new FileInputStream(xlsx));
    }

    public static String cell(Workbook wb, String sheet, int row, int col) {
        Row r = wb.getSheet(sheet).getRow(row);
        Cell c = r == null ? null : r.getCell(col);
        // A missing row or cell reads as "", and the cast means only XSSF workbooks can be passed.
        return c == null ? "" : new XLSUtil((XSSFWorkbook) wb).getDirectStringCellValue(c);
    }

    public static InputStream bytes(byte[] b) {
        return new ByteArrayInputStream(b);
    }
}
