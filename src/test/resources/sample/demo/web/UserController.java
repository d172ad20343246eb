/*
 * Maps /user/get and /user/save through its annotations and passes each call's arguments to a
 * UserServiceImpl the controller creates itself; get("1") returns "user:1" and get(null) returns
 * null.
 */
package demo.web;

import demo.annotation.GetMapping;
import demo.annotation.PostMapping;
import demo.annotation.RequestMapping;
import demo.annotation.RestController;
import demo.service.UserService;
import demo.service.UserServiceImpl;

@RestController
@RequestMapping("/user")
public class UserController {

    private final UserService userService = new UserServiceImpl();

    @GetMapping("/get")
    public String get(String id) {
        return userService.getUser(id);
    }

    @PostMapping("/save")
    public String save(String name, int age) {
        return userService.saveUser(name, age);
    }
}
