// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.language;

import java.util.Set;

public class LanguageUpgradeService {

    public static LanguageUpgradeService get() {
        return null;
    }

    public void upgrade(Set set) {
    }
}
