/*
 * Pairs an XLSX File with a display filename, an emptiness flag and a list of source strings
 * collected through addSource.
 */
package hu.ralsaria.engine.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XLSXFileEntry {

    private final File xlsx;
    String filename;
    boolean empty;
    private final List<String> sources = new ArrayList<>();

    public XLSXFileEntry(File xlsx, String filename) {
        this.xlsx = xlsx;
        this.filename = filename;
        // Every entry starts empty until setEmpty(false) is called.
        this.empty = true;
    }

    public void addSource(String source) {
        sources.add(source);
    }

    /**
     * Returns the internal list itself, so changes made by callers affect this entry.
     */
    public List<String> getSources() {
        return sources;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public String getFilename() {
        return filename;
    }

    public File getXlsx() {
        return xlsx;
    }
}
