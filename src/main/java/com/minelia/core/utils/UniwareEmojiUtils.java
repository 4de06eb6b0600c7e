package com.minelia.core.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UniwareEmojiUtils {

    public static String parseEmojiToHex( String str ) {
        if( str == null ) {
            return str;
        }
        // In a Java pattern a surrogate pair stands for a whole code point, so this class ranges
        // over every supplementary code point. Each match is therefore one two-char pair.
        String regexPattern = "[\\ud800\\udc00-\\udbff\\udfff]";
        StringBuffer sb = new StringBuffer();
        Pattern pattern = Pattern.compile( regexPattern );
        Matcher matcher = pattern.matcher( str );
        int i = 0;
        while( matcher.find() ) {
            String hexOfMatchedEmoji = toHexString( str.substring( matcher.start(),
                    matcher.end() ) );
            // From the second match on, a separator closes the previous escape before the next
            // text. When two matches are adjacent, that text is empty, which produces an empty
            // piece that parseToUnicode skips.
            if( i != 0 ) {
                sb.append( "~#~" );
            }
            
            // For "a" + X + "b" with X supplementary, this appends a~#~ plus X's two escapes, and
            // the tail step then adds ~#~b. When nothing matches, the input comes back unchanged.
            sb.append( str.substring( i, matcher.start() ) + "~#~" + hexOfMatchedEmoji );
            i = matcher.end();
        }
        if( i < str.length() ) {
            if( i != 0 ) {
                sb.append( "~#~" );
            }
            sb.append( str.substring( i ) );
        }
        return sb.toString();
    }

    /**
     * Emits one escape per UTF-16 char, so a supplementary character gives two escapes, one for
     * each surrogate.
     */
    public static String toHexString( String str ) {
        StringBuffer sb = new StringBuffer();
        for( int j = 0; j < str.length(); j++ ) {
            sb.append( toHexString( str.charAt( j ) ) );
        }
        return sb.toString();
    }

    public static String toHexString( char ch ) {

        String str = Integer.toHexString( ch );
        while( str.length() < 4 ) {
            str = "0" + str;
        }
        str = "\\u" + str;
        return str;
    }

    public static String parseToUnicode( String stringWithHex ) {
        String[] parts = stringWithHex.split( "~#~" );
        String originalString = "";
        if( parts != null ) {
            for( String part : parts ) {

                if( part != null && !part.isEmpty() ) {
                    String text = "";
                    // Only pieces that start with a backslash are decoded; plain text pieces are
                    // copied as they are.
                    if( part.charAt( 0 ) == '\\' ) {
                        part = part.replace( "\\u", "," );
                        String[] arr = part.split( "," );

                        String tempText = "";
                        try {
                            for( int i = 1; i < arr.length; i++ ) {
                                int hexVal = Integer.parseInt( arr[i], 16 );
                                tempText += (char) hexVal;
                            }

                        } catch( Exception e ) {
                            text += "";
                        }
                        text += tempText;

                    } else {
                        text = part;
                    }
                    originalString += text;
                }

            }
        }
        return originalString;
    }

}
