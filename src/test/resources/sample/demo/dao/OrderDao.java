/*
 * depth adds one before delegating, so depth(2) returns 3.
 */
package demo.dao;

public class OrderDao extends BaseDao {

    @Override
    public int depth(int level) {
        return super.depth(level + 1);
    }
}
