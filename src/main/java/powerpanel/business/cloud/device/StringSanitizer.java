/*
 * Removes runs of matched characters with regular expressions and checks list membership. For
 * example, stripShellOperators turns "a;b|c" into "abc", and every strip method returns null for
 * null input.
 */
package powerpanel.business.cloud.device;

import java.util.List;

public class StringSanitizer {

    public static String stripNewlines(String content) {
        return (null != content) ? content.replaceAll("[\\r\\n]+", "") : content;
    }

    public static String stripShellOperators(String content) {
    	return (null != content) ? content.replaceAll("[;&|`]+", "") : content;
    }
    
    /**
     * @Title: stripShellPipes
     * @Description: 剔除&|`字符
     */
    public static String stripShellPipes(String content) {
        return (null != content) ? content.replaceAll("[&|`]+", "") : content;
    }
    
    /**
     * Returns false for a null list. A null content is passed on to List.contains.
     */
    public static boolean listContains(String content, List<String> list) {
    	boolean bRet = false;
    	if (null != list) {
    		bRet = list.contains(content);
    	} else {
    		bRet = false;
    	}
    	return bRet;
    }
}
