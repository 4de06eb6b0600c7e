package com.minelia.core.utils;

import java.util.HashMap;
import java.util.Map;

public class ActualURLToBaseURLUtils {

    //regex and their corresponding string to be substituted to return the base URL
    private static final Map<String,String> regexToReplacementStringMap = new HashMap<>();

    //initializing the map regex and replacement string map
    static{
        regexToReplacementStringMap.put("\\?.*$","");
    }


    public static String convertToBaseUrl(String actualURL){
        String replacedString = actualURL;
        for (Map.Entry<String, String> entry : regexToReplacementStringMap.entrySet()) {
            replacedString = StringUtils.replaceByRegex(actualURL,entry.getKey(),entry.getValue());
        }
        return replacedString;
    }

}
