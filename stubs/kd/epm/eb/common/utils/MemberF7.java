// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.utils;

import java.util.List;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.entity.memberF7.BaseDataInfo;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;

public class MemberF7 {

    public static class ParameterF7Builder {

        public ParameterF7Builder() {
        }

        public ParameterF7Builder(String string) {
        }

        public void setDataSetIds(Object dataSetIds) {
        }

        public MemberF7.ParameterF7Builder setOpenAnalyseView(boolean openAnalyseView) {
            return null;
        }

        public Object build() {
            return null;
        }

        public LeftTreeF7Parameter setDefauteViewid(Long viewId) {
            return null;
        }

        public void setKeepTree(boolean keepTree) {
        }

        public void setOnlyNeedLeaf(boolean onlyNeedLeaf) {
        }

        public void setqFilters(List qFilterList) {
        }

        public void setForceDisableView(boolean forceDisableView) {
        }
    }

    public static class MemberF7ServiceHelper {

        public static MemberF7.MemberF7ServiceHelper getInstance() {
            return new MemberF7ServiceHelper();
        }

        public BaseDataInfo getBaseDataInfoByBusModel(long bizModelId, String dimensionNumber, LeftTreeF7Parameter leftTreeF7Parameter) {
            return null;
        }

        public void setDisplayForTextButton(ListShowParameter showParameter, Object echoIds, BaseDataInfo baseInfo) {
        }

        public void setListShowParameterByF7(ListShowParameter showParameter, BaseDataInfo baseInfo, LeftTreeF7Parameter leftTreeF7Parameter, boolean flag) {
        }

        public void setPlugin(BaseDataInfo baseInfo, ListShowParameter showParameter) {
        }
    }
}
