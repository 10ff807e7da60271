/*
 * Holds one converter message: a headline text, a type, an optional file name and an optional list
 * of detail lines. Each longer constructor chains into the two-argument one, so message and type
 * are set first and the extra fields are added on top. getMessages never returns null, and
 * isDetail tells callers whether any detail lines exist.
 */
package hu.ralsaria.engine.logic;

import java.util.ArrayList;
import java.util.List;

public class ConverterMessage {

    private ConverterMessageType type;
    List<String> messages;
    String message;
    String filename;
    private static final List<String> EMPTY_MESSAGES = new ArrayList<>();

    public ConverterMessage(String message, ConverterMessageType type, List<String> messages) {
        this(message, type);
        this.messages = messages;
    }

    public ConverterMessage(String message, ConverterMessageType type, String FileName) {
        this(message, type);
        this.filename = FileName;
    }

    public ConverterMessage(String message, ConverterMessageType type, List<String> messages, String FileName) {
        this(message, type, FileName);
        this.messages = messages;
    }

    /**
     * Maps the type to an icon key: INFO and SUCCESS both give "info", ERROR gives "fatal", and
     * the default branch also gives "fatal".
     */
    public String getIcon() {
        switch (this.type) {
            case INFO:
                return "info";
            case ERROR:
                return "fatal";
            case SUCCESS:
                return "info";
            default:
                return "fatal";
        }
    }

    public ConverterMessage(String message, ConverterMessageType type) {
        this.message = message;
        this.type = type;
    }

    public List<String> getMessages() {
        if (this.messages == null) {
            return EMPTY_MESSAGES;
        }
        return messages;
    }

    /**
     * Creates the detail list on the first add, so a message built without details can still
     * collect them here.
     */
    public void addMessage(String message) {
        if (this.messages == null) {
            this.messages = new ArrayList<>();
        }
        this.messages.add(message);
    }

    public boolean isDetail() {
        return messages != null && !messages.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public String getFilename() {
        return filename;
    }

}
