/*
 * Exposes a SOAP operation that converts every file in one folder on an SMB share between XML and
 * XLSX. It writes the results to another share folder and writes a per-request log file on a log
 * share. convert builds an Engine from servlet init parameters and sorts the folder's files into
 * GenUtil buckets by file name. It then runs each bucket through the engine: grouped XMLs become
 * workbooks that writeEntry copies out, and each workbook becomes a zip that writeXML unpacks.
 * Both helpers feed VALID/INVALID lines into the same open log writer and report failures so
 * convert can set the response status, and isWithin guards the share paths built from request
 * input.
 */
package hu.ralsaria.converter.integration;

import hu.ralsaria.converter.jsf.GenUtil;
import hu.ralsaria.converter.jsf.Version;
import hu.ralsaria.converter.jsf.util.JsfUtil;
import hu.ralsaria.engine.logic.ConverterMessage;
import hu.ralsaria.engine.logic.ConverterMessageType;
import hu.ralsaria.engine.logic.ConverterMessages;
import hu.ralsaria.engine.logic.Engine;
import hu.ralsaria.engine.logic.EngineConfig;
import hu.ralsaria.engine.utils.UploadedFileWrapper;
import hu.ralsaria.engine.utils.UtilType;
import hu.ralsaria.engine.utils.XLSXFileEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.xml.ws.WebServiceContext;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.io.IOUtils;

@WebService(serviceName = "ConverterWS")
public class ConverterWS {   
    /**
     * Per-request context injected by the container; convert reads the servlet context from its
     * message context under the standard JAX-WS key, and all settings come from that context's
     * init parameters.
     */
    @Resource
    private WebServiceContext context;
    /**
     * These are init-parameter names, not values: the directory keys give SMB base URLs, and the
     * prefix keys give strings that callers may put in front of paths.
     */
    public static final String FILESHARE_DIRECTORY = "hu.ralsaria.datex.FILESHAREDIR";
    public static final String LOGSHARE_DIRECTORY = "hu.ralsaria.datex.LOGSHAREDIR";
    public static final String FILESHARE_PREFIX = "hu.ralsaria.datex.FILESHAREPREFIX";
    public static final String LOGSHARE_PREFIX = "hu.ralsaria.datex.LOGSHAREPREFIX";
    /**
     * A log line is status;input path plus source name;output path plus written name; and ends
     * with CRLF.
     */
    public static final String MSG_SEPARATOR = ";";
    public static final String MSG_VALID = "VALID";
    public static final String MSG_INVALID = "INVALID";
    public static final String SMB_USER_NAME = "hu.ralsaria.datex.SMBUSER";
    public static final String SMB_PASSWORD = "hu.ralsaria.datex.SMBPASSWORD";   
    /**
     * Stays empty until createEngine catches a FileNotFoundException. It then holds that
     * exception's message, which convert puts into its error response and getInvalidConfigdir
     * exposes.
     */
    private String invalidConfigdir = "";

    /**
     * Boolean.valueOf gives false for a missing or non-"true" parameter, so an absent VALIDATEXMLS
     * turns validation off. Returns null only when the Engine constructor throws
     * FileNotFoundException.
     */
    private Engine createEngine(ServletContext servlet)
    {
        Engine engine = null;
        
        try
        {
            engine = new Engine(new EngineConfig()
                    .setConfigDir(servlet.getInitParameter("hu.ralsaria.datex.CONFIGDIR"))
                    .setValidateXML(Boolean.valueOf(servlet.getInitParameter("hu.ralsaria.datex.VALIDATEXMLS")))
                    .setDisablecaching(Boolean.valueOf(servlet.getInitParameter("hu.ralsaria.datex.DISABLEEXCELCACHE")))
                    .setUsingCTTable(Boolean.valueOf(servlet.getInitParameter("hu.ralsaria.datex.CTTABLE"))));
        } 
        catch (FileNotFoundException e)
        {
            // When this happens the engine stays null and the returned value is null; convert then
            // answers with this message.
            invalidConfigdir = e.getMessage();
        }
        
        return engine;
    }
    
    @WebMethod(operationName = "convert")
    public ConverterWSResponse convert(@WebParam(name = "type") String type, @WebParam(name = "input") String input, @WebParam(name = "output") String output) {
        
        Logger.getLogger(ConverterWS.class.getName()).log(Level.INFO, "Received WS request - type [{0}] input [{1}] output[{2}]", new Object[]{type, input, output});
        
        ServletContext servletContext = (ServletContext) context.getMessageContext().get("javax.xml.ws.servlet.context");
        
        // A null engine means the config directory could not be read, so the request ends before
        // any share is touched.
        Engine engine = createEngine(servletContext);
        if (engine == null) {
            return new ConverterWSResponse("Invalid configdir: " + invalidConfigdir, "");
        }
        
        String fileshare = servletContext.getInitParameter(FILESHARE_DIRECTORY);
        String logshare = servletContext.getInitParameter(LOGSHARE_DIRECTORY);
        String fileshareprefix = servletContext.getInitParameter(FILESHARE_PREFIX);
        String logshareprefix = servletContext.getInitParameter(LOGSHARE_PREFIX);                        
        String smbuser = servletContext.getInitParameter(SMB_USER_NAME);
        String smbpass = servletContext.getInitParameter(SMB_PASSWORD);                
        String user = smbuser + ":" + smbpass;
        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(user);
        
        // One GenUtil per engine util, in the engine's order; the name matching below takes the
        // first match, so that order decides when two utils would match.
        List<GenUtil> Utiles = new ArrayList<>();
        for (UtilType u : engine.getUtils().getUtils()) {
            Utiles.add(new GenUtil(u));
        }
        // Messages are collected here and passed to the engine, but the response does not carry
        // them.
        ConverterMessages converterMessages = new ConverterMessages(true);
        // oinput and ooutput are the paths written into the log. Example: with prefix "P:\"
        // configured, a request "p:\in\" gives input "in\" for the share lookup and oinput
        // "P:\in\", so the prefix is matched without case and restored in its configured casing.
        // Without a match, both keep the request value.
        String oinput = input;
        String ooutput = output;
        if(fileshareprefix != null && !fileshareprefix.isEmpty())
        {
            if(input.toLowerCase().startsWith(fileshareprefix.toLowerCase()))
            {
                input = input.substring(fileshareprefix.length());
                oinput = fileshareprefix + input;
            }
            if(output.toLowerCase().startsWith(fileshareprefix.toLowerCase()))
            {
                output = output.substring(fileshareprefix.length());
                ooutput = fileshareprefix + output;
            }
        }
        
        //Read files (Datex-T,Excel, Teljes mappán keresztül):            
        SmbFile inputdir;
        
        try
        {
        // Input is resolved relative to the share URL. Output is joined by plain concatenation,
        // the same string later given to writeEntry and writeXML, so the check tests the location
        // the writes use.
        inputdir = new SmbFile(fileshare, input,auth);
        SmbFile shareRoot = new SmbFile(fileshare, auth);
        if (!isWithin(shareRoot, inputdir))
        {
            return new ConverterWSResponse("Invalid path: fileshare[" + fileshare + "] input[" + input + "]", "");
        }
        if (!isWithin(shareRoot, new SmbFile(fileshare + output, auth)))
        {
            return new ConverterWSResponse("Invalid path: fileshare[" + fileshare + "] output[" + output + "]", "");
        }
        } catch (MalformedURLException ex)
        {
            Logger.getLogger(ConverterWS.class.getName()).log(Level.SEVERE, null, ex);
            
            return new ConverterWSResponse("MalformedURL: fileshare[" + fileshare + "] input[" + input + "]", "");
        }
        
         SmbFile[] files;
         
         Logger.getLogger(ConverterWS.class.getName()).log(Level.INFO, "Checking input directory [" + inputdir.getCanonicalPath() + "] files: ");
         
        try
        {
            // Lists one level only; subfolders are skipped below, so files nested inside them are
            // not converted.
            files = inputdir.listFiles();
        } catch (SmbException ex)
        {
            Logger.getLogger(ConverterWS.class.getName()).log(Level.SEVERE, null, ex);
            
            return new ConverterWSResponse("SMB Exception: " + ex.getMessage(), "");
        }

        if (files != null) {
            for (SmbFile dfile : files) {
                 Logger.getLogger(ConverterWS.class.getName()).log(Level.INFO, "\t: " + dfile.getName());
                
                try
                {                
                if (!dfile.isDirectory()) {
                    // The MIME type is looked up from the file name through the servlet context.
                    UploadedFileWrapper file = new UploadedFileWrapper(dfile, servletContext.getMimeType(dfile.getName()));

                    String name = file.getFileName();
                    Logger.getLogger(ConverterWS.class.getName()).log(Level.INFO, MessageFormat.format("Uploaded file: {0}", file.getFileName() + " => " + name));

                    String lname = name.toLowerCase();
                    // File type is decided by the name. An XLSX file must start with its util's
                    // name in its first six characters. An XML file must start with the util's XML
                    // prefix plus "_" in its first two or three characters, so only one- or
                    // two-character prefixes can match. A shorter name is taken whole.
                    String filternameIfXlsx = lname.substring(0, Math.min(6, lname.length()));
                    String filternameIfXml = lname.substring(0, Math.min(2, lname.length()));
                    String filternameIfXmlLong = lname.substring(0, Math.min(3, lname.length()));

                    // The extension test ignores case because lname is lowercased. A .xlsx or .xml
                    // file whose prefix matches no util is skipped without a message; only other
                    // extensions add an error message.
                    if (lname.endsWith(".xlsx")) {
                        GenUtil c = Utiles.stream().filter(a -> (a.getName().toLowerCase().equals(filternameIfXlsx))).findFirst().orElse(null);
                        if (c != null) {
                            c.getXLSXS().add(file);
                            Logger.getLogger(ConverterWS.class.getName()).log(Level.INFO, name + " típus: " + c.getName().toUpperCase() + " XLSX");
                            converterMessages.add(new ConverterMessage("Feltöltve: " + name + " => " + c.getName().toUpperCase() + " XLSX", ConverterMessageType.SUCCESS));
                        }
                    } else if (lname.endsWith(".xml")) {
                        // Example: util prefix "DT" gives "dt_"; for "DT_a.xml" the
                        // three-character filter "dt_" matches, while the two-character "dt" does
                        // not.
                        GenUtil c = Utiles.stream().filter(a
                                -> ((((a.getXML_Prefix().toLowerCase() + "_").equals(filternameIfXml)))
                        || (a.getXML_Prefix().toLowerCase() + "_").equals(filternameIfXmlLong)
                        )).findFirst().orElse(null);
                        if (c != null) {
                            c.getXMLS().add(file);
                            Logger.getLogger(ConverterWS.class.getName()).log(Level.INFO, name + " típus: " + c.getName().toUpperCase() + " XLSX");
                            converterMessages.add(new ConverterMessage("Feltöltve: " + name + " => " + c.getName().toUpperCase() + " XLSX", ConverterMessageType.SUCCESS));
                        }
                    } else {
                        converterMessages.add(new ConverterMessage("Ismeretlen névkonvenció: " + name, ConverterMessageType.ERROR));
                        Logger.getLogger(ConverterWS.class.getName()).log(Level.INFO, name + " típus: ismeretlen");                        
                    }
                }
                } catch (SmbException ex)
                {
                    Logger.getLogger(ConverterWS.class.getName()).log(Level.SEVERE, null, ex);
                    
                    return new ConverterWSResponse("SMB Exception: " + ex.getMessage(), "");
                }
            }
        }
        
        boolean error = false;
           
        // Log name is the millisecond time, "_", a random number from 0 to 9999 and ".txt", for
        // example "12345_678.txt". The name is returned to the caller, who finds the file on the
        // log share.
        String logname = System.currentTimeMillis() + "_"  + ((int)(Math.random() * 10000)) + ".txt";
        SmbFile log;
        try
        {
            log = new SmbFile(logshare, logname, auth);
        } catch (MalformedURLException ex)
        {
            Logger.getLogger(ConverterWS.class.getName()).log(Level.SEVERE, null, ex);
            
            return new ConverterWSResponse("MalformedURL: fileshare[" + logshare + "] input[" + logname + "]", "");
        }            
        
        // The writer stays open through every conversion so both helpers append to one file. Any
        // IOException in this block closes it and ends the request with an IO message, keeping the
        // lines already written.
        try (OutputStreamWriter fw = new OutputStreamWriter(log.getOutputStream()))
        {            
        
        for (GenUtil c : Utiles) {
            if (!c.getXMLS().isEmpty()) {
                // Each util's XMLs go to the engine as one batch, named
                // msgType_date_millis_random.xlsx.
                Collection<XLSXFileEntry> xlsxs = engine.convertXMLsToXLSXs(c.getXMLS(), c.getMsgType() + "_" + JsfUtil.getDateYYYYMMDD()+ "_" + System.currentTimeMillis() + "_" + ((int)(Math.random() * 10000)) + ".xlsx", true, converterMessages, c.getMsgType(), Version.getVersion());

                // writeEntry returns true on success, hence the negation. It also drops entries
                // whose copy failed, so the loop below logs only copied or empty entries.
                if (!writeEntry(xlsxs, fileshare + output, auth)) {
                    error = true;
                    Logger.getLogger(ConverterWS.class.getName()).log(Level.INFO, " Error: " + c.getName().toUpperCase() + " XML");
                }
                
                for (XLSXFileEntry entry : xlsxs) {
                    for (String src : entry.getSources()) {
                        // Status comes from the "INVALID" name prefix, with one line per source; a
                        // workbook built from three XMLs yields three lines.
                        if (entry.getFilename().startsWith("INVALID")) {                                                        
                             fw.write(MSG_INVALID + MSG_SEPARATOR + oinput + src + MSG_SEPARATOR + ooutput + entry.getFilename() + MSG_SEPARATOR + "\r\n");                            
                        } else {                            
                            fw.write(MSG_VALID + MSG_SEPARATOR + oinput + src + MSG_SEPARATOR + ooutput + entry.getFilename() + MSG_SEPARATOR + "\r\n");                            
                        }
                    }
                }
            }
            if (!c.getXLSXS().isEmpty()) {
                for (UploadedFileWrapper file : c.getXLSXS()) {
                    // Each workbook is converted separately into a local zip of XML files.
                    File xmls = engine.convertXLSXToXMLsv2(file, converterMessages, c.getMsgType());

                    // Unlike writeEntry, writeXML returns true on error, so there is no negation
                    // here.
                    if (writeXML(xmls, fileshare + output, fw, ooutput, oinput, file.getFileName(), auth)) {
                        error = true;
                        Logger.getLogger(ConverterWS.class.getName()).log(Level.INFO, " Error: " + c.getName().toUpperCase() + " XLSX");
                    }                    
                }
            }
        }
        
        fw.flush();
        
        } catch (IOException ex)
        {
            Logger.getLogger(ConverterWS.class.getName()).log(Level.SEVERE, null, ex);
            
            return new ConverterWSResponse("IO Exception: " + ex.getMessage(), "");
        }

        // The log-share prefix is used only in this message, not in the returned log name.
        Logger.getLogger(ConverterWS.class.getName()).log(Level.INFO, "WS response: status[{0}] log[{1}",new Object[]{(error)?"1":"0",((logshareprefix==null)?logname:logshareprefix + logname  + "]")});
        
        // "1" when any batch failed or produced INVALID output, otherwise "OK". Earlier failures
        // return a message with an empty log name instead.
        return new ConverterWSResponse((error)?"1":"OK", logname);        
    }

    // Extracts the zip entries to the output share and writes a log line for each; returns true on error
    boolean writeXML(File zip, String output, Writer fw, String ooutput, String oinput, String src, NtlmPasswordAuthentication auth){

        boolean error = false;
        
        // The zip is read once, front to back; each entry is written to the output share and
        // logged in the same pass.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {

            //get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();

            byte[] buffer = new byte[250];

            SmbFile outputDir = new SmbFile(output, auth);

            while(ze!=null){
           
                // Checked before directories are skipped, so any entry whose name starts with
                // "INV" marks an error, and the same test picks the INVALID log status below.
                if(ze.getName().startsWith("INV"))
                    error = true;
                
                if (ze.isDirectory()) {
                    ze = zis.getNextEntry();
                    continue;
                }
                
                String fileName = ze.getName();
                SmbFile newFile = new SmbFile(output, fileName, auth);
                // An entry that resolves outside the output folder is neither written nor logged,
                // but it still makes the result an error.
                if (!isWithin(outputDir, newFile)) {
                    Logger.getLogger(ConverterWS.class.getName()).log(Level.SEVERE, "Zip entry outside of output directory: {0}", fileName);
                    error = true;
                    ze = zis.getNextEntry();
                    continue;
                }
                // Invalid rows come in the zip's INVALID folder, which the output folder may not have yet.
                SmbFile folder = new SmbFile(newFile.getParent(), auth);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                try (SmbFileOutputStream fos = new SmbFileOutputStream(newFile)) {
                    int len;
                    // read returns -1 at the end of the current entry, so this copies exactly one
                    // entry; the 250-byte buffer only limits each chunk.
                    while ((len = zis.read(buffer)) > 0) 
                    {
                        fos.write(buffer, 0, len);
                    }
                }

                if(ze.getName().startsWith("INV"))
                    fw.write( MSG_INVALID + MSG_SEPARATOR + oinput + src + MSG_SEPARATOR + ooutput + ze.getName() + MSG_SEPARATOR + "\r\n");
                else
                    fw.write( MSG_VALID + MSG_SEPARATOR + oinput + src + MSG_SEPARATOR + ooutput + ze.getName() + MSG_SEPARATOR + "\r\n");
              
                ze = zis.getNextEntry();
            }

            zis.closeEntry();       

        }catch(IOException ex){
             Logger.getLogger(ConverterWS.class.getName()).log(Level.SEVERE, null, ex);
             
             error = true;
        }  

        return error;
    }    
    
    /**
     * Copies each non-empty converted workbook to the output folder. The temporary local file is
     * deleted whether or not the copy worked. An entry that could not be copied is removed from
     * xlsxs, so no log line names it. The return value is false when a copy failed or a non-empty
     * entry is named "INVALID...".
     */
    boolean writeEntry(Collection<XLSXFileEntry> xlsxs, String output, NtlmPasswordAuthentication auth) {
        List<XLSXFileEntry> failed = new ArrayList<>();
        // Empty entries are not copied or deleted here. They stay in xlsxs, so convert still logs
        // their sources.
        xlsxs.stream().filter((entry) -> !(entry.isEmpty())).forEach((entry) -> {
            try (FileInputStream in = new FileInputStream(entry.getXlsx());
                    SmbFileOutputStream out = new SmbFileOutputStream(new SmbFile(output, entry.getFilename(), auth))) {
                IOUtils.copy(in, out);
            } catch (IOException ex) {
                Logger.getLogger(ConverterWS.class.getName()).log(Level.SEVERE, null, ex);
                failed.add(entry);
            } finally {
                // Runs even when the output stream could not be opened, so the local file never
                // outlives this call.
                entry.getXlsx().delete();
            }
        });
        xlsxs.removeAll(failed);
        
        // Example: entries "A.xlsx" copied and "INVALID_B.xlsx" copied, both non-empty, give
        // false, as does any failed copy. An empty "INVALID..." entry alone does not.
        return failed.isEmpty() && xlsxs.stream().noneMatch((entry) -> (!entry.isEmpty() && entry.getFilename().startsWith("INVALID")));
    }

    private static boolean isWithin(SmbFile base, SmbFile target)
    {
        // Both paths are lowercased, so paths differing only in case count as the same.
        String b = base.getCanonicalPath().toLowerCase();
        String t = target.getCanonicalPath().toLowerCase();
        if (!b.endsWith("/")) {
            b = b + "/";
        }
        return t.startsWith(b) || (t + "/").equals(b);
    }

    /**
     * Returns the message saved by the last failed createEngine call, or an empty string if none
     * failed.
     */
    public String getInvalidConfigdir()
    {
        return invalidConfigdir;
    }
}
