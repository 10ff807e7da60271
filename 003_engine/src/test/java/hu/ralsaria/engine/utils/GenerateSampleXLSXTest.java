/*
 * Runs the sample workbook generator's main on the shipped MSCONS config, writing into a temporary
 * folder, then reopens the file to check the first three sheet names, that a DOKUMENTUMTIPUS sheet
 * exists, two header cells and that ALAP holds exactly one table.
 */
package hu.ralsaria.engine.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateSampleXLSXTest {

    @TempDir
    File dir;

    @Test
    void writesTheTemplateOfTheShippedConfig() throws Exception {
        File out = new File(dir, "MSCONS_template.xlsx");
        // The config path is relative, so the test only finds it when run from the engine module's
        // root directory.
        GenerateSampleXLSX.main(new String[]{"src/main/resources/config/MSCONS_config.xml", out.getPath()});
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(out))) {
            assertEquals("ALAP", wb.getSheetName(0));
            assertEquals("MERES", wb.getSheetName(1));
            assertEquals("CSATOLMANYOK", wb.getSheetName(2));
            assertNotNull(wb.getSheet("DOKUMENTUMTIPUS"));
            assertEquals("Hivatkozási szám", wb.getSheet("ALAP").getRow(0).getCell(1).getStringCellValue());
            assertEquals("MSCONS 2024.01 v1.0", wb.getSheet("VERSION").getRow(0).getCell(1).getStringCellValue());
            assertEquals(1, wb.getSheet("ALAP").getTables().size());
        }
    }
}
