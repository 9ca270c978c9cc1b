/*
 * Holds only ISingleMemberF7Handle, a nested interface that declares no methods.
 */
package kd.epm.eb.formplugin.utils;

public class SingleMemberF7Util {

    public interface ISingleMemberF7Handle {
    }
}
