package hu.ralsaria.converter;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class OtherPagesIT {

    static final Path CONFIG = Path.of("../003_engine/src/main/resources");

    @Test
    void downloadsPageListsTheShippedFilesWithTheirHash() throws Exception {
        JsfClient page = new JsfClient().get("download.xhtml");
        for (String file : new String[]{"doc/README.txt", "xsd/MSCONS.xsd", "xsd/xml2xlsxconfig.xsd", "sample/MSCONS_template.xlsx"}) {
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(CONFIG.resolve(file))));
            assertTrue(page.html.contains(Path.of(file).getFileName() + "</td><td role=\"gridcell\">" + sha), file);
        }
        assertArrayEquals(Files.readAllBytes(CONFIG.resolve("doc/README.txt")), page.download("download.xhtml", "form:kinds:0:files:0:get").body());
    }

    @Test
    void versionPageShowsEachConvertersVersions() throws Exception {
        String html = new JsfClient().get("version.xhtml").html;
        assertTrue(html.contains("2020.12.22. V1.0.7 Web"), html);
        assertTrue(html.contains("PrimeFaces</td><td role=\"gridcell\">8.0"), html);
        assertTrue(html.contains("Converter xsd</td><td role=\"gridcell\"> xml2xlsxconfig schema 2024.01 "), html);
        assertTrue(html.contains("MSCONS config</td><td role=\"gridcell\">MSCONS 2024.01 v1.0"), html);
        assertTrue(html.contains("MSCONS xsd</td><td role=\"gridcell\"> MSCONS schema 2024.01 "), html);
        assertTrue(html.contains("MSCONS sample</td><td role=\"gridcell\"> MSCONS sample 2024.01 "), html);
    }
}
