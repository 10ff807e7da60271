/*
 * Collects converter messages in memory until more than 600 have arrived, then moves them all into
 * a UTF-8 temporary file and appends every later message there. isOversized tells callers which
 * store is in use: size, get and getMessages see only the in-memory list, while getMessageStream
 * serves the file as log.txt. The writer, the temp file and the oversized flag are state shared by
 * add, clear, getMessageStream and shutdown.
 */
package hu.ralsaria.engine.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

public class ConverterMessages {

    boolean oversized = false;
    boolean mock = false;

    public ConverterMessages(boolean ismock) {
        this.mock = ismock;
    }
    File tempfile = null;
    final int limit = 600;
    Writer fw = null;

    private final List<ConverterMessage> messages = new ArrayList<>();

    public void clear() {
        //Ha ki vannak ürítve az üzenetek, akkor a fájlt is törölni kell, ha volt.
        this.messages.clear();
        if (this.oversized) {
            IOUtils.closeQuietly(this.fw);
            this.tempfile.delete();
            this.oversized = false;
        }
    }

    /**
     * Writes one message as its icon key, a space and the text, then each detail line indented by
     * a tab, with every line ending in CRLF; a write failure is only logged and adding continues.
     */
    void writeMessage(ConverterMessage message) {
        try {
            this.fw.write(message.getIcon() + " " + message.getMessage() + "\r\n");
            for (String msg : message.getMessages()) {
                this.fw.write("\t" + msg + "\r\n");
            }
        } catch (IOException ex) {
            Logger.getLogger(ConverterMessages.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A forced message always goes to the in-memory list and skips the limit check, so it stays
     * visible through get and size even after the switch to the file.
     */
    public void add(ConverterMessage message, boolean forced) {
        if (forced) {
            this.messages.add(message);
        } else {
            add(message);
        }
    }

    public void add(ConverterMessage message) {

        if (!oversized) {
            messages.add(message);
            // The switch happens on the 601st message: the list then holds 601 entries, and all of
            // them are written to the file in arrival order before the list is emptied.
            if (messages.size() > limit) {            //túl sok üzenet: innentől fájlba írjuk őket
                try {
                    this.tempfile = File.createTempFile("MSG", "LOG");
                    tempfile.deleteOnExit();
                    this.fw = new OutputStreamWriter(new FileOutputStream(tempfile), "UTF-8");
                } catch (IOException ex) {
                    // Without a file the messages stay in memory, and the next message tries again.
                    Logger.getLogger(ConverterMessages.class.getName()).log(Level.SEVERE, null, ex);
                    this.messages.add(new ConverterMessage("TEMP file létrehozás hiba: " + ex.toString(), ConverterMessageType.ERROR));
                    return;
                }
                this.oversized = true;
                for (ConverterMessage msg : messages) {
                    writeMessage(msg);
                }
                messages.clear();
            }
        } else {
            writeMessage(message);
        }
    }

    public boolean isOversized() {
        return oversized;
    }

    public int size() {
        return messages.size();
    }

    public ConverterMessage get(int i) {
        return messages.get(i);
    }

    public List<ConverterMessage> getMessages() {
        return messages;
    }

    /**
     * Flushes and closes the writer so the file is complete before it is read; it needs the writer
     * and temp file, so it only applies once isOversized is true. The supplier hands back the same
     * opened stream on each call.
     */
    public StreamedContent getMessageStream() throws FileNotFoundException {
        try {
            this.fw.flush();
            this.fw.close();
        } catch (IOException ex) {
            Logger.getLogger(ConverterMessages.class.getName()).log(Level.SEVERE, null, ex);
        }
        InputStream inputStream = new FileInputStream(tempfile);
        return DefaultStreamedContent.builder()
                .contentType("text/plain")
                .name("log.txt")
                .stream(() -> inputStream)
                .contentEncoding("UTF-8")
                .build();
    }

    public void shutdown() {
        if (tempfile != null) {
            IOUtils.closeQuietly(this.fw);
            this.tempfile.delete();
        }
    }

}
