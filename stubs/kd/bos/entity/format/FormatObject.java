// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.format;

public class FormatObject {

    public CurrencyFormat getCurrencyFormat() {
        return null;
    }
}
