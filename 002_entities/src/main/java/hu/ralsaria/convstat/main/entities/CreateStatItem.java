package hu.ralsaria.convstat.main.entities;

/**
 * One converted file of a statistics request. No validation happens here.
 */
public class CreateStatItem {

    /**
     * Microseconds; -1 when no duration is measured.
     */
    private long duration;

    private String from;

    private String to;

    private int rows;

    private long size;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
