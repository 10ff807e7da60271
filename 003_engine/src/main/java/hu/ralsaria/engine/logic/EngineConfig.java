/*
 * Carries engine settings as a mutable bean that is filled through chained setters and read
 * through matching getters. It also holds the MissingValueData and MissingAttachmentData objects,
 * so components that read the config share those handlers.
 */
package hu.ralsaria.engine.logic;

public class EngineConfig {

    /**
     * Fields that are never set keep Java defaults: null for the strings and handlers, false for
     * the flags and 0 for the timeout.
     */
    private String configDir;
    private boolean validateXML;
    private boolean disablecaching;
    private String statendpoint;
    private String contextname;
    private MissingValueData missingValueData;
    private MissingAttachmentData missingAttachmentData;
    private boolean usingCTTable;
    private long mellozesTimeoutMs;

    /**
     * Every setter stores the value as given, without checks, and returns this, so new
     * EngineConfig().setConfigDir(dir).setValidateXML(true) builds a config in one expression.
     */
    public EngineConfig setConfigDir(String configDir) {
        this.configDir = configDir;
        return this;
    }

    public EngineConfig setValidateXML(boolean validateXML) {
        this.validateXML = validateXML;
        return this;
    }

    public EngineConfig setDisablecaching(boolean disablecaching) {
        this.disablecaching = disablecaching;
        return this;
    }

    public EngineConfig setStatendpoint(String statendpoint) {
        this.statendpoint = statendpoint;
        return this;
    }

    public EngineConfig setContextname(String contextname) {
        this.contextname = contextname;
        return this;
    }

    /**
     * Stores the reference itself, so later changes to that handler are visible through
     * getMissingValueData.
     */
    public EngineConfig setMissingValueData(MissingValueData missingValueData) {
        this.missingValueData = missingValueData;
        return this;
    }

    public EngineConfig setMissingAttachmentData(MissingAttachmentData missingAttachmentData) {
        this.missingAttachmentData = missingAttachmentData;
        return this;
    }

    public EngineConfig setUsingCTTable(boolean usingCTTable) {
        this.usingCTTable = usingCTTable;
        return this;
    }

    /**
     * No unit conversion happens here; the getter returns exactly the number stored.
     */
    public EngineConfig setMellozesTimeoutMs(long mellozesTimeoutMs) {
        this.mellozesTimeoutMs = mellozesTimeoutMs;
        return this;
    }

    public String getConfigDir() {
        return configDir;
    }

    public boolean isValidateXML() {
        return validateXML;
    }

    public boolean isDisablecaching() {
        return disablecaching;
    }

    public String getStatendpoint() {
        return statendpoint;
    }

    public String getContextname() {
        return contextname;
    }

    public MissingValueData getMissingValueData() {
        return missingValueData;
    }

    public MissingAttachmentData getMissingAttachmentData() {
        return missingAttachmentData;
    }

    public boolean isUsingCTTable() {
        return usingCTTable;
    }

    public long getMellozesTimeoutMs() {
        return mellozesTimeoutMs;
    }
}
