/*
 * Adapts three sources (an SMB file, a PrimeFaces upload and a local File) to the UploadedFile
 * interface. Stream, size, content, type and write calls go to an inner implementation, while the
 * wrapper keeps its own display name and an invalid flag. Equality and hashing use only that name.
 */
package hu.ralsaria.engine.utils;

import hu.ralsaria.engine.logic.UploadedFileImlpDesktop;
import hu.ralsaria.engine.logic.UploadedFileImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import jcifs.smb.SmbFile;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.model.file.UploadedFile;

public class UploadedFileWrapper implements UploadedFile, Serializable {

	UploadedFile file;
	String name;
        /**
         * Starts false in every constructor, and only setInvalid changes it.
         */
        boolean invalid;

	public UploadedFileWrapper(SmbFile file, String mime) {
		this.file = new UploadedFileImpl(file, mime);
                this.name = file.getName();
                this.invalid = false;
	}

	public UploadedFileWrapper(UploadedFile file) {
		this.file = file;
		this.name = FilenameUtils.getName(file.getFileName());
                this.invalid = false;
                // FilenameUtils.getName drops any directory part, so "C:\docs\a.xlsx" becomes
                // "a.xlsx"; if that leaves an empty string, the full original name is kept.
                if ( name.isEmpty() ) name = this.file.getFileName();
	}

	public UploadedFileWrapper(File file) {
		this.file = new UploadedFileImlpDesktop(file);
		this.name = file.getName();
                this.invalid = false;
	}

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

	@Override
	public String getFileName() {
		return name;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return file.getInputStream();
	}

	@Override
	public long getSize() {
		return file.getSize();
	}

	@Override
	public byte[] getContent() {
		return file.getContent();
	}

	@Override
	public String getContentType() {
		return file.getContentType();
	}

	@Override
	public void write(String filePath) throws Exception {
            file.write(filePath);
	}

    public void delete() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Two wrappers are equal when their names match, whatever their content, so a set of wrappers
     * holds one entry per file name.
     */
    @Override
    public boolean equals(Object o) {
        if ( o == null ) return false;
        if ( o instanceof UploadedFileWrapper ) {
            return ((UploadedFileWrapper)o).name.equals(name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

}
