/*
 * Two find overloads differ only in parameters: find("1") gives "user:1" and find("a", 3) gives
 * "a:3".
 */
package demo.dao;

public class UserDao extends BaseDao {

    public String find(String id) {
        return "user:" + id;
    }

    public String find(String name, int age) {
        return name + ":" + age;
    }

    @Override
    public int depth(int level) {
        return super.depth(level);
    }
}
