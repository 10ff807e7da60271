/*
 * Lists the regular files in the doc, sample and xsd subfolders of the configured directory, each
 * with its SHA-256 hex digest. It streams a chosen file back by its index in the matching list.
 * init builds the three lists once per view. The index getters rebuild the path from the name
 * stored at that index, so an index is only meaningful against the listing taken at init.
 */
package hu.ralsaria.converter.jsf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

import org.apache.commons.codec.digest.DigestUtils;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

@Named("download")
@ViewScoped
public class Download implements Serializable {
        /**
         * Each element is a two-item array: the file name, then its SHA-256 hex digest or "NA".
         */
        private List<String[]> docs;
        private List<String[]> xsds;
        private List<String[]> samples ;
        String configdirpar;
        
        /**
         * Reads the whole file through DigestUtils and returns lowercase hex. Any read failure is
         * logged and gives "NA", and the stream is closed in finally on both paths.
         */
        String getSHA256(File file) {
          FileInputStream fis=null;
        
        try {
            fis = new FileInputStream(file);
            String md5 = DigestUtils.sha256Hex(fis);
            return md5;
        } catch (IOException ex) {
            Logger.getLogger(Download.class.getName()).log(Level.SEVERE, null, ex);

        } finally {
            if (fis!=null){
                try {
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(Download.class.getName()).log(Level.SEVERE, null, ex);
                    }

            }
        }
        return "NA";
        }
        @PostConstruct
        public void init() {
                 configdirpar = FacesContext.getCurrentInstance().getExternalContext().getInitParameter("hu.ralsaria.datex.CONFIGDIR");
                File folder=new File(configdirpar,"doc");
                // listFiles returns null when the folder is missing or is not a directory, and the
                // list field then stays null.
                File[] files = folder.listFiles();
                if (files!=null){
                   // Directories are skipped, so the list may end up shorter than the capacity
                   // given here.
                   docs = new ArrayList(files.length);
                    for (File dfile :files) {
                        if (!dfile.isDirectory()) {
                         
                                docs.add(new String[]{dfile.getName(),getSHA256(dfile)});                   
                        }
                    }
                } 
                folder=new File(configdirpar,"sample");
                files = folder.listFiles();
                if (files!=null){
                   samples = new ArrayList(files.length);
                    for (File dfile :files) {
                        if (!dfile.isDirectory()) {                        
                                samples.add(new String[]{dfile.getName(),getSHA256(dfile)});                   
                        }
                    }
                } 
                folder=new File(configdirpar,"xsd");
                 files = folder.listFiles();
                if (files!=null){
                   xsds = new ArrayList(files.length);
                    for (File dfile :files) {
                        if (!dfile.isDirectory()) {                              
                                xsds.add(new String[]{dfile.getName(),getSHA256(dfile)});                   
                        }
                    }
                } 
        }
        /**
         * The index selects a name from docs. An index out of range throws
         * IndexOutOfBoundsException from ArrayList.get, since only FileNotFoundException is
         * caught.
         */
        public StreamedContent getDoc(int index) {
        try {
           StreamedContent res=getStreamedContent(configdirpar+File.separator+"doc",docs.get(index)[0]);
           
           return res;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Download.class.getName()).log(Level.SEVERE, "Could not find DOC file", ex);
        }
        return null;
        }
        public StreamedContent getXsd(int index) {
        try {
           StreamedContent res=getStreamedContent(configdirpar+File.separator+"xsd",xsds.get(index)[0]);           
           return res;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Download.class.getName()).log(Level.SEVERE, "Could not find XSD file", ex);
        }
        return null;
        }
        public StreamedContent getSample(int index) {
        try {
           StreamedContent res=getStreamedContent(configdirpar+File.separator+"sample",samples.get(index)[0]);          
           return res;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Download.class.getName()).log(Level.SEVERE, "Could not find sample file", ex);
        }
        return null;
        }
        /**
         * The content type comes from the container's MIME mapping for the file name, and that
         * lookup returns null for an unknown extension. FileNotFoundException is passed to the
         * callers, which log it and return null.
         */
        public StreamedContent getStreamedContent(String dir,String filename) throws FileNotFoundException {                               
        File file = new File(dir, filename);
        String contentType = FacesContext.getCurrentInstance().getExternalContext().getMimeType(file.getAbsolutePath()); 
        return new DefaultStreamedContent(new FileInputStream(file), contentType, filename);    
        }

        public List<String[]> getDocs() {
                return docs;
        }

        public List<String[]> getXsds() {
                return xsds;
        }

        public List<String[]> getSamples() {
                return samples;
        }
}
