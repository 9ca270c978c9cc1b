// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.mcontrol.mobtable.events;

public interface IBeforeCreateMobTableColumnsListener {

    default void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {
    }
}
