// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.exception;

public class BosErrorCode {

    public static Object systemError;
}
