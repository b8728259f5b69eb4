package app.aldenix;

import java.io.Serializable;

/**
 * The arrays are kept by reference, so later changes to a caller's array show up here. No field
 * has a getter.
 */
public class ImageOptions implements Serializable {
    private final String[] names;
    private final ImageFilters filters;
    private final String[] sources;
    private final String[] modes;
    private final String[] sizes;
    private final String[] papers;
    private final String[] tags;
    private final LabeledValue settings;
    private final String label;

    public ImageOptions(String[] names, ImageFilters filters, String[] sources, String[] modes, String[] sizes, String[] papers, String[] tags, LabeledValue settings, String label) {
        this.names = names;
        this.filters = filters;
        this.sources = sources;
        this.modes = modes;
        this.sizes = sizes;
        this.papers = papers;
        this.tags = tags;
        this.settings = settings;
        this.label = label;
    }

    /**
     * Three parallel arrays stored as given. Nothing checks that their lengths match.
     */
    public static class ImageFilters implements Serializable {
        private final String[] values;
        private final String[] labels;
        private final String[] ids;

        public ImageFilters(String[] values, String[] labels, String[] ids) {
            this.values = values;
            this.labels = labels;
            this.ids = ids;
        }
    }

    /**
     * A single string key with its value. Neither is checked for null.
     */
    public static class LabeledValue implements Serializable {
        private final String key;
        private final String value;

        public LabeledValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
