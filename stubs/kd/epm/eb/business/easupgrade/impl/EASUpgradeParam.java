// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.easupgrade.impl;

public class EASUpgradeParam extends kd.epm.eb.business.easupgrade.face.IEASUpgradeParam {

    public EASUpgradeParam() {
    }
}
