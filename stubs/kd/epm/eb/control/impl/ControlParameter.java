// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl;

public class ControlParameter implements kd.epm.eb.control.face.IControlParameter {

    public ControlParameter() {
    }
}
