/*
 * Overrides get without mapping annotations, which Java does not inherit to overriding methods;
 * get("1") gives "admin:1".
 */
package demo.web;

public class AdminController extends UserController {

    @Override
    public String get(String id) {
        return "admin:" + id;
    }
}
