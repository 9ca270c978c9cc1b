// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.validate;

public class ErrorLevel {

    public static Object Error;

    public static class Info {

        public static Object name() {
            return null;
        }
    }
}
