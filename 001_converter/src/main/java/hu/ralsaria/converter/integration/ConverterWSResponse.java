package hu.ralsaria.converter.integration;

/**
 * The answer of ConverterWS.convert: the status ("OK", "1" or an error text) and the name of the
 * log file written to the log share.
 */
public class ConverterWSResponse {

    private String status;

    private String logName;

    public ConverterWSResponse() {
    }

    public ConverterWSResponse(String status, String logName) {
        this.status = status;
        this.logName = logName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }
}
