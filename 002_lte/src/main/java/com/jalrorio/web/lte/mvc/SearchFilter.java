/*
 * Turns a map of search parameters into filter conditions, each holding a field name, an operator,
 * the value and a match type. Keys take the form OPERATOR_field, such as LIKE_name or
 * GTED_t.created. A trailing D on the operator part marks a date match, and anything else matches
 * as a string. Entries with blank values give no filter.
 */
package com.jalrorio.web.lte.mvc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询过滤条件
 */
public class SearchFilter {

    public String fieldName;
    public Object value;
    public Operator operator;
    public MatchType type;

    public enum MatchType {
        S, I, L, N, D, B;
    }

    public enum Operator {
        EQ, LIKE, GT, LT, GTE, LTE
    }

    public SearchFilter(String fieldName, Operator operator, Object value,
                        MatchType type) {
        this.fieldName = fieldName;
        this.value = value;
        this.operator = operator;
        this.type = type;
    }

    public static List<SearchFilter> parse(Map<String, Object> searchParams) {
        List<SearchFilter> filters = new ArrayList<SearchFilter>();
        for(Map.Entry<String,Object> entry:searchParams.entrySet()) {
        	String key = entry.getKey();
        	Object value = entry.getValue();
            // Each value must be a String, since it is cast before the blank check.
            if (StringUtils.isBlank((String) value)) {
            	continue;
            }
            // Only the first underscore splits the key, so EQ_user_name gives operator EQ and
            // field user_name.
            int idx = key.indexOf("_");
            // the field name goes into the SQL as it is, so it must be a column name ("name", "t.name")
            if (idx == -1 || !key.substring(idx + 1).matches("\\w+(\\.\\w+)?")) {
                throw new IllegalArgumentException(key + " is not a valid search filter name");
            }
            String firstPart = key.substring(0, idx);
            String fieldName = key.substring(idx + 1);
            // GTED ends in D, so the operator is GTE and the type D. EQ ends in Q, so all of EQ is
            // the operator. An unknown name such as NE makes Operator.valueOf throw
            // IllegalArgumentException.
            String lastChar = firstPart.substring(firstPart.length() - 1, firstPart.length());
            MatchType mt = MatchType.S;
            Operator operator = null;
            if (lastChar.equals("D")) {
                mt = MatchType.D;
                operator = Operator.valueOf(firstPart.substring(0, firstPart.length()-1));
            } else {
                operator = Operator.valueOf(firstPart);
            }
            SearchFilter filter = new SearchFilter(fieldName, operator, value, mt);
            filters.add(filter);
        }
        return filters;
    }
}
