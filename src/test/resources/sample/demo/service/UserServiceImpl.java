/*
 * Delegates to its own UserDao: a null id returns null without calling find, and saveUser("a", 3)
 * returns "a:3user".
 */
package demo.service;

import demo.dao.UserDao;

import java.util.Optional;

public class UserServiceImpl implements UserService {

    private final UserDao userDao = new UserDao();

    @Override
    public String getUser(String id) {
        return Optional.ofNullable(id).map(userDao::find).orElse(null);
    }

    @Override
    public String saveUser(String name, int age) {
        return userDao.find(name, age) + userDao.table();
    }
}
