// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.service.impl;

public class ShrekMember implements kd.epm.eb.common.shrek.service.interfaces.IShrekMember {

    public ShrekMember() {
    }
}
