// Stand-in, not the real class: only what this project calls; isBalanced checks (), [] and {} pairs.
package kd.epm.eb.olap.impl.execute.impl.expr;

public class ParseUtils {

    public static boolean isBalanced(String formulaStr) {
        java.util.Deque<Character> open = new java.util.ArrayDeque<>();
        for (char c : formulaStr.toCharArray()) {
            if ("([{".indexOf(c) >= 0) {
                open.push(c);
            } else if (")]}".indexOf(c) >= 0 && (open.isEmpty() || "([{".indexOf(open.pop()) != ")]}".indexOf(c))) {
                return false;
            }
        }
        return open.isEmpty();
    }
}
