// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its message.
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

public class ParseException extends RuntimeException {

    public ParseException() {
    }

    public ParseException(Object message) {
        super(String.valueOf(message));
    }
}
