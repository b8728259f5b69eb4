package app.aldenix;

import java.io.Serializable;

/**
 * Holds a code, name, message, detail and level as given. There are no getters.
 */
public class JobInfo implements Serializable {
    private final int code;
    private final String name;
    private final String message;
    private final String detail;
    private final int level;

    public JobInfo(int code, String name, String message, String detail, int level) {
        this.code = code;
        this.name = name;
        this.message = message;
        this.detail = detail;
        this.level = level;
    }
}
