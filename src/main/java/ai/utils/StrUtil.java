package ai.utils;

import java.util.Collection;
import java.util.stream.Collectors;

public class StrUtil {

    /**
     * Joins the values with commas for an SQL IN (...) list: [1, 2, 3] gives "1,2,3".
     */
    public static String joinSQLInStr(Collection<?> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
