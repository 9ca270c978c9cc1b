// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.service.earlywarn.var;

public class SourceFieldVariable {

    public String getFullPropName() {
        return null;
    }
}
