/*
 * Tests the check-only entry points, checkXLSX and checkXMLs, which report through
 * ConverterMessages instead of writing files. Each test builds its input in a different way: a
 * filled template with edited cells, edited copies of the sample XML, bare workbooks, or a config
 * copy with one column changed. details() then flattens all messages into one text. The assertions
 * look for exact substrings in that text, so the wording, spacing and row numbering of the
 * engine's messages are part of what is tested.
 */
package hu.ralsaria.engine.logic;

import static org.junit.jupiter.api.Assertions.*;

import hu.ralsaria.engine.utils.UploadedFileWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineCheckTest {

    @TempDir
    File dir;

    /**
     * Each message header is followed by its detail lines, one per line, so contains() can match a
     * header and its first detail together, as the missing-sheet assertion does with "\n".
     */
    private static String details(ConverterMessages messages) {
        StringBuilder sb = new StringBuilder();
        messages.getMessages().forEach(m -> sb.append(m.getMessage()).append('\n').append(String.join("\n", m.getMessages())).append('\n'));
        return sb.toString();
    }

    @Test
    void xlsxCheckReportsEachBadValueBySheetRowAndColumn() throws Exception {
        // Row 3 has doctype 9 and an empty comment, which breaks the rule that a correction needs
        // a comment. Row 4 has an empty last cell, so its mandatory POD is missing.
        UploadedFileWrapper xlsx = Workbooks.filledTemplate(dir,
                Workbooks.GOOD,
                Workbooks.BAD_DATE,
                "3;REF0003;9 - Javított mérési adat;;20240131;;5999999999991;5999999999992;HU000120F11-S0000000003",
                "4;REF0004;7 - Mérési adat;;20240131;;5999999999991;5999999999992;");
        try (XSSFWorkbook wb = Workbooks.open(new File(dir, "MSCONS_test.xlsx"))) {
            // Changes MERES row 1's unit to GWH and turns row 3's quantity into a formula. The
            // formulas are then evaluated so the cached result 1250.5 is saved and no quantity
            // error appears.
            wb.getSheet("MERES").getRow(1).getCell(2).setCellValue("GWH");
            wb.getSheet("MERES").getRow(3).getCell(1).setCellFormula("1000+250.5");
            XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
            // Sheet row index 5, reported as Sor: 6, gets document type "8 - Ismeretlen". Its
            // cells start at column 1 because column 0 holds "5". Column 3, which filledWorkbook
            // leaves empty, receives the literal "8", and the check reports that value as missing
            // from the value list.
            Workbooks.row(wb.getSheet("ALAP"), 5).createCell(0).setCellValue("5");
            String[] other = "REF0005;8 - Ismeretlen;8;20240131;;5999999999991;5999999999992;HU000120F11-S0000000005".split(";", -1);
            for (int c = 0; c < other.length; c++) {
                wb.getSheet("ALAP").getRow(5).createCell(c + 1).setCellValue(other[c]);
            }
            xlsx = Workbooks.save(wb, new File(dir, "MSCONS_check.xlsx"));
        }
        ConverterMessages messages = new ConverterMessages(true);
        Workbooks.engine(Workbooks.CONFIG_DIR).checkXLSX(List.of(xlsx), "MSCONS_config.xml", messages);
        String text = details(messages);

        // Sheet row indexes appear one higher in these messages: the bad date at index 2 is
        // reported as Sor: 3.
        assertTrue(text.contains("Sikertelen ellenőrzés: MSCONS_check.xlsx"), text);
        // date pattern
        assertTrue(text.contains("Hibás 'Dátum' dátum: [20241341] formátum:  [yyyyMMdd] [yyyyMMddHHmm] Lap: ALAP Sor: 3 Oszlop: Dátum"), text);
        // mandatory rule: a correction needs a comment
        assertTrue(text.contains("Üzleti hiba - hiányzó kötelező érték: Megjegyzés lap: ALAP sor: 4 oszlop: F rule: IF [ doctype=9 ]"), text);
        // mandatory column
        assertTrue(text.contains("Hiányzó adat: POD Lap: ALAP Sor: 5 Oszlop: POD"), text);
        // value map membership of a reference column
        assertTrue(text.contains("Az adat nem szerepel az értéklistában: [8] Dokumentum típus kód Lap: ALAP Sor: 6"), text);
        // value rule on the referencing sheet
        assertTrue(text.contains("Üzleti hiba - helytelen érték: Mértékegység lap: MERES sor: 1 oszlop: C"), text);
        // The trailing space keeps "Sor: 2" from matching rows such as Sor: 20. This assertion
        // shows that the GOOD row at index 1 raises no message.
        assertFalse(text.contains("Sor: 2 "), text);
        // a quantity given as a formula
        assertFalse(text.contains("Mennyiség"), text);
    }

    @Test
    void xmlCheckReportsBadValuesAndAcceptsAGoodFile() throws Exception {
        String sample = Files.readString(new File(Workbooks.CONFIG_DIR, "config/MSCONS_sample.xml").toPath());
        File good = new File(dir, "MS_good.xml");
        Files.writeString(good.toPath(), sample);
        File bad = new File(dir, "MS_bad.xml");
        // replace changes every occurrence. The bad copy gets 7-digit dates, unit GWH and doctype
        // 9, and its comment text is removed, so the doctype-9 mandatory rule fires.
        Files.writeString(bad.toPath(), sample.replace("20240131", "2024013").replace("<UNIT>KWH", "<UNIT>GWH")
                .replace("<DOCUMENTNAMECODE>7", "<DOCUMENTNAMECODE>9").replace("<TEXT>Javított adat</TEXT>", ""), StandardCharsets.UTF_8);
        ConverterMessages messages = new ConverterMessages(true);
        Workbooks.engine(Workbooks.CONFIG_DIR).checkXMLs(List.of(new UploadedFileWrapper(good), new UploadedFileWrapper(bad)), "MSCONS_config.xml", messages);
        String text = details(messages);

        assertTrue(text.contains("Sikeres ellenőrzés: MS_good.xml"), text);
        // Unlike the XLSX header, this failure header has no space after the colon, and the
        // assertion relies on that.
        assertTrue(text.contains("Sikertelen ellenőrzés:MS_bad.xml"), text);
        assertTrue(text.contains("Hibás 'Dátum' dátum: [2024013] formátum:  [yyyyMMdd] [yyyyMMddHHmm] Lap: ALAP Sor: 1 Oszlop: Dátum"), text);
        // For XML input, a rule message locates the value by an indexed XPath instead of a sheet
        // row.
        assertTrue(text.contains("Üzleti hiba - hiányzó kötelező érték: Megjegyzés @ MSCONS/IDOC[1]/E1VDEWFTX/TEXT rule: IF [ doctype=9 ]"), text);
        assertTrue(text.contains("Üzleti hiba - az oszlop előfeltétele hiányzik vagy helytelen: GWH -> Mértékegység"), text);
    }

    @Test
    void emptyWorkbooksAndMissingSheetsAreReported() throws Exception {
        UploadedFileWrapper empty;
        UploadedFileWrapper noAlap;
        // A workbook with only an empty ALAP sheet is reported as empty. One with only a MERES
        // sheet fails, and its missing-ALAP template error must come right after the header line.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            wb.createSheet("ALAP");
            empty = Workbooks.save(wb, new File(dir, "MSCONS_empty.xlsx"));
        }
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            wb.createSheet("MERES").createRow(0).createCell(0).setCellValue(1);
            noAlap = Workbooks.save(wb, new File(dir, "MSCONS_noalap.xlsx"));
        }
        ConverterMessages messages = new ConverterMessages(true);
        Workbooks.engine(Workbooks.CONFIG_DIR).checkXLSX(List.of(empty, noAlap), "MSCONS_config.xml", messages);
        String text = details(messages);

        assertTrue(text.contains("Üres XLSX file: MSCONS_empty.xlsx"), text);
        assertTrue(text.contains("Sikertelen ellenőrzés: MSCONS_noalap.xlsx\nSablon hiba - hiányzó lap:  ALAP"), text);
    }

    @Test
    void xmlCheckTakesAChildSheetWithoutKeyColumn() throws Exception {
        // The config copy drops the pivot attribute from the column that follows the E1VDEWQTY
        // pivot xpath, so that child sheet has no key column. The unchanged sample must still pass
        // the check.
        String config = Workbooks.config(new File(dir, "conf"), "<cnv:sheet_pivot_xpath>E1VDEWQTY</cnv:sheet_pivot_xpath>\n        <cnv:column cnv:pivot=\"true\">",
                "<cnv:sheet_pivot_xpath>E1VDEWQTY</cnv:sheet_pivot_xpath>\n        <cnv:column>");
        File good = new File(dir, "MS_good.xml");
        Files.copy(new File(Workbooks.CONFIG_DIR, "config/MSCONS_sample.xml").toPath(), good.toPath());
        ConverterMessages messages = new ConverterMessages(true);
        Workbooks.engine(config).checkXMLs(List.of(new UploadedFileWrapper(good)), "MSCONS_config.xml", messages);

        assertTrue(details(messages).contains("Sikeres ellenőrzés: MS_good.xml"), details(messages));
    }
}
