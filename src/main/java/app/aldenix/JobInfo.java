package app.aldenix;

import java.io.Serializable;

/**
 * Holds an NTP mode, primary and secondary host, timezone and summer-time flag as given. There
 * are no getters.
 */
public class JobInfo implements Serializable {
    private final int mode;
    private final String primaryHost;
    private final String secondaryHost;
    private final String timezone;
    private final int summerTime;

    public JobInfo(int mode, String primaryHost, String secondaryHost, String timezone, int summerTime) {
        this.mode = mode;
        this.primaryHost = primaryHost;
        this.secondaryHost = secondaryHost;
        this.timezone = timezone;
        this.summerTime = summerTime;
    }
}
