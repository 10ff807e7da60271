/*
 * Command-line tool that builds an XLSX template workbook from a config file and writes it to an
 * output path, using XLSUtil.generateWorkbookTemplate with an XMLUtil built from the engine's
 * prefixes.
 */
package hu.ralsaria.engine.utils;

import hu.ralsaria.engine.logic.Column;
import hu.ralsaria.engine.logic.Engine;
import hu.ralsaria.engine.logic.XLSUtil;
import hu.ralsaria.engine.logic.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Mintapéldány generáló.
 */
public class GenerateSampleXLSX {
	
	public static void main(String[] args) throws Exception {
		String outFile = null;
        String configFile = null;
        XLSUtil xlsUtil = new XLSUtil();
		
		// With fewer than two arguments it prints usage and exits with status 1; args[0] is the
		// config file and args[1] the output file.
		if (args.length < 2) {
            System.err.println("Usage: GenerateSampleXLSX <config file> <output file>");
            System.exit(1);
        } else {
            outFile = args[1];
            configFile = args[0];
        }
		
        XMLUtil xmlUtil = new XMLUtil(Engine.getPrefixes());
        List<Column> columnValues = new ArrayList<>();
        XSSFWorkbook workBook = xlsUtil.generateWorkbookTemplate(new File(configFile), xmlUtil, true, true, columnValues);
        
        // Try-with-resources closes the output stream even if writing the workbook fails.
        try (OutputStream fileOut = new FileOutputStream(new File(outFile))) {
            workBook.write (fileOut);
        }
	}

}
