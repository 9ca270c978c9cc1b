// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.list;

public interface IRefreshList {

    void refresh();
}
