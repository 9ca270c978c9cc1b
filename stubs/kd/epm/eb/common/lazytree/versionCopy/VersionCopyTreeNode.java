// Stand-in, not the real class: only what this project calls; a node of the version copy page's org tree, its member's number.
package kd.epm.eb.common.lazytree.versionCopy;

public class VersionCopyTreeNode implements java.io.Serializable {

    private final String number;

    public VersionCopyTreeNode(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
