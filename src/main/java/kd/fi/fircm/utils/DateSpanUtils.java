package kd.fi.fircm.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * 日期区间工具类: a span runs from the start of its first day up to, not including, the start of
 * its end day.
 */
public class DateSpanUtils {

    /**
     * 时间区间过滤: field >= start and field < end
     */
    public static QFilter timeSection(String field, LocalDate start, LocalDate end) {
        return new QFilter(field, ">=", startOfDay(start)).and(new QFilter(field, "<", startOfDay(end)));
    }

    /**
     * The rows of the DataSet whose field lies in the same span as timeSection's; the dates go in
     * as parameters.
     */
    public static DataSet filterDataSet(DataSet dataSet, String field, LocalDate start, LocalDate end) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("spanStart", startOfDay(start));
        params.put("spanEnd", startOfDay(end));
        return dataSet.filter(field + " >= spanStart and " + field + " < spanEnd", params);
    }

    private static Date startOfDay(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
