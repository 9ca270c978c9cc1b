package kd.epm.eb.formplugin.memberf7.newf7;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class VirtualTreeF7 {

    public VirtualTreeF7() {
    }

    protected void buildLeafTree(MemberF7Parameter f7Param) {
    }

    public Object getControl(String string) {
        return null;
    }

    public IPageCache getPageCache() {
        return null;
    }

    public IFormView getView() {
        return null;
    }
}
