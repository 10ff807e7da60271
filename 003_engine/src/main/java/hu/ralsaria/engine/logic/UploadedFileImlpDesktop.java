/*
 * Exposes a local File through the PrimeFaces UploadedFile interface, taking its name, size and
 * content type from the file itself. getContent reads the whole file into memory with Commons IO,
 * closes the stream through try-with-resources and gives null on an I/O error. write and delete
 * throw UnsupportedOperationException.
 */
package hu.ralsaria.engine.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.primefaces.model.file.UploadedFile;

public class UploadedFileImlpDesktop implements UploadedFile {

    File file;

    public UploadedFileImlpDesktop(File file) {
        this.file = file;
    }

    @Override
    public String getFileName() {

        return file.getName();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public byte[] getContent() {
        try (InputStream in = getInputStream()) {
            return IOUtils.toByteArray(in);
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    public String getContentType() {
        // The type is guessed from the name's extension using the JDK's table, and the result is
        // null when the extension is unknown.
        return URLConnection.guessContentTypeFromName(file.getName());
    }

    @Override
    public void write(String filePath) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void delete() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
