/*
 * Runs one conversion in each direction through an engine that posts statistics to a local
 * StatisticsServiceStub, then checks the stub's printed lines. There is one line per conversion,
 * holding a 36-character transaction id, the message type, the action, the context name as
 * environment, and counts of items, rows and size. The stub is started with port 0, its port is
 * read back with getPort for the endpoint, and it is stopped in finally so a failing assertion
 * does not leave it running.
 */
package hu.ralsaria.engine.logic;

import static org.junit.jupiter.api.Assertions.*;

import hu.ralsaria.convstat.stub.StatisticsServiceStub;
import hu.ralsaria.engine.utils.UploadedFileWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineStatisticsTest {

    @TempDir
    File dir;

    @Test
    void everyConversionPostsItsItems() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StatisticsServiceStub stub = new StatisticsServiceStub(0, new PrintStream(out, true, "UTF-8"));
        stub.start();
        try {
            Engine engine = new Engine(new EngineConfig().setConfigDir(Workbooks.CONFIG_DIR).setContextname("/converter")
                    .setStatendpoint("http://localhost:" + stub.getPort() + StatisticsServiceStub.PATH));
            UploadedFileWrapper xlsx = Workbooks.filledTemplate(dir, Workbooks.GOOD, Workbooks.BAD_DATE);
            ConverterMessages messages = new ConverterMessages(true);
            List<UploadedFileWrapper> xmls = Workbooks.writeAll(dir, Workbooks.unzip(engine.convertXLSXToXMLsv2(xlsx, messages, "MSCONS")));
            engine.convertXMLsToXLSXs(xmls, "MSCONS_back.xlsx", true, messages, "MSCONS", "test");

            String[] lines = out.toString("UTF-8").split("\n");
            assertEquals(2, lines.length, out.toString("UTF-8"));
            // The XLSX-to-XML line counts the two ALAP rows as 2 items and 2 rows, and its size
            // must equal twice the uploaded workbook's size.
            assertTrue(lines[0].matches("STAT transaction=[-0-9a-f]{36} messageType=MSCONS action=XLSX2XML environment=/converter items=2 rows=2 size=" + 2 * xlsx.getSize()), lines[0]);
            // one item per XML on each of the three sheets
            long size = xmls.get(0).getSize() + xmls.get(1).getSize();
            // The two XMLs give 6 items, and the size must be three times their combined byte
            // size.
            assertTrue(lines[1].matches("STAT transaction=[-0-9a-f]{36} messageType=MSCONS action=XML2XLSX environment=/converter items=6 rows=6 size=" + 3 * size), lines[1]);
        } finally {
            stub.stop();
        }
    }
}
