/*
 * Helpers for raw HTTP replies that carry XML: they split the body from the headers, read the XML
 * root name, screen a reply for failure markers and shift every byte back by one.
 */
package com.velleno.utils.xml;

import com.megvii.cubelive.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * http工具
 *
 */
public class HttpUtils {
    public static final int HTTP_404 = 404;
    public static final int HTTP_200 = 200;
    public static final int HTTP_401 = 401;

    /**
     * 转换为InputStream
     *
     * @param text 需要转换的数据源
     * @return
     */
    public static InputStream str2Is(String text) {
        // Converts the text to bytes with the platform default charset.
        return new ByteArrayInputStream(text.getBytes());
    }

    // 获取http回复消息时取得根节点命令
    public static String getHttpXmlInfo(String responseXml) {
        String responseXMLRootName = null;
        SAXReader reader = new SAXReader();
        // 不解析外部实体
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document read;
        try {
            read = reader.read(str2Is(responseXml));
            responseXMLRootName = read.getRootElement().getName();
        } catch (DocumentException e) {
            LogUtil.reportException(e);
        }
        // Null when the text does not parse as XML.
        return responseXMLRootName;
    }

    /**
     * 获取http返回的具体内容
     *
     * @param responseXML
     * @return
     */
    public static String getResponseXML(String responseXML) {

        String ret = "";
        // The body starts after the first blank line and runs to the end, less one final newline:
        // "HTTP/1.1 200 OK\r\n\r\n<a/>\n" and the same without the last newline give "<a/>". When
        // no blank line is found after index 0, the result is empty.
        int start = responseXML.indexOf("\r\n\r\n");
        int end = responseXML.endsWith("\n") ? responseXML.length() - 1 : responseXML.length();
        if (start > 0 && end > 0 && start <= end) {
            try {
                ret = responseXML.substring(start + 4, end);
            } catch (Exception e){
                LogUtil.reportException(e);
            }
        }
        return ret;
    }

    public static boolean checkInvalid(String response) {
        // Returns false when the reply contains "invalid", a failed result field, or both "404"
        // and "HTTP"; null or empty text returns true.
        if (response != null && response.length() > 0) {
            if (response.contains("invalid")) {
                return false;
            }
            if (response.contains("\"result\":\"failed\"")) {
                return false;
            }
            if (response.contains("404") && response.contains("HTTP")){
                return false;
            }
        }
        return true;
    }

    public static String decode(String input) {
        byte[] info = input.getBytes();

        // Each byte drops by one, so "b" becomes "a"; both conversions use the default charset.
        for (int i = 0; i < info.length; ++i) {
            --info[i];
        }
        input = new String(info);
        return input;
    }
}
