package app.aldenix;

import java.io.Serializable;

/**
 * リクエストやレスポンスの識別値をバンドルする構造体
 */
public class RequestBundle implements Serializable {
    private final InfoEntry info;  //!< Infoの識別値
    private final StatusEntry status;  //!< Statusの識別値
    private final ConfigEntry config;  //!< Configの識別値

    /**
     * The argument order is config, info, status, which differs from the field order. Each entry
     * is stored as given and may be null.
     */
    public RequestBundle(ConfigEntry config, InfoEntry info, StatusEntry status) {
        this.config = config;
        this.info = info;
        this.status = status;
    }

    /**
     * This entry is immutable once built; code, text, type, level, name and label are stored
     * exactly as passed.
     */
    public static class InfoEntry implements Serializable {
        private final int code;  //!< 識別値
        private final String text;  //!< 項目名
        private final int type;
        private final int level;
        private final String name;
        private final String label;

        /**
         * The parameter labl is stored as label.
         */
        public InfoEntry(int code, String text, int type, int level, String name, String labl) {
            this.code = code;
            this.text = text;
            this.type = type;
            this.level = level;
            this.name = name;
            this.label = labl;
        }
    }

    public static class StatusEntry implements Serializable {
        private final int code;  //!< 識別値
        private final String text;  //!< 項目名
        private final int type;
        private final int level;
        private final String name;
        private final String label;

        public StatusEntry(int code, String text, int type, int level, String name, String labl) {
            this.code = code;
            this.text = text;
            this.type = type;
            this.level = level;
            this.name = name;
            this.label = labl;
        }
    }

    /**
     * This has the same fields as the other entries plus items. The items array is stored by
     * reference, so later changes by the caller show through.
     */
    public static class ConfigEntry implements Serializable {
        private final int code;  //!< 識別値
        private final String text;  //!< 項目名
        private final int type;
        private final int level;
        private final String name;
        private final String label;
        private final String[] items;  //!< 設定値の配列

        public ConfigEntry(int code, String text, int type, int level, String name, String labl, String[] items) {
            this.code = code;
            this.text = text;
            this.type = type;
            this.level = level;
            this.name = name;
            this.label = labl;
            this.items = items;
        }
    }
}
