/*
 * Drives a prompt for replacing one missing cell value. setFields opens a case: it resets the skip
 * and solved flags, stores the sheet, row, column, column description and message list, shows the
 * dialog and fires a "missingValue" event. A candidate passed to addNewValueForMissingValue is
 * validated through the column description. On success the case is marked solved and polling is
 * flagged for restart; on failure the dialog is shown again with the newest validation message.
 * setFields must run first, because coldesc and msgs are only set there.
 */
package hu.ralsaria.engine.logic;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

public class MissingValueData implements MissingDataHandler {

    private boolean visibleDialogToAddMissingData;
    private String missingDataMessage;
    private boolean wantToSkip;
    private boolean missingDataSolved;
    private boolean pollingNeedsRestart;
    private String newValueForMissingValue;
    private final PropertyChangeSupport pcsMissingValue = new PropertyChangeSupport(this);
    private String sheet;
    private int rowNum;
    private boolean log;
    private String column;
    private List<String> msgs;
    private XLSUtil xlsutil;
    private boolean caching;
    private Column coldesc;
    private Boolean xlsxToXml;

    /**
     * Skipping also hides the dialog; the solved flag is left unchanged.
     */
    @Override
    public void sendWantToSkip() {
        this.wantToSkip = true;
        this.visibleDialogToAddMissingData = false;
    }

    @Override
    public boolean isWantToSkip() {
        return wantToSkip;
    }

    @Override
    public boolean isSolved() {
        return this.missingDataSolved;
    }

    /**
     * Resets the candidate to an empty string, so a value from an earlier case cannot carry over
     * into this one.
     */
    public void setFields(String missingDataMessage, String sheet, int rowNum, boolean log, String column, List<String> msgs, XLSUtil xlsutil, Column coldesc, boolean xlsxToXml) {
        this.wantToSkip = false;
        this.missingDataSolved = false;
        this.missingDataMessage = missingDataMessage;
        this.newValueForMissingValue = "";
        this.sheet = sheet;
        this.rowNum = rowNum;
        this.log = log;
        this.column = column;
        this.msgs = msgs;
        this.xlsutil = xlsutil;
        this.caching = false; // a megadott kulcs-érték nem lesz cacheolva
        this.coldesc = coldesc;
        this.visibleDialogToAddMissingData = true;
        this.xlsxToXml = xlsxToXml;
        this.pollingNeedsRestart = false;
        firePropertyChange(false, true);
    }

    /**
     * true, ha nem missing! Azaz le lett cserélve érvényes értékre
     *
     * @return true- solved, false- not solved
     */
    private boolean isNotMissing() {
        return coldesc.checkValue(newValueForMissingValue, sheet, rowNum, true, column, msgs, xlsxToXml);
    }

    /**
     * On failure the last entry of msgs becomes the dialog text and is removed from the list,
     * which relies on checkValue having appended a message when it returns false; the event is
     * fired again so listeners show the dialog once more.
     */
    private void check() {
        if (isNotMissing()) {
            this.missingDataSolved = true;
            this.pollingNeedsRestart = true;
            missingDataMessage = "";
        } else {
            this.missingDataMessage = msgs.remove(msgs.size() - 1);
            this.visibleDialogToAddMissingData = true;
            firePropertyChange(false, true);
        }
    }

    /**
     * The dialog is hidden before validation, so it only reappears if check finds the value still
     * invalid.
     */
    public void addNewValueForMissingValue(String newValueForMissingValue) {
        this.newValueForMissingValue = newValueForMissingValue;
        visibleDialogToAddMissingData = false;
        check();
    }

    public boolean isPollingNeedsRestart() {
        return pollingNeedsRestart;
    }

    public void setPollingNeedsRestart(boolean pollingNeedsRestart) {
        this.pollingNeedsRestart = pollingNeedsRestart;
    }

    public boolean isVisibleDialogToAddMissingData() {
        return visibleDialogToAddMissingData;
    }

    public void setVisibleDialogToAddMissingData(boolean visibleDialogToAddMissingData) {
        this.visibleDialogToAddMissingData = visibleDialogToAddMissingData;
    }

    public String getMissingDataMessage() {
        return missingDataMessage;
    }

    public String getNewValueForMissingValue() {
        return newValueForMissingValue;
    }

    public void setNewValueForMissingValue(String newValueForMissingValue) {
        this.newValueForMissingValue = newValueForMissingValue;
    }

    public void setMissingDataSolved(boolean missingDataSolved) {
        this.missingDataSolved = missingDataSolved;
    }

    /**
     * The old and new values are always false and true, which differ, so PropertyChangeSupport
     * delivers the event on every call.
     */
    private void firePropertyChange(boolean oldValue, boolean newValue) {
        this.pcsMissingValue.firePropertyChange("missingValue", oldValue, newValue);
    }

    /**
     * Both this and isReferenceColumn delegate to coldesc, so setFields must have run before
     * either is called.
     */
    public List<KeyValuePair> getSelectableValues() {
        return this.coldesc.getValueList();
    }

    public boolean isReferenceColumn() {
        return this.coldesc.isReferenceColumn();
    }

    public void addPropertyChangeListenerMissingValue(PropertyChangeListener propertyChangeListener) {
        this.pcsMissingValue.addPropertyChangeListener(propertyChangeListener);
    }

}
