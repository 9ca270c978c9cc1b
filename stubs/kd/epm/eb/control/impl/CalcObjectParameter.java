// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl;

import java.util.List;

public class CalcObjectParameter {

    public CalcObjectParameter() {
    }

    public CalcObjectParameter(Object bizObj, List list) {
    }
}
