/*
 * Resolves one template placeholder against an IFinder source. The constructor parses the name
 * into a MethodDefinition; if that succeeds, getValueObject computes a random, regex or time
 * value, otherwise it looks the name up, falls back to the default, and URL-encodes a found String
 * when the decode type is "h". getValue turns the result into a String.
 */
package com.zalnovio.echo.helpers;

import com.zalnovio.echo.IFinder;
import com.zalnovio.echo.Logger;

import java.net.URLEncoder;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateParameter {
    /**
     * One generator shared by all instances, seeded from the clock.
     */
    static Random rnd = new Random(System.currentTimeMillis());

    String mName;
    private String mDefault;
    MethodDefinition mDefinition;
    private boolean mIsMethod ;


    /**
     * Single-character decode type; "h" URL-encodes the found value
     */
    private String mDecodeType;

    public String getDecodeType() {
        return mDecodeType;
    }

    public String getName() {
        return mName;
    }

    public String getDefault() {
        return mDefault;
    }
    
    void setDefault(String value) {
        mDefault = value;
    }

    public TemplateParameter(String name, String defaultValue, String decodeType) {
        mName = name;
        mDefault = defaultValue;
        // Parsed from the name as given, before any long suffix is appended below.
        mDefinition = MethodDefinition.parse(name);

        // An absent plain key therefore yields "" rather than null.
        if (mDefault == null) mDefault = "";

        if (decodeType != null) {
            if (decodeType.length() == 1) mDecodeType = decodeType;
            else mName += ":" + decodeType;//longer suffixes stay part of the name
        }

    }

    // Supported methods: random, regex(regex,name,group) and time
    static String getMethodValue(MethodDefinition method, IFinder source) {

        String result = null;
        if (method != null) {

            if (method.name.equalsIgnoreCase("random")) {
                int from = 0;
                int to = 32;
                // With no arguments the result is 0 to 31. One argument n gives 0 to n-1, two
                // arguments from to (to-1); nextInt throws unless the range is positive.
                if (method.args.length == 1) {
                    to = Integer.parseInt(method.args[0]);
                } else if (method.args.length > 1) {
                    from = Integer.parseInt(method.args[0]);
                    to = Integer.parseInt(method.args[1]);
                }
                // Example: random(5,10) gives 5 + nextInt(5), from 5 to 9.
                int rand = from + rnd.nextInt(to - from);
                Logger.d("Random result (%d,%d):%d", from, to, rand);
                result = String.valueOf(rand);
            } else if (method.name.equalsIgnoreCase("regex")) {
                // Arguments are pattern, source key and group; "\)" becomes ")", a null source
                // value is matched as "null", and no match returns null.
                Pattern pattern = Pattern.compile(method.args[0].replace("\\)", ")"));
                Matcher matcher = pattern.matcher(String.valueOf(source.get(method.args[1])));
                if (matcher.find()) {
                    return matcher.group(Integer.parseInt(method.args[2]));
                }
            } else if (method.name.equalsIgnoreCase("time")) {
                result = String.valueOf(System.currentTimeMillis());
            }
        }

        return result;
    }

    public String getValue(IFinder source) {
        Object value = getValueObject(source);
        if (value instanceof String)
            return (String) value;
        else if (value != null)
            return String.valueOf(value);
        return null;
    }

    public Object getValueObject(IFinder source) {
        Object value;
        if (mDefinition != null) {
            value = getMethodValue(mDefinition, source);
        } else {
            value = source.get(mName);
            // Method values and the default are returned as they are; only a found String is
            // encoded.
            if (value == null) value = mDefault;
            else if(value instanceof String && "h".equals(getDecodeType())) value = URLEncoder.encode((String)value);
        }
        return value;
    }

    static class MethodDefinition {
        public String name;
        public String[] args;

        public static MethodDefinition parse(String name) {

            int index = name.indexOf('(');
            if (index < 0)//not a method
                return null;
            MethodDefinition result = new MethodDefinition();
            result.name = name.substring(0, index);

            // Example: in "regex(a\)b,k,1)" the ')' at character 8 is escaped, so the search moves
            // to character 14 and args become "a\)b", "k", "1".
            int argsEnd = name.indexOf(')', index + 1);

            // skip escaped closing parentheses
            while (argsEnd > 0 && name.substring(argsEnd - 1, argsEnd).equals("\\")) {
                argsEnd = name.indexOf(')', argsEnd + 1);
            }
            // A missing ')' leaves argsEnd at -1 and "time()" has nothing inside; both give empty
            // args. Commas always split.
            if (argsEnd - (index + 1) > 0)
                result.args = name.substring(index + 1, argsEnd).split(",");
            else result.args = new String[0];

            return result;
        }

    }
}
