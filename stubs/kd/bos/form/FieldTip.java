// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public class FieldTip {

    public FieldTip() {
    }

    public FieldTip(Object error, Object notNull, Object name, Object localeValue) {
    }

    public String getFieldKey() {
        return null;
    }

    public static class FieldTipsLevel {

        public static Object Error;
    }

    public static class FieldTipsTypes {

        public static Object notNull;
    }
}
