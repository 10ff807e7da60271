/*
 * JAXB-bound description of one utility type, read from a UtilType element. Its fields carry the
 * config, XSD, prefix, message-type and date settings plus two optional flags, and BaseUtils picks
 * an entry by its MsgType.
 */
package hu.ralsaria.engine.utils;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UtilType")
@XmlAccessorType(XmlAccessType.FIELD)
public class UtilType {
    
    /**
     * With FIELD access each field maps to a child element of the same name, so renaming a field
     * changes the XML it reads; for example, ConfigName is read from a ConfigName element.
     */
    String name;
    String ConfigName;
    String XSDFileName;
    String SAM_Name;
    String XML_Prefix;
    String MsgType;
    String XML_Date;
    /**
     * Boolean rather than boolean, so a missing element leaves null, and callers that unbox it
     * must handle that case.
     */
    Boolean XML_sender;
    Boolean attributes;
    String attachmentPostfix;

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

    public String getXML_Date() {
        return XML_Date;
    }

    public void setXML_Date(String XML_Date) {
        this.XML_Date = XML_Date;
    }

    public Boolean getXML_sender() {
        return XML_sender;
    }

    public void setXML_sender(Boolean XML_sender) {
        this.XML_sender = XML_sender;
    }

    /**
     * Returns the wrapper value, which is null when the element was absent, even though the setter
     * takes a primitive.
     */
    public Boolean isAttributes() {
        return attributes;
    }

    public void setAttributes(boolean attributes) {
        this.attributes = attributes;
    }

    public String getAttachmentPostfix() {
        return attachmentPostfix;
    }

    public void setAttachmentPostfix(String attachmentPostfix) {
        this.attachmentPostfix = attachmentPostfix;
    }
    
    
}
