/*
 * Scans the compiled class directory given as the first argument for HTTP entry points and prints
 * one line per mapping, with URL, class name and method.
 */
import cn.dalrolix.wings.action.CodeAnalyze;
import cn.dalrolix.wings.model.MappingUrlAndMethodRlat;

/**
 * Prints every HTTP entry point of a compiled project: URL, class and method.
 * Usage: java -cp ... example/Example.java path/to/compiled/classes
 */
public class Example {

    public static void main(String[] args) throws Exception {
        for (MappingUrlAndMethodRlat entry : CodeAnalyze.analyzeAllMappingUrl(args[0])) {
            System.out.println(entry.getMappingUrl() + " " + entry.getClassName() + " " + entry.getMethod());
        }
    }
}
