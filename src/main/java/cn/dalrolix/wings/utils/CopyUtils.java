/*
 * Deep-copies an object graph by writing it with Java serialization and reading it back.
 */
package cn.dalrolix.wings.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * @Description 深拷贝
 */
public class CopyUtils {

    private CopyUtils() {
    }

    /**
     * 通过序列化深拷贝对象
     */
    public static Object clone(Object obj) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The output stream is closed before reading, so all buffered bytes reach the array.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Every object reachable from obj must be Serializable. If not, writeObject throws
            // NotSerializableException, which is an IOException, and it is rethrown unchecked with
            // its cause kept.
            throw new RuntimeException("对象拷贝失败: " + e.getMessage(), e);
        }
    }
}
