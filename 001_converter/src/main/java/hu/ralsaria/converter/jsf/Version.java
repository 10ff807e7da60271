/*
 * Gathers version strings for an about page. It reads the version element from each converter's
 * mapping XML, the second line of XSD and sample files, and the versions of the runtime libraries.
 * Every file lookup is cached for the life of the view-scoped bean, and that includes failures,
 * which are stored as "N/A " or "NA " text and so are not retried. Reads first check a map without
 * locking and then, on a miss, call a synchronized method that checks again before it touches the
 * file. Which converters appear comes from UtilConfig.xml, which JAXB unmarshals when the bean is
 * built.
 */
package hu.ralsaria.converter.jsf;

import hu.ralsaria.converter.jsf.util.JsfUtil;
import hu.ralsaria.engine.logic.Engine;
import hu.ralsaria.engine.logic.XMLUtil;
import hu.ralsaria.engine.utils.BaseUtils;
import hu.ralsaria.engine.utils.UtilType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.omnifaces.util.Faces;
import org.primefaces.config.PrimeEnvironment;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@Named("version")
@ViewScoped
public class Version implements Serializable {

	final static String version = "2020.12.22. V1.0.7 Web";
	String configdirpar;
	XMLUtil util;
	/**
	 * Maps a config file name to its version text or to its cached error text.
	 */
	final Map<String, String> fileVersion = new HashMap<>();
	/**
	 * Maps a key made of directory, file and line number to the line text or to its cached error
	 * text.
	 */
	final Map<String, String> fileLine = new HashMap<>();

	public Version() throws ParserConfigurationException {
		util = new XMLUtil(Engine.getPrefixes());
		// Must name the directory that holds the config and xsd subfolders, because every file
		// path below is resolved against it.
		configdirpar = FacesContext.getCurrentInstance().getExternalContext()
				.getInitParameter("hu.ralsaria.datex.CONFIGDIR");

	}

  /**
   * Checks the cache again inside the lock, so two callers that both missed in getVersionFromXML
   * parse the file only once.
   */
  private synchronized String getVersionFromXMLSynchronized(String configFile) {
    String version = fileVersion.get(configFile);
    if (version != null)
      return version;
    Document xml;
    File file = new File(configdirpar, "config" + File.separator + configFile);
    try (InputStream is = new FileInputStream(file)) {
      xml = util.parse(is, file.getAbsolutePath() + File.separator + file.getName());
    } catch (SAXException | IOException ex) {
		Logger.getLogger(Converter.class.getName()).log(Level.SEVERE, null, ex);
      // Unlike an XPath failure, a parse failure or missing file also shows an error message to
      // the user.
      JsfUtil.addErrorMessage(ex,"Belső hiba: konfigurációs XML parsolása" + configFile + ": " + ex.getLocalizedMessage());
      String ret = "N/A "+ex.getLocalizedMessage();
      fileVersion.put(configFile,ret);
      return ret;
    }
    
    try {
      String ret = util.getStringByXPath(xml, "/cnv:mapping/cnv:version/text()");
      fileVersion.put(configFile,ret);
      return ret;
    } catch (TransformerException ex) {
		Logger.getLogger(Version.class.getName()).log(Level.SEVERE, null, ex);
      String ret = "N/A "+ex.getLocalizedMessage();
      fileVersion.put(configFile,ret);
      return ret;
    }
  }


  private String  getVersionFromXML(String configFile) {
    String version = fileVersion.get(configFile);
    if (version != null)
      return version;
    return getVersionFromXMLSynchronized(configFile);
  }

  private synchronized String  getLineFromFileSynchronized(String directory, String filestr, int line, String key) {
    String rline = fileLine.get(key);
    if (rline != null)
      return rline;
    // Open the file
    File file = new File(configdirpar, directory + File.separator + filestr);
    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
      for (int i = 0; i < line; i++) {
        if (br.readLine() == null) {
          rline = "NA "+"["+line+" > "+i+"]";
          fileLine.put(key, rline);
          return rline;
        }
      }
      // look for the wanted line
      String sline = br.readLine();
      if (sline == null) {
        rline = "NA "+"["+line+"]";
        fileLine.put(key, rline);
        return rline;
      }
      // if line contains <!-- -->, strip them them out
      rline = sline.replace("<!--","").replace("-->","");
      fileLine.put(key, rline);
      return rline;
    } catch (IOException ex) {
		Logger.getLogger(Version.class.getName()).log(Level.SEVERE, null, ex);
      rline = "N/A "+ex.getLocalizedMessage();
      fileLine.put(key,rline);
      return rline;
    }
  }
  private String  getLineFromFile(String directory,String filestr, int line) {
    // With a Unix separator, the key for the converter XSD is "xsd/xml2xlsxconfig.xsd/1".
    String key = directory+File.separator+filestr+File.separator+Integer.toString(line);
    String rline = fileLine.get(key);
    if (rline != null)
      return rline;
    return getLineFromFileSynchronized(directory,filestr,line,key);
  }

    public String getAppVersion() {
        return version;
    }

	public String getConverterXSDVersion() {
		return getLineFromFile("xsd", "xml2xlsxconfig.xsd", 1);
	}


	/**
	 * Builds five fixed label and version pairs. If the JSF package manifest has no implementation
	 * data, the concatenation yields "null null".
	 */
	public List<String[]> getLibversions() {
		List<String[]> versions = new ArrayList<>(10);;// JSF, PF, Java, Server;
		Package pkg = FacesContext.class.getPackage();
		versions.add(new String[]{"JSF", pkg.getImplementationTitle() + " " + pkg.getImplementationVersion()});
		versions.add(new String[]{"PrimeFaces", new PrimeEnvironment(FacesContext.getCurrentInstance()).getBuildVersion()});
		versions.add(new String[]{"Java", System.getProperty("java.version")});
		versions.add(new String[]{"Server", Faces.getServerInfo()});
		versions.add(new String[]{"Engine", "2020.12.22. V1.0.7"});
		return versions;
	}

	/**
	 * Runs before the constructor body, so GetListOfUtils reads the config directory parameter
	 * itself rather than relying on configdirpar.
	 */
	private BaseUtils listOfUtils = GetListOfUtils();


    /**
     * Catches every exception, including a missing FacesContext, a missing file or a JAXB error,
     * and returns null. getVersions then lists only the converter XSD.
     */
    private BaseUtils GetListOfUtils() {
        BaseUtils baseUtils = null;
        try {
            String configdir = FacesContext.getCurrentInstance().getExternalContext()
                    .getInitParameter("hu.ralsaria.datex.CONFIGDIR");
            ;
            try (InputStream in = new FileInputStream(new File(configdir, "UtilConfig.xml"))) {
                JAXBContext jaxbContext = JAXBContext.newInstance(BaseUtils.class);
                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                baseUtils = (BaseUtils) jaxbUnmarshaller.unmarshal(in);
            }

        } catch (Exception ex) {
            Logger.getLogger(Engine.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
        }
        return baseUtils;
    }

    public String GetUtilVer(UtilType u) {
        return getVersionFromXML(u.getConfigName());
    }

    public String getUtilSsampleVersion(UtilType u) {
    return getLineFromFile("config", u.getSAM_Name(), 1);
  }

    public String getUtilXSDVersion(UtilType u) {
        return getLineFromFile("xsd", u.getXSDFileName(), 1);
    }

    /**
     * Returns one converter XSD row, then three rows per configured converter in the order config,
     * xsd, sample. Each row triggers a cached file read on first use.
     */
    public List<String[]> getVersions() {
        List<String[]> versions = new ArrayList<>(20);
        versions.add(new String[]{"Converter xsd", getConverterXSDVersion()});
        if (listOfUtils != null) {
            for (UtilType ut : listOfUtils.getUtils()) {
                versions.add(new String[]{ut.getName() + " config", GetUtilVer(ut)});
                versions.add(new String[]{ut.getName() + " xsd", getUtilXSDVersion(ut)});
                versions.add(new String[]{ut.getName() + " sample", getUtilSsampleVersion(ut)});
            }
        }
        return versions;
    }

  public static String getVersion() {
    return version;
  }


}
