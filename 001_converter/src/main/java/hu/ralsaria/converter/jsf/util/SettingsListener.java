package hu.ralsaria.converter.jsf.util;

import hu.ralsaria.converter.jsf.Converter;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.event.SystemEvent;
import javax.faces.event.SystemEventListener;

/**
 * Reads Converter's static page settings while the application starts, when a FacesContext is at
 * hand. ConverterWS reaches them through GenUtil outside any faces request, where they could not
 * be read.
 */
public class SettingsListener implements SystemEventListener {

    @Override
    public void processEvent(SystemEvent event) {
        Logger.getLogger(SettingsListener.class.getName()).log(Level.INFO, "{0}, check before convert: {1}", new Object[]{Converter.TITLE, Converter.needsCheckBeforeConvert});
    }

    @Override
    public boolean isListenerForSource(Object source) {
        return true;
    }
}
