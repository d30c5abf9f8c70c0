package com.zalnovio.echo.helpers;

import com.zalnovio.echo.IFinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with parameters in braces, resolved through an IFinder. A parameter is written
 * {@name}, {@name,default} or {@name:t,default}, where t is a one-character decode type ("h"
 * URL-encodes the value). A longer part after ":" stays in the name, so {@service://LOGIN} looks
 * up "service://LOGIN". A name with "(" is a method such as {@random(10)} (see TemplateParameter).
 * When atSignOnly is false the "@" may be left out: {service://SCAN_REPORT}.
 */
public class TextTemplate {

    public enum ParameterDefaultResolveOptions {
        /**
         * Each name is listed once in getParameters; an occurrence without a default takes the
         * default given at another occurrence of that name.
         */
        Unique
    }

    /**
     * No whitespace, quotes or braces inside, so JSON text is not taken for parameters.
     */
    static final Pattern PARAMETER = Pattern.compile("\\{(@?)([^{}\\s\"]+)\\}");

    final String name;
    final String text;
    /**
     * Literal Strings and TemplateParameters in text order.
     */
    final List<Object> parts = new ArrayList<Object>();
    final List<TemplateParameter> parameters = new ArrayList<TemplateParameter>();

    public TextTemplate(String name, String text, boolean atSignOnly, ParameterDefaultResolveOptions options) {
        this.name = name;
        this.text = text;

        Map<String, TemplateParameter> unique = new LinkedHashMap<String, TemplateParameter>();
        List<TemplateParameter> all = new ArrayList<TemplateParameter>();
        Matcher matcher = PARAMETER.matcher(text);
        int last = 0;
        while (matcher.find()) {
            if (atSignOnly && matcher.group(1).length() == 0) {
                continue;
            }
            if (matcher.start() > last) {
                parts.add(text.substring(last, matcher.start()));
            }
            TemplateParameter parameter = parse(matcher.group(2));
            parts.add(parameter);
            all.add(parameter);
            if (!unique.containsKey(parameter.getName())) {
                unique.put(parameter.getName(), parameter);
            }
            last = matcher.end();
        }
        if (last < text.length()) {
            parts.add(text.substring(last));
        }

        if (options == ParameterDefaultResolveOptions.Unique) {
            for (TemplateParameter parameter : all) {
                TemplateParameter first = unique.get(parameter.getName());
                if (first.getDefault().length() == 0 && parameter.getDefault().length() != 0) {
                    first.setDefault(parameter.getDefault());
                }
            }
            for (TemplateParameter parameter : all) {
                if (parameter.getDefault().length() == 0) {
                    parameter.setDefault(unique.get(parameter.getName()).getDefault());
                }
            }
        }
        parameters.addAll(unique.values());
    }

    /**
     * Splits "name:t,default"; for a method the split starts after its closing parenthesis, where
     * "\)" does not close it.
     */
    static TemplateParameter parse(String content) {
        int from = 0;
        int open = content.indexOf('(');
        if (open >= 0) {
            int close = content.indexOf(')', open + 1);
            while (close > 0 && content.charAt(close - 1) == '\\') {
                close = content.indexOf(')', close + 1);
            }
            from = close < 0 ? content.length() : close + 1;
        }

        String defaultValue = null;
        int comma = content.indexOf(',', from);
        if (comma >= 0) {
            defaultValue = content.substring(comma + 1);
            content = content.substring(0, comma);
        }

        String decodeType = null;
        int colon = content.indexOf(':', from);
        if (colon >= 0) {
            decodeType = content.substring(colon + 1);
            content = content.substring(0, colon);
        }
        return new TemplateParameter(content, defaultValue, decodeType);
    }

    public List<TemplateParameter> getParameters() {
        return parameters;
    }

    /**
     * A text that is one parameter alone gives that parameter's value as found (a JSONObject
     * stays a JSONObject); otherwise the text with each parameter replaced by its value, or by
     * nothing when it has none. A text without parameters is returned as is.
     */
    public Object getCommandObject(IFinder finder) {
        if (parameters.isEmpty()) {
            return text;
        }
        if (parts.size() == 1) {
            return ((TemplateParameter) parts.get(0)).getValueObject(finder);
        }
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof TemplateParameter) {
                String value = ((TemplateParameter) part).getValue(finder);
                if (value != null) {
                    sb.append(value);
                }
            } else {
                sb.append((String) part);
            }
        }
        return sb.toString();
    }
}
