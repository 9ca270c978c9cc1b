// Stand-in, not the real class: only what this project calls, with plain defaults; NoViewDimNums holds the numbers of the
// system dimensions that have no views: those on a member tree of their own (SysDimensionEnum.include(number, false)) other than
// Entity, ChangeType and InternalCompany. The project makes views only for these three (OrganizationViewEditPlugin; the preset view
// members of DimensionViewPlugin; the preset view groups BusinessModelEditPlugin gives) and for user-defined dimensions (the base
// view <short number>001 of AddDimemsionPlugin); Account's view is locked and left empty (CentralRangePlugin), its members kept by
// data set, not view (MainSubModel.queryBaseViewIds).
package kd.epm.eb.common.cache.impl;

import java.util.List;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class View extends BaseCache {

    public String getSource() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public Member getMember(Long memberId) {
        return null;
    }

    public Member getMember(String number) {
        return null;
    }

    public List<Member> getAllMembers() {
        return null;
    }

    public java.util.List<Member> getLeafMembers() {
        return null;
    }

    public java.util.Set<String> getLeaf(Object _filters) {
        return null;
    }

    public static class NoViewDimNums {

        public static boolean contains(Object dimNumber) {
            return SysDimensionEnum.include(dimNumber, false) && !SysDimensionEnum.Entity.getNumber().equals(dimNumber)
                    && !SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && !SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber);
        }
    }
}
