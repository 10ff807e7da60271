/*
 * Adapts a local File to the PrimeFaces UploadedFile contract, reporting a name and size given by
 * the caller instead of the file's own. Each getInputStream call opens a new FileInputStream,
 * which the caller must close. The content type depends only on the file's extension, and write
 * and delete throw UnsupportedOperationException.
 */
package hu.ralsaria.engine.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.primefaces.model.file.UploadedFile;

public class UploadedConverterFile implements UploadedFile {

    File file;
    long size;
    String name;

    public UploadedConverterFile(File file, long size, String name) {
        this.file = file;
        this.size = size;
        this.name = name;
    }

    @Override
    public String getFileName() {
        return name;
    }

    @Override
    public InputStream getInputStream() throws IOException {

        return new FileInputStream(file);
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public byte[] getContent() {
        byte[] ret = null;
        // The buffer length is the size given to the constructor, not the file's length on disk.
        // A read failure is logged and gives null, as in the other UploadedFile implementations.
        try (InputStream targetStream = this.getInputStream()) {
            ret = new byte[(int) size];

            targetStream.read(ret);
        } catch (IOException ex) {
            Logger.getLogger(UploadedConverterFile.class.getName()).log(Level.SEVERE, null, ex);
            ret = null;
        }
        return ret;

    }

    @Override
    public String getContentType() {
        // Matching ignores case and uses the name of the file on disk, not the name passed to the
        // constructor, so "DATA.XLSX" gets the spreadsheet type.
        if (file.getName().toLowerCase().endsWith(".xml")) {
            return "application/xml";
        } else if (file.getName().toLowerCase().endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else {
            // Any other extension raises an unchecked exception instead of returning null, so
            // callers must know the file is XML or XLSX before asking.
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    @Override
    public void write(String filePath) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void delete() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
