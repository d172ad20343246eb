/*
 * Shared constants: the path separator, the default branch name, and simple names of web and
 * client annotations used to recognise entry methods.
 */
package cn.dalrolix.wings.constant;

public class ConstantVar {
  /**
   * 文件分割符号
   */
  public static final String FILE_SEPARATOR = "/";

  /**
   * 默认分支
   */
  public static final String DEFAULT_BRANCH = "master";

  /**
   * Annotation names are kept as simple names, without the package or '@'.
   */
  public static final String CONTROLLER = "Controller";
  public static final String REST_CONTROLLER = "RestController";

  public static final String FEIGNCLIENT = "FeignClient";

  public static final String REQUEST_MAPPING = "RequestMapping";

  public static final String POST_MAPPING = "PostMapping";

  public static final String GET_MAPPING = "GetMapping";

  public static final String RESPONSE_BODY = "ResponseBody";

  /**
   * The three method-level mapping annotations, grouped so they can be checked together.
   */
  public static final String[] INTERFACE_ANNOTATIONS = new String[]{"PostMapping", "GetMapping", "RequestMapping"};

}
