// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.olapdao.valueConverter;

import java.util.List;

public class TypeDateValueConverter {

    public TypeDateValueConverter() {
    }

    public TypeDateValueConverter(List selectDims, Object modelCache) {
    }

    public void convert(Object[] datas) {
    }
}
