/*
 * The service the controller calls; UserServiceImpl implements it.
 */
package demo.service;

public interface UserService {

    String getUser(String id);

    String saveUser(String name, int age);
}
