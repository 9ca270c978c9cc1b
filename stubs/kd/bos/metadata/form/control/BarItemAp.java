// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form.control;

public class BarItemAp extends kd.bos.metadata.form.ControlAp {
}
