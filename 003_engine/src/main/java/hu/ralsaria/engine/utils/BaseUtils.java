/*
 * JAXB-bound root holding the list of UtilType entries read from the BaseUtils element, with a
 * lookup that picks one entry by its message type.
 */
package hu.ralsaria.engine.utils;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "BaseUtils")
@XmlAccessorType(XmlAccessType.FIELD)
public class BaseUtils {
    
    @XmlElement(name = "UtilType")
    private List<UtilType> utils;
    
    public List<UtilType> getUtils() {
        return utils;
    }

    public void setUtils(List<UtilType> utils) {
        this.utils = utils;
    }

    
    /**
     * Linear scan that returns the first entry whose MsgType equals messageType, or null if none
     * matches; utils must be set before calling.
     */
    public UtilType GetUtilByType(String messageType) {
        return utils.stream().filter(util -> util.MsgType.equals(messageType)).findFirst().orElse(null);
    }
    
    
}
