/*
 * Tests the engine's attachment handling. A base64 attachment in an XML becomes an embedded file
 * and a CSATOLT sheet in the workbook, and then comes back as an XML that carries the same
 * content. A CSATOLMANYOK row that names a file absent from the workbook sends that row's XML
 * under INVALID and adds a message. A non-numeric attachment count is reported. Each test builds
 * its input in its own temporary directory from the shipped sample XML, the template or a patched
 * config copy. Results are read from the returned entries, the unzipped output and
 * ConverterMessages.
 */
package hu.ralsaria.engine.logic;

import static org.junit.jupiter.api.Assertions.*;

import hu.ralsaria.engine.utils.UploadedFileWrapper;
import hu.ralsaria.engine.utils.XLSXFileEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class EngineAttachmentTest {

    @TempDir
    File dir;

    @Test
    void anAttachmentGoesThroughBothWays() throws Exception {
        // The content is the UTF-8 bytes of a text encoded in base64, so the last assertion can
        // compare the CONTENT element with this exact string.
        String content = Base64.getEncoder().encodeToString("jegyzőkönyv".getBytes(StandardCharsets.UTF_8));
        File xml = new File(dir, "MS_att.xml");
        // Swapping the sample's own encoded content for this one lets the final check show that
        // the data really travelled through both conversions.
        Files.writeString(xml.toPath(), Files.readString(new File(Workbooks.CONFIG_DIR, "config/MSCONS_sample.xml").toPath())
                .replace("SkVHWVpPS09OWVY=", content).replace("<IDNUMBER>1</IDNUMBER>", ""));
        Engine engine = Workbooks.engine(Workbooks.CONFIG_DIR);
        ConverterMessages messages = new ConverterMessages(true);

        // The returned collection is copied into a list so it can be read by position: index 0 is
        // the valid workbook and index 1 the invalid one, which must be empty here.
        List<XLSXFileEntry> xlsxs = new ArrayList<>(engine.convertXMLsToXLSXs(List.of(new UploadedFileWrapper(xml)), "MSCONS_att.xlsx", true, messages, "MSCONS", "test"));
        XLSXFileEntry valid = xlsxs.get(0);
        assertFalse(valid.isEmpty());
        assertTrue(xlsxs.get(1).isEmpty());
        assertEquals(List.of("MS_att.xml"), valid.getSources());
        try (XSSFWorkbook wb = Workbooks.open(valid.getXlsx())) {
            // The embedded file is looked up by the attachment id "1" and its file name.
            assertNotNull(XLSUtil.getEmbeddedFile(wb, "1", "jegyzokonyv.pdf"));
            assertNotNull(wb.getSheet("CSATOLT"));
        }

        File workbook = new File(dir, "MSCONS_att.xlsx");
        Files.copy(valid.getXlsx().toPath(), workbook.toPath());
        Map<String, byte[]> xmls = Workbooks.unzip(engine.convertXLSXToXMLsv2(new UploadedFileWrapper(workbook), messages, "MSCONS"));
        assertEquals(1, xmls.size());
        String name = xmls.keySet().iterator().next();
        // The middle of the output name holds values that are not fixed by the test, so only its
        // MS_ prefix and its _ATT.xml suffix are checked.
        assertTrue(name.startsWith("MS_") && name.endsWith("_ATT.xml"), name);
        XMLUtil util = new XMLUtil(Engine.getPrefixes());
        Document back = util.parse(Workbooks.bytes(xmls.get(name)));
        assertEquals("jegyzokonyv.pdf", util.getStringByXPath(back, "/MSCONS/IDOC/E1VDEWATT/FILENAME"));
        assertEquals("base64", util.getStringByXPath(back, "/MSCONS/IDOC/E1VDEWATT/ENCODING"));
        assertEquals(content, util.getStringByXPath(back, "/MSCONS/IDOC/E1VDEWATT/CONTENT"));
    }

    @Test
    void aMissingAttachmentMakesTheRowInvalid() throws Exception {
        // Saves the filled template as MSCONS_test.xlsx, which is reopened next and saved again
        // under a new name with the extra attachment row.
        UploadedFileWrapper xlsx = Workbooks.filledTemplate(dir, Workbooks.GOOD, Workbooks.BAD_DATE);
        try (var wb = Workbooks.open(new File(dir, "MSCONS_test.xlsx"))) {
            // Row 1 of CSATOLMANYOK refers to id 1 and file hianyzik.pdf, but no such file is
            // embedded in the workbook.
            var row = Workbooks.row(wb.getSheet("CSATOLMANYOK"), 1);
            row.createCell(0).setCellValue("1");
            row.createCell(1).setCellValue("hianyzik.pdf");
            xlsx = Workbooks.save(wb, new File(dir, "MSCONS_missing.xlsx"));
        }
        ConverterMessages messages = new ConverterMessages(true);
        Map<String, byte[]> xmls = Workbooks.unzip(Workbooks.engine(Workbooks.CONFIG_DIR).convertXLSXToXMLsv2(xlsx, messages, "MSCONS"));
        // Entry names come in zip order, so the first entry must be the invalid XML of the row
        // whose attachment is missing.
        assertTrue(xmls.keySet().iterator().next().startsWith("INVALID"), xmls.keySet().toString());
        assertTrue(messages.getMessages().stream().anyMatch(m -> m.getMessages().stream().anyMatch(d -> d.startsWith("Csatolmány nem található: [1/hianyzik.pdf]"))));
        // the second row has no attachment
        assertTrue(xmls.keySet().stream().anyMatch(n -> n.contains("HU000120F11-S0000000002_") && !n.endsWith("_ATT.xml")), xmls.keySet().toString());
    }

    @Test
    void aCountOfAttachmentsThatIsNoNumberIsReported() throws Exception {
        // In a copy of the config, a column mapped to E1VDEWUNH/ATTACHMENTS with
        // attachment_sheet_xpath E1VDEWATT is inserted before the first mandatory POD column.
        String config = Workbooks.config(new File(dir, "conf"), "<cnv:column cnv:mandatory=\"true\" cnv:pod=\"true\">",
                "<cnv:column cnv:attachment_sheet_xpath=\"E1VDEWATT\">\n<cnv:column_name>Csatolmányok</cnv:column_name>\n<cnv:xpath>E1VDEWUNH/ATTACHMENTS</cnv:xpath>\n</cnv:column>\n"
                + "<cnv:column cnv:mandatory=\"true\" cnv:pod=\"true\">");
        File xml = new File(dir, "MS_count.xml");
        // After MESSAGETYPE the XML gets an ATTACHMENTS count of "egy", which is not a number.
        Files.writeString(xml.toPath(), Files.readString(new File(Workbooks.CONFIG_DIR, "config/MSCONS_sample.xml").toPath())
                .replace("<IDNUMBER>1</IDNUMBER>", "").replace("</MESSAGETYPE>", "</MESSAGETYPE><ATTACHMENTS>egy</ATTACHMENTS>"));
        ConverterMessages messages = new ConverterMessages(true);
        List<XLSXFileEntry> xlsxs = new ArrayList<>(Workbooks.engine(config).convertXMLsToXLSXs(List.of(new UploadedFileWrapper(xml)), "MSCONS_count.xlsx", false, messages, "MSCONS", "test"));

        // The bad count puts the row into the invalid workbook at index 1, and the message names
        // both the value and the ALAP sheet.
        assertFalse(xlsxs.get(1).isEmpty());
        assertTrue(messages.getMessages().stream().anyMatch(m -> m.getMessages().stream().anyMatch(d -> d.startsWith("Csatolmányok száma helytelen: egy Lap: ALAP"))));
    }
}
