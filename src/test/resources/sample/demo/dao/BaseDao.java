package demo.dao;

public abstract class BaseDao {

    public String table() {
        return "user";
    }

    public int depth(int level) {
        return level <= 0 ? 0 : depth(level - 1) + 1;
    }
}
