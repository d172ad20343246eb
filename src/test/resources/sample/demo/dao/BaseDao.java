/*
 * even and odd call each other down to zero, so table() gives "user": even(2) calls odd(1), then
 * even(0); a negative n recurses until the stack overflows.
 */
package demo.dao;

public abstract class BaseDao {

    public String table() {
        return even(2) && !odd(2) ? "user" : "";
    }

    public boolean even(int n) {
        return n == 0 || odd(n - 1);
    }

    public boolean odd(int n) {
        return n != 0 && even(n - 1);
    }

    public int depth(int level) {
        return level <= 0 ? 0 : depth(level - 1) + 1;
    }
}
