/*
 * Reads or sets single keys of a properties source, loading a fresh Properties on each call.
 * getValByKey reads a file system path. writerVal loads a classpath resource and changes only its
 * in-memory copy. An empty key or path makes either method return early.
 */
package com.evsatro.common.tools.Properties;

import com.evsatro.common.tools.data.DataType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 加载读取properties的工具类
 *
 */
public class PropertiesUtil {

    /**
     * Only static methods are offered, so instances are not allowed.
     */
    private PropertiesUtil(){
    }

    /**
     * 根据properties文件的key，获取相对应的val值
     * @param key 键
     * @param resourcePath properties文件路径
     * @return 对应的值，key或路径为空时返回null
     * @throws IOException
     */
    public static String getValByKey(String key, String resourcePath) throws IOException {
        if(DataType.isEmpty(key) || DataType.isEmpty(resourcePath)){
            return null;
        }
        Properties properties = new Properties();
        // The path is resolved on the file system, not on the classpath as in writerVal.
        File file = new File(resourcePath);
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties.getProperty(key);
    }

    /**
     * 加载properties资源并设置key对应的val值（不会写回文件）
     * @param key 键
     * @param value 值
     * @param resourcePath properties资源路径
     * @throws IOException
     */
    public static void writerVal(String key, String value, String resourcePath) throws IOException {
        if(DataType.isEmpty(key) || DataType.isEmpty(resourcePath)){
            return;
        }
        Properties properties = new Properties();
        // Class.getResourceAsStream resolves the path relative to this class's package unless it
        // begins with '/'.
        try (InputStream in = PropertiesUtil.class.getResourceAsStream(resourcePath)) {
            properties.load(in);
        }
        properties.setProperty(key, value);
    }
}
