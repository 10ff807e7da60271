package hu.ralsaria.converter.jsf.util;

import hu.ralsaria.engine.utils.DateUtil;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

/**
 * Messages for the current FacesContext and the date used in generated file names.
 */
public class JsfUtil {

    public static String getDateYYYYMMDD() {
        return DateUtil.getDateYYYYMMDD();
    }

    public static void addSuccessMessage(String msg) {
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, msg, msg));
    }

    public static void addErrorMessage(Exception ex, String defaultMsg) {
        String msg = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : defaultMsg;
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, defaultMsg, msg));
    }
}
