/*
 * Wraps a jCIFS SmbFile on a network share as a PrimeFaces UploadedFile, with the MIME type
 * supplied by the caller rather than detected. Each getInputStream call opens a new remote stream.
 * getContent reads that stream fully, closes it and returns null on an I/O error. write and delete
 * are not supported.
 */
package hu.ralsaria.engine.logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.io.IOUtils;
import org.primefaces.model.file.UploadedFile;

public class UploadedFileImpl implements UploadedFile {

    SmbFile file;
    String mime;

    public UploadedFileImpl(SmbFile file, String mime) {
        this.file = file;
        this.mime = mime;
    }

    @Override
    public String getFileName() {

        return file.getName();
    }

    @Override
    public InputStream getInputStream() throws IOException {

        return file.getInputStream();
    }

    @Override
    public long getSize() {
        try {
            return file.length();
        } catch (SmbException ex) {
            Logger.getLogger(UploadedFileImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        // An SMB error while reading the length is logged and reported as -1, so callers must
        // treat a negative size as unknown.
        return -1;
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
        return mime;
    }

    @Override
    public void write(String filePath) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void delete() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
