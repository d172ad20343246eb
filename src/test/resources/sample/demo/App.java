/*
 * Calls UserController.get("1") by reflection, printing "user:1", then prints "ready" and blocks
 * until standard input gives a byte or ends.
 */
package demo;

public class App {

    /**
     * Calls the controller by reflection, as a web framework would, then waits until it is ended.
     */
    public static void main(String[] args) throws Exception {
        Object controller = Class.forName("demo.web.UserController").getConstructor().newInstance();
        System.out.println(controller.getClass().getMethod("get", String.class).invoke(controller, "1"));
        System.out.println("ready");
        System.in.read();
    }
}
