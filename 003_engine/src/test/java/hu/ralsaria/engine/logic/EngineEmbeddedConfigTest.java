/*
 * Checks that an engine built on Engine.EMBEDDED_CONFIG turns the same filled template into the
 * same XML documents, and in the same order, as an engine reading the shipped config directory.
 */
package hu.ralsaria.engine.logic;

import static org.junit.jupiter.api.Assertions.*;

import hu.ralsaria.engine.utils.UploadedFileWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineEmbeddedConfigTest {

    @TempDir
    File dir;

    /**
     * The file names carry the time, so the documents are compared.
     */
    private static List<String> convert(String configDir, UploadedFileWrapper xlsx) throws Exception {
        // Each name is cut at its first "_2", where the date group starts, so the remaining prefix
        // and the document text can be compared across runs made at different times.
        Map<String, byte[]> xmls = Workbooks.unzip(Workbooks.engine(configDir).convertXLSXToXMLsv2(xlsx, new ConverterMessages(true), "MSCONS"));
        List<String> ret = new ArrayList<>();
        xmls.forEach((name, xml) -> ret.add(name.substring(0, name.indexOf("_2")) + new String(xml)));
        return ret;
    }

    @Test
    void embeddedConfigGivesTheSameResult() throws Exception {
        UploadedFileWrapper xlsx = Workbooks.filledTemplate(dir, Workbooks.GOOD, Workbooks.BAD_DATE);
        List<String> embedded = convert(Engine.EMBEDDED_CONFIG, xlsx);
        // Both lists follow zip order, so the two engines must also produce their entries in the
        // same order.
        assertEquals(convert(Workbooks.CONFIG_DIR, xlsx), embedded);
        assertEquals(2, embedded.size());
    }
}
