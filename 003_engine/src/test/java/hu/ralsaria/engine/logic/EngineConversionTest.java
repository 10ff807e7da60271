/*
 * Tests full conversions. A filled template with one good row and one row with a bad date becomes
 * a zip of two XMLs, and the failing one sits under an INVALID directory. Those XMLs are written
 * out and converted back, giving a valid workbook whose cells match the input and an INVALID_
 * workbook that keeps the bad date. A second test uses a config copy whose comment column gets a
 * multiline pivot and an uppercase-only pattern, and it expects the comment text to reach the
 * invalid workbook unchanged.
 */
package hu.ralsaria.engine.logic;

import static org.junit.jupiter.api.Assertions.*;

import hu.ralsaria.engine.utils.UploadedFileWrapper;
import hu.ralsaria.engine.utils.XLSXFileEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class EngineConversionTest {

    @TempDir
    File dir;

    @Test
    void xlsxToXmlAndBackKeepsTheValues() throws Exception {
        Engine engine = Workbooks.engine(Workbooks.CONFIG_DIR);
        ConverterMessages messages = new ConverterMessages(true);
        Map<String, byte[]> xmls = Workbooks.unzip(engine.convertXLSXToXMLsv2(Workbooks.filledTemplate(dir, Workbooks.GOOD, Workbooks.BAD_DATE), messages, "MSCONS"));

        assertEquals(2, xmls.size());
        String valid = xmls.keySet().stream().filter(n -> !n.startsWith("INVALID")).findFirst().get();
        // The name is MS_, the sender code, the POD, then an 8-digit and a 6-digit group and a
        // number, for example MS_5999999999991_HU000120F11-S0000000001_ followed by those digits.
        assertTrue(valid.matches("MS_5999999999991_HU000120F11-S0000000001_\\d{8}_\\d{6}_\\d+\\.xml"), valid);
        // The invalid entry's directory is joined with File.separator, so the expected name
        // depends on the platform separator.
        assertTrue(xmls.keySet().stream().anyMatch(n -> n.startsWith("INVALID" + File.separator + "MS_")));
        XMLUtil util = new XMLUtil(Engine.getPrefixes());
        Document xml = util.parse(Workbooks.bytes(xmls.get(valid)));
        // Validation throws if the document breaks the MSCONS schema, and that fails the test.
        util.validateDocumentAgainstSchema(xml, new StreamSource(new File(Workbooks.CONFIG_DIR, "xsd/MSCONS.xsd")));
        assertEquals("REF0001", util.getStringByXPath(xml, "/MSCONS/IDOC/E1VDEWUNT/REFNUM"));
        assertEquals("7", util.getStringByXPath(xml, "/MSCONS/IDOC/E1VDEWBGM/DOCUMENTNAMECODE"));

        // writeAll keeps only base names, so the INVALID XML is written into dir next to the valid
        // one and is converted back with it.
        List<UploadedFileWrapper> uploaded = Workbooks.writeAll(dir, xmls);
        Collection<XLSXFileEntry> xlsxs = engine.convertXMLsToXLSXs(uploaded, "MSCONS_back.xlsx", true, messages, "MSCONS", "test");
        List<XLSXFileEntry> entries = new ArrayList<>(xlsxs);
        assertEquals("MSCONS_back.xlsx", entries.get(0).getFilename());
        assertEquals("INVALID_MSCONS_back.xlsx", entries.get(1).getFilename());
        try (XSSFWorkbook back = Workbooks.open(entries.get(0).getXlsx())) {
            String[] expected = Workbooks.GOOD.split(";", -1);
            for (int c = 1; c < expected.length; c++) {
                // Column 3 is skipped because filledWorkbook never writes it, so there is no input
                // value to compare.
                if (c != 3) {
                    assertEquals(expected[c], Workbooks.cell(back, "ALAP", 1, c), "column " + c);
                }
            }
            assertEquals("1250.5", Workbooks.cell(back, "MERES", 1, 1));
            assertEquals("KWH", Workbooks.cell(back, "MERES", 1, 2));
        }
        try (XSSFWorkbook invalid = Workbooks.open(entries.get(1).getXlsx())) {
            // Column 4 of the invalid workbook must still hold the impossible date 20241341
            // exactly as it was typed.
            assertEquals("20241341", Workbooks.cell(invalid, "ALAP", 1, 4));
        }
    }

    @Test
    void aBadMultilineValueAsksTheMissingValueDialogNothing() throws Exception {
        // Inserts multiline_pivot E1VDEWFTX and pattern [A-Z]+ after the comment column's xpath in
        // a config copy.
        String config = Workbooks.config(new File(dir, "conf"), "<cnv:xpath>E1VDEWFTX/TEXT</cnv:xpath>",
                "<cnv:xpath>E1VDEWFTX/TEXT</cnv:xpath>\n<cnv:multiline_pivot>E1VDEWFTX</cnv:multiline_pivot>\n<cnv:pattern>[A-Z]+</cnv:pattern>");
        File xml = new File(dir, "MS_lines.xml");
        Files.writeString(xml.toPath(), Files.readString(new File(Workbooks.CONFIG_DIR, "config/MSCONS_sample.xml").toPath()).replace("<IDNUMBER>1</IDNUMBER>", ""));
        Engine engine = new Engine(new EngineConfig().setConfigDir(config).setMissingValueData(new MissingValueData()));
        List<XLSXFileEntry> xlsxs = new ArrayList<>(engine.convertXMLsToXLSXs(List.of(new UploadedFileWrapper(xml)), "MSCONS_lines.xlsx", true, new ConverterMessages(true), "MSCONS", "test"));

        try (XSSFWorkbook invalid = Workbooks.open(xlsxs.get(1).getXlsx())) {
            // "Javított adat" has lowercase letters and a space, so it fails [A-Z]+. The row goes
            // to the invalid workbook at index 1, and column 5 still holds the text unchanged.
            assertEquals("Javított adat", Workbooks.cell(invalid, "ALAP", 1, 5));
        }
    }
}
