// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager.book;

public class EBook extends IEBook {

    public EBook() {
    }

    public EBook(String[] strings) {
    }
}
