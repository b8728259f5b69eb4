package app.aldenix;

import java.io.Serializable;

/**
 * リクエストやレスポンスの識別値をバンドルする構造体
 */
public class RequestBundle implements Serializable {
    private final InfoEntry ftp;  //!< Infoの識別値
    private final StatusEntry smtp;  //!< Statusの識別値
    private final ConfigEntry http;  //!< Configの識別値

    /**
     * The argument order is http, ftp, smtp, which differs from the field order. Each entry
     * is stored as given and may be null.
     */
    public RequestBundle(ConfigEntry http, InfoEntry ftp, StatusEntry smtp) {
        this.http = http;
        this.ftp = ftp;
        this.smtp = smtp;
    }

    /**
     * This entry is immutable once built; mode, host, port, authMode, user and password are stored
     * exactly as passed.
     */
    public static class InfoEntry implements Serializable {
        private final int mode;  //!< 識別値
        private final String host;  //!< 項目名
        private final int port;
        private final int authMode;
        private final String user;
        private final String password;

        /**
         * Each argument is stored in the field of the same name.
         */
        public InfoEntry(int mode, String host, int port, int authMode, String user, String password) {
            this.mode = mode;
            this.host = host;
            this.port = port;
            this.authMode = authMode;
            this.user = user;
            this.password = password;
        }
    }

    public static class StatusEntry implements Serializable {
        private final int mode;  //!< 識別値
        private final String host;  //!< 項目名
        private final int port;
        private final int authMode;
        private final String user;
        private final String password;

        public StatusEntry(int mode, String host, int port, int authMode, String user, String password) {
            this.mode = mode;
            this.host = host;
            this.port = port;
            this.authMode = authMode;
            this.user = user;
            this.password = password;
        }
    }

    /**
     * This has the same fields as the other entries plus exceptionUrl, an array stored by
     * reference, so later changes by the caller show through.
     */
    public static class ConfigEntry implements Serializable {
        private final int mode;  //!< 識別値
        private final String host;  //!< 項目名
        private final int port;
        private final int authMode;
        private final String user;
        private final String password;
        private final String[] exceptionUrl;  //!< 設定値の配列

        public ConfigEntry(int mode, String host, int port, int authMode, String user, String password, String[] exceptionUrl) {
            this.mode = mode;
            this.host = host;
            this.port = port;
            this.authMode = authMode;
            this.user = user;
            this.password = password;
            this.exceptionUrl = exceptionUrl;
        }
    }
}
