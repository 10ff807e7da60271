/*
 * Keeps one converter's settings, copied once from a UtilType, together with the XML and XLSX
 * files uploaded for it and two flags that enable its conversion buttons. The flags depend on
 * Converter.needsCheckBeforeConvert. When that is false, the flags start true, Clear leaves them
 * alone and both setters ignore every call, so conversion stays enabled. When it is true, the
 * flags start false and Clear resets them to false. Files are dropped by index, which logs the
 * file and shows a JSF success message.
 */
package hu.ralsaria.converter.jsf;

import hu.ralsaria.converter.jsf.util.JsfUtil;
import hu.ralsaria.engine.utils.UploadedFileWrapper;
import hu.ralsaria.engine.utils.UtilType;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.primefaces.model.file.UploadedFile;

public class GenUtil implements Serializable {

	String name; //converter neve
	String ConfigName; // Konfig fájl neve
	String XSDFileName; //Az xsd neve
	String SAM_Name; //A sablon neve
	String XML_Prefix; //Konvertale utáni prefix
	String MsgType; //XML msg tipusa
	List<UploadedFileWrapper> XMLS;// Feltöltött file-ok
	List<UploadedFileWrapper> XLSXS;
	/**
	 * Starts false when Converter.needsCheckBeforeConvert is set, and otherwise stays true for the
	 * object's whole life.
	 */
	boolean enabledXMLConversion;//ha az alkalmazás figyeli, hogy az XML konverálva legyen, akkor le van tiltva a konverálás gomb
	boolean enabledXLSXConversion;//ha az alkalmazás figyeli, hogy az XLSX konverálva legyen, akkor le van tiltva a konverálás gomb

	/**
	 * Takes name, config, XSD, sample, prefix and message type from utilType once, so later
	 * changes to utilType are not seen here.
	 */
	public GenUtil(UtilType utilType) {
		name = utilType.getName();
		ConfigName = utilType.getConfigName();
		XSDFileName = utilType.getXSDFileName();
		SAM_Name = utilType.getSAM_Name();
		XML_Prefix = utilType.getXML_Prefix();
		MsgType = utilType.getMsgType();
		XMLS = new ArrayList<>();
		XLSXS = new ArrayList<>();
		if (Converter.needsCheckBeforeConvert) {
			enabledXMLConversion = false;
			enabledXLSXConversion = false;
		} else {
			enabledXMLConversion = true;
			enabledXLSXConversion = true;
		}

	}

	/**
	 * Empties both upload lists, and resets the flags only when a check is required, so the
	 * buttons stay disabled until the check sets them again.
	 */
	public void Clear() {
		XMLS.clear();
		XLSXS.clear();
		if (Converter.needsCheckBeforeConvert) {
			enabledXMLConversion = false;
			enabledXLSXConversion = false;
		}
	}

	/**
	 * Uses a strict comparison: with a limit of 10, ten files are not an overload and eleven are.
	 */
	public boolean isXMLOverload() {
		return XMLS.size() > Converter.LARGE_TASK_LIMIT;
	}

	public boolean isXLSXOverload() {
		return XLSXS.size() > Converter.LARGE_TASK_LIMIT;
	}

	public void removeXmlFile(int index) {
		// List.remove throws IndexOutOfBoundsException for an index outside 0 to size-1, and then
		// nothing is logged or shown; the removed wrapper is used through the UploadedFile type.
		UploadedFile file = XMLS.remove(index);

		// Eliminar o arquivo de 'XMLS'
		Logger.getLogger(GenUtil.class.getName()).log(Level.INFO, MessageFormat.format("Removed XML file: {0}", file.getFileName()));
		JsfUtil.addSuccessMessage("Elvetve XML file: " + file.getFileName());
	}

	// Método para remover um arquivo do upload
	public void removeXlsxFile(int index) {
		UploadedFile file = XLSXS.remove(index);
		Logger.getLogger(GenUtil.class.getName()).log(Level.INFO, MessageFormat.format("Removed XLSX file: {0}", file.getFileName()));
		JsfUtil.addSuccessMessage("Elvetve XLSX file: " + file.getFileName());
	}

	public boolean isXmlAvailable() {
		return !XMLS.isEmpty();
	}

	public boolean isXLSXAvailable() {
		return !XLSXS.isEmpty();
	}

	/**
	 * Searches XMLS before XLSXS and returns the first exact, case-sensitive name match, or null
	 * when neither list holds the name.
	 */
	private UploadedFileWrapper seachforfile(String name) {
		for (UploadedFileWrapper item : XMLS) {
			if (item.getFileName().equals(name)) {
				return item;
			}
		}
		for (UploadedFileWrapper item : XLSXS) {
			if (item.getFileName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConfigName() {
		return ConfigName;
	}

	public void setConfigName(String ConfigName) {
		this.ConfigName = ConfigName;
	}

	public String getXSDFileName() {
		return XSDFileName;
	}

	public void setXSDFileName(String XSDFileName) {
		this.XSDFileName = XSDFileName;
	}

	public String getSAM_Name() {
		return SAM_Name;
	}

	public void setSAM_Name(String SAM_Name) {
		this.SAM_Name = SAM_Name;
	}

	public String getXML_Prefix() {
		return XML_Prefix;
	}

	public void setXML_Prefix(String XML_Prefix) {
		this.XML_Prefix = XML_Prefix;
	}

	public String getMsgType() {
		return MsgType;
	}

	public void setMsgType(String MsgType) {
		this.MsgType = MsgType;
	}

	/**
	 * Returns the list held by this object, so changes a caller makes to it are seen by the size
	 * checks and the remove methods.
	 */
	public List<UploadedFileWrapper> getXMLS() {
		return XMLS;
	}

	public void setXMLS(List<UploadedFileWrapper> XMLS) {
		this.XMLS = XMLS;
	}

	public List<UploadedFileWrapper> getXLSXS() {
		return XLSXS;
	}

	public void setXLSXS(List<UploadedFileWrapper> XLSXS) {
		this.XLSXS = XLSXS;
	}

	public boolean isEnabledXMLConversion() {
		return enabledXMLConversion;
	}

	/**
	 * Has effect only when a check before conversion is required, so the flag cannot be turned off
	 * when no check is needed.
	 */
	public void setEnabledXMLConversion(boolean enabledXMLConversion) {
		if (Converter.needsCheckBeforeConvert) {
			this.enabledXMLConversion = enabledXMLConversion;
		}
	}

	public boolean isEnabledXLSXConversion() {
		return enabledXLSXConversion;
	}

	public void setEnabledXLSXConversion(boolean enabledXLSXConversion) {
		if (Converter.needsCheckBeforeConvert) {
			this.enabledXLSXConversion = enabledXLSXConversion;
		}
	}

}
