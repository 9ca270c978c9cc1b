// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.builder;

import kd.bos.form.IClientViewProxy;

public class ListRowStyleBuilder {

    public void setRows(int[] rows) {
    }

    public void setBackColor(String backColor) {
    }

    public void buildStyle() {
    }

    public void build() {
    }

    public void invokeControlMethod(IClientViewProxy proxy, String entry) {
    }
}
