package hu.ralsaria.converter;

import static org.junit.jupiter.api.Assertions.*;

import hu.ralsaria.engine.logic.Workbooks;

import java.io.File;
import java.io.FileOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The converter page, posted to as its buttons, uploads, poll and dialogs post.
 */
class ConverterPageIT {

    static final String FILES = "form:files form:messages form:growl";
    static final String CHECKED = "form:files form:messages form:status";

    @TempDir
    Path dir;

    private JsfClient page() throws Exception {
        return new JsfClient().get("index.xhtml");
    }

    private Path workbook(String name, String... rows) throws Exception {
        Path file = dir.resolve(name);
        Workbooks.filledWorkbook(file.toFile(), rows);
        return file;
    }

    private Path xml(String name, String from, String to) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, Files.readString(Path.of("../003_engine/src/main/resources/config/MSCONS_sample.xml")).replace(from, to));
        return file;
    }

    private static CompletableFuture<HttpResponse<byte[]>> downloadLater(JsfClient page, String button) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return page.download("index.xhtml", button);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    @Test
    void uploadsAreRoutedByNameRemovedAndCleared() throws Exception {
        JsfClient page = page();
        Path zip = dir.resolve("bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            out.putNextEntry(new ZipEntry("MS_zipped.xml"));
            out.write(Files.readAllBytes(xml("x.xml", "", "")));
        }
        String response = page.upload("form:upload", FILES, workbook("MSCONS_a.xlsx", Workbooks.GOOD), xml("MS_a.xml", "", ""), zip, xml("other.xml", "", ""));
        assertTrue(response.contains("Feltöltve: MSCONS_a.xlsx =&gt; MSCONS XLSX"), response);
        assertTrue(response.contains("Feltöltve: MS_a.xml =&gt; MSCONS XML"), response);
        assertTrue(response.contains("Feltöltve: MS_zipped.xml =&gt; MSCONS XML"), response);
        assertTrue(response.contains("Ismeretlen névkonvenció: other.xml"), response);

        response = page.click("form:utils:0:xlsxs:0:removeXlsx", "form:files form:growl");
        assertTrue(response.contains("Elvetve XLSX file: MSCONS_a.xlsx"), response);
        assertTrue(response.contains("MS_zipped.xml"), response);
        response = page.click("form:clearFiles", "form:files");
        assertFalse(response.contains("MS_a.xml"), response);
    }

    @Test
    void xlsxCheckListsDetailsEnablesConvertAndGivesTheSource() throws Exception {
        JsfClient page = page();
        Path xlsx = workbook("MSCONS_check.xlsx", Workbooks.GOOD, Workbooks.BAD_DATE);
        String response = page.upload("form:upload", FILES, xlsx);
        assertTrue(response.matches("(?s).*id=\"form:utils:0:convertXlsx\"[^>]*disabled.*"), "convert waits for a check");

        response = page.click("form:utils:0:checkXlsx", CHECKED);
        assertTrue(response.contains("Sikertelen ellenőrzés: MSCONS_check.xlsx"), response);
        assertFalse(response.matches("(?s).*id=\"form:utils:0:convertXlsx\"[^>]*disabled.*"), "convert enabled after the check");

        response = page.ajax("form:list:0:detail", "form:list:0:detail", "form:detailDialog");
        assertTrue(response.contains("dátum: [20241341] formátum:  [yyyyMMdd] [yyyyMMddHHmm] Lap: ALAP Sor: 3 Oszlop: Dátum"), response);
        assertArrayEquals(Files.readAllBytes(xlsx), page.download("index.xhtml", "form:list:0:source").body());
    }

    @Test
    void xlsxToXmlAsksForBadValues() throws Exception {
        JsfClient page = page();
        Path xlsx = workbook("MSCONS_dialog.xlsx", Workbooks.GOOD, Workbooks.BAD_DATE,
                "3;REF0003;7 - Mérési adat;;20240131;;5999999999991;5999999999992;HU000120F11-S0000000003",
                "4;REF0004;7 - Mérési adat;;20240131;;5999999999991;5999999999992;XX123");
        try (XSSFWorkbook wb = Workbooks.open(xlsx.toFile())) {
            wb.getSheet("ALAP").getRow(3).getCell(3).setCellValue("8");
            wb.getSheet("ALAP").getRow(4).createCell(3).setCellValue("7");
            Workbooks.save(wb, xlsx.toFile());
        }
        page.upload("form:upload", FILES, xlsx);
        page.click("form:utils:0:checkXlsx", CHECKED);
        CompletableFuture<HttpResponse<byte[]>> download = downloadLater(page, "form:utils:0:convertXlsx");

        assertTrue(page.pollUntil("Hiányzó vagy hibás érték").contains("[20241341]"));
        page.ajax("form:sendValue", "form:sendValue form:newValue", "form:dialogs", "form:newValue", "20241231");
        assertTrue(page.pollUntil("form:newListValue").contains("9 - Javított mérési adat"));
        page.ajax("form:sendListValue", "form:sendListValue form:newListValue", "form:dialogs", "form:newListValue_input", "9");
        assertTrue(page.pollUntil("[XX123]").contains("form:skipValue"));
        page.click("form:skipValue", "form:dialogs");

        HttpResponse<byte[]> zip = download.get();
        assertTrue(zip.headers().firstValue("Content-Disposition").orElse("").contains("MS_MSCONS_xml_"));
        Map<String, byte[]> xmls = Workbooks.unzip(Workbooks.bytes(zip.body()));
        assertEquals(4, xmls.size(), xmls.keySet().toString());
        assertTrue(xmls.keySet().stream().anyMatch(n -> n.startsWith("INVALID") && n.contains("XX123")), xmls.keySet().toString());
        String all = String.join("", xmls.values().stream().map(b -> new String(b, StandardCharsets.UTF_8)).toList());
        assertTrue(all.contains("<DATUM>20241231</DATUM>"), all);
        assertTrue(all.contains("<DOCUMENTNAMECODE>9</DOCUMENTNAMECODE>"), all);
        assertTrue(page.poll().contains("Létrejött fájl neve: MS_MSCONS_xml_"));
    }

    @Test
    void xmlCheckAndConversionToWorkbooks() throws Exception {
        JsfClient page = page();
        page.upload("form:upload", FILES, xml("MS_1.xml", "<IDNUMBER>1</IDNUMBER>", ""), xml("MS_2.xml", "20240131", "2024013"));
        String response = page.click("form:utils:0:checkXml", CHECKED);
        assertTrue(response.contains("Sikeres ellenőrzés: MS_1.xml"), response);
        assertTrue(response.contains("Sikertelen ellenőrzés:MS_2.xml"), response);

        CompletableFuture<HttpResponse<byte[]>> download = downloadLater(page, "form:utils:0:convertXml");
        page.pollUntil("[2024013]");
        page.click("form:skipValue", "form:dialogs");
        Map<String, byte[]> xlsxs = Workbooks.unzip(Workbooks.bytes(download.get().body()));
        assertEquals(2, xlsxs.size(), xlsxs.keySet().toString());
        for (Map.Entry<String, byte[]> entry : xlsxs.entrySet()) {
            File file = dir.resolve(entry.getKey()).toFile();
            Files.write(file.toPath(), entry.getValue());
            try (XSSFWorkbook wb = Workbooks.open(file)) {
                boolean invalid = entry.getKey().startsWith("INVALID_MSCONS_");
                assertTrue(invalid || entry.getKey().startsWith("MSCONS_"), entry.getKey());
                assertEquals(invalid ? "2024013" : "20240131", Workbooks.cell(wb, "ALAP", 1, 4));
                assertEquals(1, wb.getSheet("ALAP").getTables().size());
                assertNotNull(wb.getSheet("CSATOLT"));
            }
        }
    }

    @Test
    void bigMessageListGoesToALogThatDownloads() throws Exception {
        JsfClient page = page();
        Path zip = dir.resolve("many.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            for (int i = 0; i < 601; i++) {
                out.putNextEntry(new ZipEntry("MS_" + i + ".xml"));
                out.write("<MSCONS/>".getBytes(StandardCharsets.UTF_8));
            }
        }
        String response = page.upload("form:upload", FILES, zip);
        assertTrue(response.contains("form:log"), "log download offered");
        assertTrue(response.contains("Túl sok XML fájl"), "overload shown");
        String log = new String(page.download("index.xhtml", "form:log").body(), StandardCharsets.UTF_8);
        assertTrue(log.contains("info Feltöltve: MS_600.xml => MSCONS XML"), log);
        assertTrue(page.click("form:clearMessages", "form:messages").contains("Nincs üzenet"));
    }

    @Test
    void xlsxToXmlAsksForMissingAttachments() throws Exception {
        JsfClient page = page();
        Path xlsx = workbook("MSCONS_att.xlsx", Workbooks.GOOD, Workbooks.GOOD.replace("1;REF0001", "2;REF0002"));
        try (XSSFWorkbook wb = Workbooks.open(xlsx.toFile())) {
            for (int r = 1; r <= 2; r++) {
                Workbooks.row(wb.getSheet("CSATOLMANYOK"), r).createCell(0).setCellValue(Integer.toString(r));
                wb.getSheet("CSATOLMANYOK").getRow(r).createCell(1).setCellValue("melleklet" + r + ".pdf");
            }
            Workbooks.save(wb, xlsx.toFile());
        }
        Path attachment = dir.resolve("melleklet1.pdf");
        Files.writeString(attachment, "PDF tartalom");
        page.upload("form:upload", FILES, xlsx);
        page.click("form:utils:0:checkXlsx", CHECKED);
        CompletableFuture<HttpResponse<byte[]>> download = downloadLater(page, "form:utils:0:convertXlsx");

        assertTrue(page.pollUntil("Hiányzó csatolmány").contains("[1/melleklet1.pdf]"));
        page.upload("form:attachment", "form:dialogs", attachment);
        page.pollUntil("[2/melleklet2.pdf]");
        page.click("form:skipAttachment", "form:dialogs");

        Map<String, byte[]> xmls = Workbooks.unzip(Workbooks.bytes(download.get().body()));
        String valid = xmls.keySet().stream().filter(n -> !n.startsWith("INVALID")).findFirst().orElseThrow();
        assertTrue(valid.endsWith("_ATT.xml"), valid);
        String xml = new String(xmls.get(valid), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<CONTENT>" + Base64.getEncoder().encodeToString("PDF tartalom".getBytes(StandardCharsets.UTF_8)) + "</CONTENT>"), xml);
        assertTrue(xml.contains("<FILENAME>melleklet1.pdf</FILENAME>"), xml);
        assertTrue(xmls.keySet().stream().anyMatch(n -> n.startsWith("INVALID")), xmls.keySet().toString());
    }

    @Test
    void idleMonitorWarnsAndWelcomesBack() throws Exception {
        JsfClient page = page();
        assertTrue(page.ajax("form:idle", "form:idle", "form:growl", "javax.faces.behavior.event", "idle", "javax.faces.partial.event", "idle")
                .contains("A munkamenet hamarosan lejár!"));
        assertTrue(page.ajax("form:idle", "form:idle", "form:growl", "javax.faces.behavior.event", "active", "javax.faces.partial.event", "active")
                .contains("Munkamenet meghosszabbítva"));
    }
}
