/*
 * Backs a JSF page that collects uploaded XLSX and XML files, sorts them into per-util buckets
 * (GenUtil), runs checks and conversions through one Engine, and streams the results back as zip
 * downloads. Uploads enter through handleFileUpload, which opens zip archives recursively through
 * unzipIt and routes every other file by its extension and name prefix. A check enables conversion
 * for a util's bucket, and a new upload into that bucket disables it again. Each check or convert
 * sets inProgress and statusName while it runs, and the client poller reads them through
 * checkConversion. The Engine and the util list are built once per view from servlet init
 * parameters, and both stay null when the config directory is not found.
 */
package hu.ralsaria.converter.jsf;

import hu.ralsaria.converter.jsf.util.JsfUtil;
import hu.ralsaria.engine.logic.ConverterMessage;
import hu.ralsaria.engine.logic.ConverterMessageType;
import hu.ralsaria.engine.logic.ConverterMessages;
import hu.ralsaria.engine.logic.Engine;
import hu.ralsaria.engine.logic.EngineConfig;
import hu.ralsaria.engine.logic.KeyValuePair;
import hu.ralsaria.engine.logic.MissingAttachmentData;
import hu.ralsaria.engine.logic.MissingValueData;
import hu.ralsaria.engine.logic.UploadedConverterFile;
import hu.ralsaria.engine.utils.UploadedFileWrapper;
import hu.ralsaria.engine.utils.UtilType;
import hu.ralsaria.engine.utils.XLSXFileEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.omnifaces.cdi.ViewScoped;
import org.omnifaces.util.Faces;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.file.UploadedFile;

@Named("converterController")
@ViewScoped
public class Converter implements Serializable {

    public static final int LARGE_TASK_LIMIT = 500;
    public static final int MESSAGE_SIZE_LIMIT = 600;
    public static final int ZIP_ENTRY_LIMIT = 10000;
    /**
     * 1L << 30 is 1,073,741,824 bytes. It caps the extracted bytes of one top-level upload, nested
     * archives included.
     */
    public static final long ZIP_SIZE_LIMIT = 1L << 30;
    /**
     * The outermost archive opens at depth 0. Archives at depths 0, 1 and 2 are opened, and an
     * archive found at depth 3 is refused with an error message.
     */
    public static final int ZIP_NESTING_LIMIT = 3;
    /**
     * Placeholder for the list input. sendNewListValueForMissingValue treats it as "nothing
     * chosen" and sends an empty string instead.
     */
    public static final String KEREM_VALASSZON = "Kérem, válasszon...";
    public static final String INIT_PARAM_STAT_ENDPOINT = "hu.ralsaria.datex.STATENDPOINT";
    /**
     * One message list for the whole view. Upload routing, unzipIt and every engine check or
     * convert call append to it.
     */
    private final ConverterMessages converterMessages = new ConverterMessages(false);
    private ConverterMessage dialogMessage;

    public ConverterMessage getDialogMessage() {
        return dialogMessage;
    }
    /**
     * Static, so it is read once when the class loads, through OmniFaces' Faces.getServletContext.
     * This needs a servlet context to be available at that moment.
     */
    public static final String TITLE = Faces.getServletContext().getInitParameter("hu.ralsaria.datex.TITLE");
    private final String SHOW_DOWNLOADS="hu.ralsaria.datex.DOWNLOADS";
    boolean show_downl;
    
    public String getTitle() {
        return TITLE;
    }

   
    /**
     * An index at or past the message count clears the dialog message instead of reading it.
     */
    public void setDialogMessage(int i) {
        if (i < converterMessages.size()) {
            dialogMessage = converterMessages.get(i);
        } else {
            dialogMessage = null;
        }
    }

    /**
     * Boolean.parseBoolean gives false for a missing parameter, so the handler is off unless the
     * parameter is set to "true".
     */
    private final boolean missingValueHandler = Boolean.parseBoolean(Faces.getServletContext().getInitParameter("hu.ralsaria.datex.MISSING_VALUE"));
    /**
     * This is null when the handler is off. The missing-value accessors below dereference it
     * without a check, so they rely on missingValueHandler being true.
     */
    private MissingValueData missingValueData = missingValueHandler ? new MissingValueData() : null;
    private String newValueForMissingValue = "";
    private String newListValueForMissingValue = KEREM_VALASSZON;

    private final boolean missingAttachmentHandler = Boolean.parseBoolean(Faces.getServletContext().getInitParameter("hu.ralsaria.datex.MISSING_ATTACHMENT"));
    private MissingAttachmentData missingAttachmentData = missingAttachmentHandler ? new MissingAttachmentData() : null;
    private final boolean usingCTTable = Boolean.parseBoolean(Faces.getServletContext().getInitParameter("hu.ralsaria.datex.CTTABLE"));
    public static final boolean needsCheckBeforeConvert = Boolean.parseBoolean(Faces.getServletContext().getInitParameter("hu.ralsaria.datex.NEEDS_CHECK_BEFORE_CONVERT"));

    /**
     * Holds the FileNotFoundException message from createEngine. It stays empty when the engine
     * started.
     */
    private String invalidConfigdir = "";

    private String statusName = "";

    /**
     * Set to true around every engine check or convert. checkConversion reads it to decide whether
     * to stop the client poller.
     */
    private boolean inProgress = false;
    private boolean openSocket = false;
    /**
     * zipNesting is the current unzipIt recursion depth. zipEntries and zipBytes are running
     * totals that are reset only at depth 0, so nested archives count against the same limits as
     * their parent.
     */
    private int zipNesting, zipEntries;
    private long zipBytes;

    public boolean isShow_downl() {
         show_downl = Boolean.parseBoolean(Faces.getServletContext().getInitParameter(SHOW_DOWNLOADS));
        return show_downl;
    }

    /**
     * Field order matters here: createEngine reads missingValueData, missingAttachmentData and
     * usingCTTable, which are declared above and already set. GetConfig reads engine, so Utiles
     * must stay below this line.
     */
    private Engine engine = createEngine();
    private List<GenUtil> Utiles = GetConfig();

    /**
     * Every setting comes from servlet init parameters. The timeout parameter is given in minutes
     * and converted to milliseconds, so "5" becomes 300000. Only FileNotFoundException is caught:
     * it leaves engine null and records its message. A missing or non-numeric timeout throws
     * NumberFormatException out of the constructor.
     */
    private Engine createEngine() {
        Engine engine = null;
        try {
            engine = new Engine(new EngineConfig()
                    .setConfigDir(FacesContext.getCurrentInstance().getExternalContext().getInitParameter("hu.ralsaria.datex.CONFIGDIR"))
                    .setValidateXML(Boolean.valueOf(FacesContext.getCurrentInstance().getExternalContext().getInitParameter("hu.ralsaria.datex.VALIDATEXMLS")))
                    .setDisablecaching(Boolean.valueOf(FacesContext.getCurrentInstance().getExternalContext().getInitParameter("hu.ralsaria.datex.DISABLEEXCELCACHE")))
                    .setStatendpoint(FacesContext.getCurrentInstance().getExternalContext().getInitParameter(INIT_PARAM_STAT_ENDPOINT))
                    .setContextname(((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest()).getServletContext().getContextPath())
                    .setMissingValueData(missingValueData)
                    .setMissingAttachmentData(missingAttachmentData)
                    .setUsingCTTable(usingCTTable)
                    .setMellozesTimeoutMs(TimeUnit.MINUTES.toMillis(Long.parseLong(FacesContext.getCurrentInstance().getExternalContext().getInitParameter(Engine.MELLOZES_TIMEOUT_PARAMETER)))));
        } catch (FileNotFoundException e) {
            invalidConfigdir = e.getMessage();

        }
        return engine;
    }
    
    public void handleFileUpload(FileUploadEvent event) {
        handleFileUpload(event.getFile());
    }
    
   public String getStatus() {
       
       // When the engine failed to start, engine is null, and the resulting NullPointerException
       // is turned into a fixed status text.
       try {
            return engine.getStatus();
       } catch(NullPointerException e) {
            return "Engine nem indult el.";
       }
       
   }

   public String getStatusName() {
       return statusName;
   }
  

    // Each archive entry is extracted to a temp file and handled as a separate upload. One upload
    // stops after ZIP_ENTRY_LIMIT entries or ZIP_SIZE_LIMIT extracted bytes, its nested archives
    // counted in, and archives nested deeper than ZIP_NESTING_LIMIT are not opened.
    private void unzipIt(UploadedFile file) {
        // Totals are reset only for the outermost archive. A nested call keeps adding to its
        // parent's counts.
        if (zipNesting == 0) {
            zipEntries = 0;
            zipBytes = 0;
        }
        if (zipNesting == ZIP_NESTING_LIMIT) {
            converterMessages.add(new ConverterMessage("Túl mélyen beágyazott archív: " + file.getFileName(), ConverterMessageType.ERROR));
            return;
        }
        // Depth is raised before the archive is opened and lowered in finally, so it is restored
        // on every exit path, including the early return for oversize.
        zipNesting++;
        // Entry names are decoded with the platform default charset. A name that cannot be decoded
        // makes ZipInputStream throw IllegalArgumentException, which is handled below.
        try (ZipInputStream zis = new ZipInputStream(file.getInputStream(), Charset.defaultCharset())) {
        ZipEntry ze;
        ze = zis.getNextEntry();
        byte[] buffer = new byte[250];
      
        while(ze != null){
           long size = 0;
           String fileName = ze.getName();
           // Each entry gets its own temp file. Its real entry name travels separately in fileName
           // and is used for routing.
           File newFile = File.createTempFile("DEX", "UPL");
        
            try (FileOutputStream fos = new FileOutputStream(newFile)) {
                int len;
                // A chunk is added to zipBytes before the limit test, so the chunk that crosses
                // the limit is counted but not written. For example, at 1,073,741,800 bytes a
                // 250-byte read gives 1,073,742,050, which ends the loop.
                while ((len = zis.read(buffer)) > 0 && (zipBytes += len) <= ZIP_SIZE_LIMIT) {
                    fos.write(buffer, 0, len);
                    size += len;
                }
            }
            // The entry count is bumped only when the byte limit still holds, because ||
            // short-circuits. With the limit at 10000, the 10,001st entry is dropped. The totals
            // stay over the limit, so every enclosing archive also stops at its next entry.
            if (zipBytes > ZIP_SIZE_LIMIT || ++zipEntries > ZIP_ENTRY_LIMIT) {
                newFile.delete();
                converterMessages.add(new ConverterMessage("Az archív túl nagy, a további fájlok kimaradtak: " + file.getFileName(), ConverterMessageType.ERROR));
                return;
            }
            // Entry name and size go with the temp file, and the entry is routed like an ordinary
            // upload. A nested .zip entry therefore comes back into unzipIt one level deeper.
            UploadedConverterFile fosfile = new UploadedConverterFile(newFile, size, fileName);
           handleFileUpload(fosfile);
           ze = zis.getNextEntry();
       }
        zis.closeEntry();

        } catch (IOException ex) {
            // Read failures are only logged. No message is shown to the user.
            Logger.getLogger(Converter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            
            converterMessages.add(new ConverterMessage("Az archívban hibás fájlnév található, kérem ellenőrizd! Csak alulvonás, kötőjel, betűk és számok megengedettek, szóköz és egyéb speciális karakterek nem.",
                    ConverterMessageType.ERROR));
            Logger.getLogger(Converter.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            zipNesting--;
        }
    }
    
    private void handleFileUpload(UploadedFile ufile) {    
       // The wrapper's file name is used for routing and may differ from the raw upload's name.
       // The log line records both as "raw => wrapped".
       UploadedFileWrapper file =new UploadedFileWrapper(ufile) ;  
       
        String name = file.getFileName();
        Logger.getLogger(Converter.class.getName()).log(Level.INFO,
            MessageFormat.format("Uploaded file: {0}", ufile.getFileName()+" => "+name));

        // Extensions are compared case-insensitively. An archive never reaches a bucket itself;
        // only its extracted entries do.
        if (name.toLowerCase().endsWith(".zip")) {
            unzipIt(file);
            return;
        }
        
        String lname = name.toLowerCase();
        
        // The first util in list order whose name is a prefix wins. With utils "ab" and "abc"
        // listed in that order, "abc_1.xlsx" goes to "ab".
        if (lname.endsWith(".xlsx")) {
            // XLSX files are matched to a util by its name prefix
             GenUtil c = Utiles.stream()
                .filter(util -> lname.startsWith(util.name.toLowerCase()))
                .findFirst()
                .orElse(null);
            
                if (c!=null) {
                    // Any entry equal to this one (by UploadedFileWrapper.equals) is removed
                    // first, so it is replaced rather than duplicated. A replacement keeps the
                    // conversion flag as it was, while a new file disables XLSX conversion until
                    // the bucket is checked again.
                    if (c.XLSXS.remove(file)) {
                        converterMessages.add(new ConverterMessage("Frissítve: " + name, ConverterMessageType.INFO));
                    } else {
                        converterMessages.add(new ConverterMessage("Feltöltve: " + name + " => "+c.name.toUpperCase()+" XLSX", ConverterMessageType.SUCCESS));
                        c.setEnabledXLSXConversion(false);
                    }
                    c.XLSXS.add(file);
                    return;
                }
        }
        
        // The prefix must be followed by an underscore. Prefix "ABC" matches "abc_x.xml" but not
        // "abcd.xml".
        if (lname.endsWith(".xml")) {
            // XML files are matched to a util by its XML prefix followed by "_"
            GenUtil c = Utiles.stream()
                .filter(util -> lname.startsWith(util.XML_Prefix.toLowerCase()+"_"))
                .findFirst()
                .orElse(null);
            
                if (c!=null) {
                    if (c.XMLS.remove(file)) {
                        converterMessages.add(new ConverterMessage("Frissítve: " + name, ConverterMessageType.INFO));
                    } else {
                        converterMessages.add(new ConverterMessage("Feltöltve: " + name + " => "+c.name.toUpperCase()+" XML", ConverterMessageType.SUCCESS));
                        c.setEnabledXMLConversion(false);
                    }
                    c.XMLS.add(file);
                    return;
                }
        }
        // Reached for every other extension, and for XLSX or XML files that no util prefix
        // matched.
        converterMessages.add(new ConverterMessage("Ismeretlen névkonvenció: " + name, ConverterMessageType.ERROR));
        Logger.getLogger(Converter.class.getName()).log(Level.INFO,  name + " típus: ismeretlen");
    }

    /**
     * Converts the util's XLSX bucket into a zip of XML files. The download name is built from the
     * XML prefix, the message type, the date, epoch milliseconds and a random number below 10000.
     * If the engine's output file cannot be opened, the error is logged and null is returned. The
     * finally block clears the status even when the engine throws.
     */
    public StreamedContent GetXMLFile(GenUtil g) {
        
       StreamedContent content;
        try {
            statusName = "Konvertálás folyamatban...";
            setInProgress(true);
            engine.init();
            File xmls = engine.convertXLSXToXMLsv2(g.XLSXS, converterMessages, g.MsgType);
            setInProgress(false);
            try {
                String nameStart=g.XML_Prefix+"_"+g.MsgType.toString() +"_xml_";
                String filename = nameStart + JsfUtil.getDateYYYYMMDD() + "_"
                        + System.currentTimeMillis() 
                        + "_" + (int) (Math.random() * 10000) + ".zip";
                
                converterMessages.add(new ConverterMessage("Létrejött fájl neve: " + filename, ConverterMessageType.INFO));
                content = new DefaultStreamedContent(new FileInputStream(xmls), "application/octet-stream", filename);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(Converter.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }

        } catch (Exception e) {
            throw e;
        } finally {
            statusName = "";
            setInProgress(false);
        }

        return content;
    }

    /**
     * The XLSX bucket is checked first, and conversion is enabled only afterwards. If checkXLSX
     * throws, the flag keeps its previous value and the exception propagates.
     */
    public void checkXLSXFile(GenUtil g) {
        try {
           statusName = "Ellenőrzés folyamatban...";
           setInProgress(true);
           engine.init();
           engine.checkXLSX(g.XLSXS, g.ConfigName, converterMessages);
           g.setEnabledXLSXConversion(true);
        } catch (Exception e) {
           throw e;
                
        } finally {
            statusName = "";
            setInProgress(false);
        }
    }
       
    /**
     * Same order as the XLSX check: conversion is enabled only after checkXMLs returns without
     * throwing.
     */
    public void checkXMLFile(GenUtil g) {
        try {
            statusName = "Ellenőrzés folyamatban...";
            setInProgress(true);
            engine.init();
            engine.checkXMLs(g.XMLS,g.ConfigName, converterMessages);
            g.setEnabledXMLConversion(true);
        } catch (Exception e) {
             throw e;            
        } finally {
            statusName = "";
            setInProgress(false);
        }
    }
    
    /**
     * Each XML file is converted into an XLSX named after the message type, the date, epoch
     * milliseconds and a random number. The results are zipped under
     * "<msgType>_xlsx_<date>_<millis>.zip". Any exception propagates after the status has been
     * cleared.
     */
    public StreamedContent getXLSXFile(GenUtil g) throws Exception {
        try {
            statusName = "Konvertálás folyamatban...";
            setInProgress(true);
            engine.init();
            Collection<XLSXFileEntry> xlsxs = engine.convertXMLsToXLSXs(g.XMLS, g.MsgType.toString()+ "_" + JsfUtil.getDateYYYYMMDD() + "_"
                    + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000) + ".xlsx" , true, converterMessages,g.MsgType,Version.getVersion());
            setInProgress(false);
            String zipName = g.MsgType + "_xlsx";
            String filename = zipName+ "_" + JsfUtil.getDateYYYYMMDD() + "_"
                    + System.currentTimeMillis() + ".zip";
            converterMessages.add(new ConverterMessage("Létrejött fájl neve: " + filename, ConverterMessageType.INFO));

            return getXLSXAsStreamedContent(xlsxs, filename);
        } catch (Exception e) {
            throw e;
        } finally {
            statusName = "";
            setInProgress(false);
        }

    }
    
    private volatile int count = 0;
        public int getCount() {

            return count;

        }
    
    public void setCount(int count) {
            this.count = count;
        }

    public boolean isOpenSocket() {
        return openSocket;
    }

    public void setOpenSocket(boolean openSocket) {
        this.openSocket = openSocket;
    }

    // Packs the non-empty XLSX results into a temp zip and deletes the source files.
    private StreamedContent getXLSXAsStreamedContent(Collection<XLSXFileEntry> xlsxs, String filename) throws IOException {
        File outfile = File.createTempFile("OUT", "XLSX");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outfile));
        out.setMethod(ZipOutputStream.DEFLATED);
        if (xlsxs != null) {

            for (XLSXFileEntry xlsx : xlsxs) {
                // Empty results get no zip entry, and their files are not deleted here.
                if (xlsx.isEmpty()) {
                    continue;
                }
                ZipEntry entry = new ZipEntry(xlsx.getFilename());
                try {
                    // If the entry header fails, the failure is only logged and the copy below is
                    // still attempted.
                    out.putNextEntry(entry);
                } catch (IOException ex) {
                    Logger.getLogger(Converter.class.getName()).log(Level.SEVERE, null, ex);
                }
                try (FileInputStream in = new FileInputStream(xlsx.getXlsx())) {
                    IOUtils.copy(in, out);
                } catch (IOException ex) {
                    Logger.getLogger(Converter.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    // Each source file is deleted once the copy is attempted, even if the copy
                    // failed.
                    xlsx.getXlsx().delete();
                }
            }
        }
        try {
            out.flush();
            out.close();
        } catch (IOException ex) {
            Logger.getLogger(Converter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return new DefaultStreamedContent(new FileInputStream(outfile), "application/zip", filename);
    }

    /**
     * Called by the client poll. When no work runs, it stops the poller, aborts queued ajax
     * requests and re-initialises the engine. It also stops polling while a missing-data or
     * missing-attachment dialog waits for input. The missing-data check may queue a poll-restart
     * script first.
     */
    public void checkConversion() {
        Logger.getLogger(Converter.class.getName()).log(Level.INFO,  "Refresh messages");
        if (!inProgress) {
             PrimeFaces.current().executeScript("PF('statuspoll').stop();");
             PrimeFaces.current().executeScript("PrimeFaces.ajax.Queue.abortAll();");
            engine.init();
        }
        if (this.isVisibleDialogToAddMissingData() || this.isVisibleDialogToAddMissingAttachment()) {
             PrimeFaces.current().executeScript("PF('statuspoll').stop();");
             PrimeFaces.current().executeScript("PrimeFaces.ajax.Queue.abortAll();");
        }
    }

    public void clearConverterMessages() {
        converterMessages.clear();
    }

    public ConverterMessages getConverterMessages() {
        return converterMessages;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    /**
     * The file is looked up by exact name among the current uploads, and its stored content type
     * is reused for the download.
     */
    public StreamedContent downloadErrorFile(String name) throws IOException {
        UploadedFileWrapper founded = seachforfile(name);
        // Nothing is downloaded when the file is no longer among the uploads.
        if (founded == null) {
            return null;
        }
        return new DefaultStreamedContent(founded.getInputStream(), founded.getContentType(), name);
    }
    /**
     * Returns the first match in util order, checking XLSX before XML within each util. A
     * duplicate name elsewhere is never reached.
     */
    private UploadedFileWrapper seachforfile(String name) {
            
            for (GenUtil Utile : Utiles) {
                for (UploadedFileWrapper item : Utile.XLSXS) {
                    if (item.getFileName().equals(name)) {
                        return item;
                    }
                }
                 for (UploadedFileWrapper item : Utile.XMLS) {
                    if (item.getFileName().equals(name)) {
                        return item;
                    }
                }
            }
            return null;
    }

    public void clearFiles() {
        for (GenUtil Utile : Utiles) {
            Utile.Clear();
        }
    }

    public void onIdle() {
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, "A munkamenet hamarosan lejár!", ""));
    }

    public void onActive() {
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, "Munkamenet meghosszabbítva", ""));
    }

    /**
     * Runs when the view-scoped bean is destroyed. It shuts down the message list, then clears
     * every util's buckets.
     */
    @PreDestroy
    public void predestroy() {
        converterMessages.shutdown();
        clearFiles();
    }
    
    public boolean isMissingValueHandler() {
        return missingValueHandler;
    }

    /**
     * The poll-restart flag is consumed here. The script that starts the poller runs at most once
     * per request to restart, however often the getter is called.
     */
    public boolean isVisibleDialogToAddMissingData() {
        if (!missingValueHandler) return false;
        if (missingValueData.isPollingNeedsRestart()) {
            missingValueData.setPollingNeedsRestart(false);
            PrimeFaces.current().executeScript("PF('statuspoll').start();");
            PrimeFaces.current().executeScript("PrimeFaces.ajax.Queue.abortAll();");
        }
        return missingValueData.isVisibleDialogToAddMissingData();
    }

    public String getMissingDataMessage() {
        return "Fájl: " + missingValueData.getMissingDataMessage();
    }

    public void sendNewValueForMissingValue() {
        // A null input is sent as an empty string. The field is then reset for the next prompt.
        missingValueData.addNewValueForMissingValue(newValueForMissingValue != null ? newValueForMissingValue : "");
        newValueForMissingValue = "";
    }

    public void sendNewListValueForMissingValue() {
        missingValueData.addNewValueForMissingValue(newListValueForMissingValue != null && !newListValueForMissingValue.equals(KEREM_VALASSZON) ? newListValueForMissingValue : "");
        newListValueForMissingValue = KEREM_VALASSZON;
    }

    public String getNewValueForMissingValue() {
        return newValueForMissingValue;
    }

    public String getNewListValueForMissingValue() {
        return newListValueForMissingValue;
    }

    public List<KeyValuePair> getSelectableValuesForMissingValue() {
        return missingValueData.getSelectableValues();
    }

    public void setNewValueForMissingValue(String newValueForMissingValue) {
        this.newValueForMissingValue = newValueForMissingValue;
    }

    public void setNewListValueForMissingValue(String newListValueForMissingValue) {
        this.newListValueForMissingValue = newListValueForMissingValue;
    }

    /**
     * The skip is sent, and both inputs are reset to their empty and placeholder states.
     */
    public void sendWantToSkipValue() {
        missingValueData.sendWantToSkip();
        newValueForMissingValue = "";
        newListValueForMissingValue = KEREM_VALASSZON;
    }

    public void sendWantToSkipAttachment() {
        missingAttachmentData.sendWantToSkip();
    }

    public boolean isReferenceColumn() {
        return missingValueData.isReferenceColumn();
    }

    public boolean isMissingAttachmentHandler() {
        return missingAttachmentHandler;
    }

    public boolean isVisibleDialogToAddMissingAttachment() {
        return missingAttachmentHandler && missingAttachmentData.isAttachmentMissing();
    }

    public String getMissingAttachmentDataMsg() {
        return missingAttachmentData.getMsg();
    }

    public void handleAttachmentUpload(FileUploadEvent event) {
        handleAttachment(event.getFile());
    }
    /**
     * The file is handed over before clear() is called on the same missing-attachment data.
     */
    private void handleAttachment(UploadedFile file) {
        missingAttachmentData.setFile(file);
        missingAttachmentData.clear();
    }
    
    /**
     * Builds one GenUtil per UtilType, in the engine's order, and that order decides prefix
     * matching. When engine is null, the resulting NullPointerException makes this return null.
     */
    public List<GenUtil> GetConfig() {
         
        try {
            List<GenUtil> configs = new ArrayList<GenUtil>();
            for (UtilType u:engine.getUtils().getUtils()) {
                 configs.add(new GenUtil(u));
            }
    
        
        return configs;
        } catch (NullPointerException e) {
            // engine could not be created
            return null;
        }
     }
    
    public List<GenUtil> getUtiles() {
        return Utiles;
    }

    public void setUtiles(List<GenUtil> Utiles) {
        this.Utiles = Utiles;
    }
    
       public String getInvalidConfigdir() {
        return invalidConfigdir;
    }
    public static String getKeremValasszon() {
        return KEREM_VALASSZON;
    }
    
    
}
