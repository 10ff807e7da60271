/*
 * Tracks one missing-attachment case: whether an attachment is missing, whether a replacement has
 * been supplied, and whether the user chose to skip it. A replacement arrives either as a local
 * File or as an uploaded file; both paths store the content bytes for getFile and mark the case
 * solved. Listeners added through addPropertyChangeListenerMissingValue are told when the
 * attachment becomes missing.
 */
package hu.ralsaria.engine.logic;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.primefaces.model.file.UploadedFile;

public class MissingAttachmentData implements MissingDataHandler {

    private File missingattachment;
    private UploadedFile missingUploadedAttachment;
    private boolean missingAttachmentSolved;
    private boolean attachmentMissing = false;
    private boolean wantToSkip;
    private byte[] file;
    private String msg;
    private final PropertyChangeSupport pcsMissingData = new PropertyChangeSupport(this);

    @Override
    public boolean isSolved() {
        return missingAttachmentSolved;
    }

    @Override
    public void sendWantToSkip() {
        this.wantToSkip = true;
    }

    @Override
    public boolean isWantToSkip() {
        return wantToSkip;
    }

    public void setMissingAttachmentSolved(boolean missingAttachmentSolved) {
        this.missingAttachmentSolved = missingAttachmentSolved;
    }

    /**
     * If reading fails, the error is only logged: the File reference, the bytes and the solved
     * flag keep their old values.
     */
    public void setFile(File newfile) {
        try {
            this.file = Files.readAllBytes(newfile.toPath());
            this.missingattachment = newfile;
            this.missingAttachmentSolved = true;
        } catch (IOException ex) {
            Logger.getLogger(MissingAttachmentData.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Clears the File reference so that getFileName falls back to the uploaded file's name.
     */
    public void setFile(UploadedFile newfile) {
        this.missingattachment = null;
        this.missingUploadedAttachment = newfile;
        this.file = newfile.getContent();
        this.missingAttachmentSolved = true;
    }

    public byte[] getFile() {
        return file;
    }

    public boolean isAttachmentMissing() {
        return attachmentMissing;
    }

    /**
     * Fires "attachmentMissing" from false to true before the field is updated, so a listener that
     * reads isAttachmentMissing during the event still sees the old value; passing false fires
     * nothing. Because the old and new values always differ, the event is delivered on every call
     * with true.
     */
    public void setAttachmentMissing(boolean attachmentMissing) {
        if (attachmentMissing) {
            this.pcsMissingData.firePropertyChange("attachmentMissing", false, true);
        }
        this.attachmentMissing = attachmentMissing;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Resets the attachment reference, the message text, the missing flag and the skip choice for
     * the next case; the solved flag, the stored bytes and the uploaded file keep their values.
     */
    public void clear() {
        this.missingattachment = null;
        this.msg = "";
        this.attachmentMissing = false;
        this.wantToSkip = false;
    }

    public void addPropertyChangeListenerMissingValue(PropertyChangeListener propertyChangeListener) {
        this.pcsMissingData.addPropertyChangeListener(propertyChangeListener);
    }

    public String getFileName() {
        if (this.missingattachment != null) {
            return this.missingattachment.getName();
        } else {
            return this.missingUploadedAttachment.getFileName();
        }
    }

    public void setWantToSkip(boolean wantToSkip) {
        this.wantToSkip = wantToSkip;
    }

}
