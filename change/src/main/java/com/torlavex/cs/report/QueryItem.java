/*
 * Holds one row of a report query: an ordered list of QueryAttribute objects, a parent QueryData,
 * an optional associated QueryData and a cursor over the attributes. Most calculations take
 * colon-separated attribute names, split them with getAttrList, resolve each name through
 * getOrCreateAttribute and parse its value as a long, a double or a Date. Values that are blank or
 * fail to parse are skipped or counted as zero, and failures return 0 or null instead of throwing.
 * The order method reshapes the attribute list once per item and resets the cursor that
 * getAttribute() and bumpCurrentPosition work on. toString and toXml render the attributes and
 * then recurse into the associated data.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.util.MathUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class QueryItem
{
    static final Logger log = Logger.getLogger(QueryItem.class);
    /**
     * Order of this list is the column order used by toString, toXml and the cursor; order() may
     * replace the whole list with a new one holding only the attributes named in the sort string.
     */
    private ArrayList<QueryAttribute> attributes = new ArrayList<QueryAttribute>();
    /**
     * Nested data rendered after this item's attributes in toString and inside the assoc element
     * in toXml; stays null until setAssociated or createAssociated is called.
     */
    private QueryData pv_Associated;
    /**
     * Its getDatabase() supplies the database for attributes made on demand by
     * getOrCreateAttribute, so it must be non-null whenever a looked-up name has no match.
     */
    private QueryData pv_Parent;
    private String identifier;
    private String database;
    private int compver;
    /**
     * Zero-based index into attributes read by getAttribute(); it is reset to 0 by order() and
     * advanced by bumpCurrentPosition, and an index past the end makes getAttribute() return null.
     */
    private int currentPosition;
    /**
     * Set on the first call to order(), whether that call succeeds or fails, so later calls return
     * true without reordering.
     */
    private boolean alreadyOrdered;
    private String modifiableIn;

    public QueryItem(QueryData pv_Parent, String identifier, String database, int compver, String modifiableIn)
    {
        this.pv_Parent      = pv_Parent;
        this.compver        = compver;
        this.identifier       = identifier;
        this.database       = database;
        this.currentPosition  = 0;
        this.alreadyOrdered = false;
        this.modifiableIn = modifiableIn;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("");

        // Text dump for logs: a header, the attribute count, each attribute's own text, then the
        // associated data if present.
        sb.append("*** Begin QueryItem ***" + PTUtility.Line_Separator);

        sb.append("AttributeCount : " + attributeCount() + PTUtility.Line_Separator);

        for (int i = 0; i < attributeCount(); i++)
            sb.append(getAttribute(i).toString());
        if (pv_Associated != null)
        {
            sb.append(pv_Associated.toString());
        }

        sb.append("*** End QueryItem ***" + PTUtility.Line_Separator);

        return sb.toString();
    }

    /**
     * Opens an element whose tag ends with elementCount, so element 3 is written as
     * csapi_cobject_vector_3 and closed with the same suffix at the end.
     */
    public String toXml(int elementCount, List<String> attrsToKeep)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<");
        sb.append("csapi_cobject_vector");
        sb.append("_");
        sb.append(Integer.toString(elementCount));
        sb.append(">");

        sb.append("<");
        sb.append("csapi_cobject_data_size");
        sb.append(">");
        // The size written is attrsToKeep.size() when a filter is given, even if fewer attributes
        // match it, and the full attribute count when the filter is empty; attrsToKeep must be
        // non-null because isEmpty is called on it.
        sb.append(Integer.toString(attrsToKeep.isEmpty() ? attributeCount():attrsToKeep.size()));
        sb.append("</");
        sb.append("csapi_cobject_data_size");
        sb.append(">");

        sb.append("<");
        sb.append("csapi_cobject_vector_transitions");
        sb.append(">");
        sb.append("</");
        sb.append("csapi_cobject_vector_transitions");
        sb.append(">");

        // An empty attrsToKeep keeps every attribute; otherwise only attributes whose names are in
        // the list are written, in this item's own order.
        for (int i = 0; i < attributeCount(); i++)
        {
            if (!attrsToKeep.isEmpty())
            {
                if (attrsToKeep.contains(getAttribute(i).getName()))
                    sb.append(getAttribute(i).toXml());
            }
            else
                sb.append(getAttribute(i).toXml());
        }

        // The assoc element is written even when there is no associated data, and associated data
        // is serialized with an empty filter so all of its attributes are kept.
        sb.append("<");
        sb.append("csapi_cobject_vector_assoc");
        sb.append(">");
        if (pv_Associated != null)
        {
            sb.append(pv_Associated.toXml(Collections.EMPTY_LIST));
        }
        sb.append("</");
        sb.append("csapi_cobject_vector_assoc");
        sb.append(">");

        sb.append("</");
        sb.append("csapi_cobject_vector");
        sb.append("_");
        sb.append(Integer.toString(elementCount));
        sb.append(">");


        return sb.toString();
    }


    public int getCurrentPosition()
    {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition)
    {
        this.currentPosition = currentPosition;
    }

    public int getCv()
    {
        return compver;
    }

    public void setCv(int cv)
    {
        this.compver = cv;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getDatabase()
    {
        return this.database;
    }

    /**
     * Moves the cursor used by getAttribute() forward by one; no bound is checked here, so the
     * range check happens in getAttribute(int).
     */
    public void bumpCurrentPosition()
    {
        currentPosition++;
    }

    /**
     * Rebuilds the attribute list from entries of the form name:sequence:span separated by the
     * system delimiter, and only the first call on an item does any work.
     */
    public boolean order(String sort_Order)
    {

        if (alreadyOrdered) return true;
        alreadyOrdered = true;
        this.currentPosition = 0;
        // A null, empty or NO_ACTION sort string, or one with no colon at all, keeps the current
        // order and reports success.
        if (sort_Order == null || sort_Order.length() == 0 || sort_Order.equals("NO_ACTION") || sort_Order.indexOf(":") < 0)
            return true;

        try
        {
            Vector strList = PTUtility.parseValues(sort_Order, PTUtility.getSystemData().GetDelimiter());

            QueryAttribute qa = null;
            int size = strList.size();

            // One slot per entry, filled with nulls so set() can place attributes by sequence
            // number; with n entries the numbers must be distinct and lie in 0..n-1, so every slot
            // ends up filled.
            ArrayList sort = new ArrayList(size);

            for (int i = 0; i < size; i++)
                sort.add(null);

            for (int i = 0; i < size; i++)
            {
                Vector tmpStrings = PTUtility.parseValues((String) strList.elementAt(i), ":");
                int sequenceNumber = 0;

                try
                {
                    // A missing or non-numeric second token throws and is reported as bad syntax;
                    // a negative number is rejected separately.
                    sequenceNumber = Integer.parseInt((String) tmpStrings.elementAt(1));
                    if (sequenceNumber < 0)
                    {
                        log.info("Sort Order has Incorrect Integers: " + ((String) tmpStrings.elementAt(1)));
                        return false;
                    }
                }
                catch (Exception e)
                {
                    log.info("Incorrect Sort Order Syntax: " + ((String) strList.elementAt(i)));
                    return false;
                }

                try
                {
                    // Looks the name up or makes a new attribute, so a name this item does not
                    // hold still takes a slot in the new list.
                    qa = getOrCreateAttribute((String) tmpStrings.elementAt(0));

                    // Span is true unless the third token is exactly false; an entry with fewer
                    // than three tokens throws here and the method returns false.
                    qa.setSpan(!((String) tmpStrings.elementAt(2)).equals("false"));

                    // A repeated sequence number keeps the current order, and the method returns
                    // false.
                    if (sort.get(sequenceNumber) != null)
                    {
                        log.info("Sort Order has a repeated sequence number: " + sequenceNumber);
                        return false;
                    }
                    // A sequence number of n or more throws IndexOutOfBoundsException, which the
                    // catch below turns into a false result. For example, entries A:0:true and
                    // B:1:false give A in slot 0 with span true and B in slot 1 with span false.
                    sort.set(sequenceNumber, qa);

                    qa = null;
                }
                catch (Exception e)
                {
                    log.info("Failed to insert Object: " + e.getMessage());
                    return false;
                }
            }

            // The list is swapped in only after every entry was placed, so any false return above
            // leaves the earlier attribute list untouched.
            attributes = sort;
            return true;
        }
        catch (Exception e)
        {
            log.info("Incorrect Sort Order: " + sort_Order);
            log.info("Exception Sort Order: " + e.getMessage());
            return false;
        }
    }

    /**
     * Treats both arguments as attribute names, parses their values as longs and returns the first
     * minus the second; if A holds 10 and B holds 3, calInt("A", "B") returns 7.
     */
    public long calInt(String value1, String value2)
    {
        try
        {
            long result1 = 0;
            long result2 = 0;

            // An empty or null name on either side, or a value that does not parse, makes the
            // whole result 0 rather than using a partial operand.
            if (value1 == null || value1.length() == 0)
                return 0;

            try
            {
                value1 = (getOrCreateAttribute(value1)).getValue();
                result1 = Long.parseLong(value1);
            }
            catch (Exception e)
            {
                log.debug("CalInt: Invalid Integer String:" + value1);
                return 0;
            }

            if (value2 == null || value2.length() == 0)
                return 0;

            try
            {
                value2 = (getOrCreateAttribute(value2)).getValue();
                result2 = Long.parseLong(value2);
            }
            catch (Exception e)
            {
                log.debug("CalInt: Invalid Integer String:" + value2);
                return 0;
            }
            return (result1 - result2);
        }
        catch (Exception e)
        {
            log.debug("CalInt: " + e);
            return 0;
        }
    }

    /**
     * Same steps as calInt but parses with Double.valueOf, so A = 2.5 and B = 1 give 1.5; the log
     * text says Integer although the values are parsed as doubles.
     */
    public double calFloat(String value1, String value2)
    {
        try
        {
            double result1 = 0;
            double result2 = 0;

            if (value1 == null || value1.length() == 0)
                return 0;

            try
            {
                value1 = (getOrCreateAttribute(value1)).getValue();
                result1 = Double.valueOf(value1);
            }
            catch (Exception e)
            {
                log.debug("CalFloat: Invalid Integer String:" + value1);
                return 0;
            }

            if (value2 == null || value2.length() == 0)
                return 0;

            try
            {
                value2 = (getOrCreateAttribute(value2)).getValue();
                result2 = Double.valueOf(value2);
            }
            catch (Exception e)
            {
                log.debug("CalFloat: Invalid Integer String:" + value2);
                return 0;
            }
            return (result1 - result2);
        }
        catch (Exception e)
        {
            log.debug("CalFloat: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Formats a date difference for getDiff: units default to hours, the number is passed through
     * MathUtils.round with 3 places and doubleToString, and the unit name is appended after a
     * space.
     */
    private String diffDate(String value1, String value2, Date theDate1, Date theDate2, String dateUnits)
    {
        try
        {
            if (dateUnits == null || dateUnits.length() == 0)
                dateUnits = "hours";

            double difference = calDate(value1, value2,theDate1,theDate2,dateUnits);

            difference = MathUtils.round(difference, 3);
            String result = MathUtils.doubleToString(difference);

            return result + " " + dateUnits;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled()) log.info("DiffDate: " + e.getMessage());

            // Only the failure path returns a bare 0 without a unit suffix.
            return "0";
        }
    }

    /**
     * Resolves startDate and endDate as attribute names and returns start minus end; an empty
     * startDate or one that does not yield a date gives 0, with no fallback.
     */
    public double calDate(String startDate, String endDate, Date curDate, String dateUnits)
    {
        Date d1 = null;
        Date d2 = null;

        if (startDate == null || startDate.length() == 0)
            return 0;

        d1 = getDate(startDate);

        if (d1 == null)
            return 0;

        // Only an empty endDate name falls back to curDate, or to the current time when curDate is
        // null; a non-empty endDate that yields no date leaves d2 null and the method returns 0.
        if (endDate == null || endDate.length() == 0)
        {
            if (curDate == null)
                d2 = new Date();
            else
                d2 = curDate;
        }

        Date date2 = getDate(endDate);
        if (date2 == null)
        {
            if (d2 == null)
                return 0;
        }
        else
        {
            d2 = date2;
        }

        // With null units the raw milliseconds are returned and may be negative; for example 10:00
        // minus 08:00 returns 7200000.
        long l = d1.getTime() - d2.getTime();
        if (dateUnits == null)
            return l;

        try
        {
            int args = DateUtils.strDateUnitToInt(dateUnits);
            // With units given, a negative difference becomes 0 and a non-negative one is
            // converted by DateUtils; an unknown unit name lands in the catch and the method
            // returns 0.
            return (l < 0 ? 0 : DateUtils.millisecToDateUnit(l, args));
        }
        catch (Exception e)
        {
            log.debug("CalDate: invalid date unit: " + dateUnits);
        }
        return 0;
    }
    /**
     * Variant used by getDiff through diffDate: unlike the four-argument form, a first name that
     * yields no date falls back to curDate, and the method returns 0 only when that is null too.
     */
    public double calDate(String date1, String date2, Date curDate, Date curDate2, String dateUnits)
    {
        Date curDate2val = null;
        if (log.isDebugEnabled()){
            log.debug("QueryItem:calDate incoming values"
                + " attr1 = "  +  date1
                + " attr2 = " + date2
                + " toDate = " + curDate
                + " fromDate = " + curDate2
                + " dateUnits = " + dateUnits);
        }

        Date d1 = getDate(date1);
        if (log.isDebugEnabled())
            log.debug(date1+ " = " + d1  );

        if (d1 == null){
            d1 =  curDate;
            if (d1 == null){
                return 0;
            }
        }

        // curDate2 or the current time is used only when the date2 name is empty; a non-empty
        // date2 that yields no date leaves curDate2val null and produces 0.
        if (date2== null || date2.length() == 0)
        {
            if (curDate2 == null)
                curDate2val = new Date();
            else
                curDate2val = curDate2;
        }

        Date d2 = getDate(date2);
        if (d2 == null)
        {
            if (curDate2val == null)
                return 0;
        }else
        {
            curDate2val = d2;
        }

        // First date minus second in milliseconds; the same rules for null units, negative results
        // and bad unit names apply as in the four-argument form.
        long l = d1.getTime() - curDate2val.getTime();
        if (log.isDebugEnabled())
            log.debug("dateDiff of "+d1+" - "+curDate2val+ " in milliseconds = "+l );
        if (dateUnits == null)
            return l;

        try
        {
            int i = DateUtils.strDateUnitToInt(dateUnits);
            return (l < 0 ? 0 : DateUtils.millisecToDateUnit(l, i));
        }
        catch (Exception e)
        {
            log.debug("CalDate: invalid date unit: " + dateUnits);
        }
        return 0;
    }

    /**
     * Dispatches on dataType: int and float sum the parsed values, date sums time past theDate,
     * and string or any other type gives 0; dataType must be non-null since equals is called on
     * it.
     */
    public String getSum(String attrList, String dataType, Date theDate, String dateUnits)
    {
        String sum = "0";

        if (dataType.equals("string"))
            sum = "0";
        else if (dataType.equals("int"))
            sum = "" + sumInt(attrList);
        else if (dataType.equals("float"))
            sum = "" + sumFloat(attrList);
        else if (dataType.equals("date"))
        {
            // Date sums default to hours and carry the unit name, so a total of 1.5 in hours is
            // returned as the formatted number followed by a space and hours.
            if (dateUnits == null || dateUnits.length() == 0)
                dateUnits = "hours";
            double rval = sumDate(attrList, theDate, dateUnits);
            rval = MathUtils.round(rval, 3);
            sum = MathUtils.doubleToString(rval);
            sum += " " + dateUnits;
        }

        return sum;
    }

    /**
     * Same dispatch as getSum, but each total is divided by the number of names in attrList,
     * blanks and unparseable entries included.
     */
    public String getAvg(String attrList, String dataType, Date theDate, String dateUnits)
    {
        String avg = "0";

        if (dataType.equals("string"))
            avg = "0";
        else if (dataType.equals("int"))
            avg = "" + avgInt(attrList);
        else if (dataType.equals("float"))
            avg = "" + avgFloat(attrList);
        else if (dataType.equals("date"))
        {
            if (dateUnits == null || dateUnits.length() == 0)
                dateUnits = "hours";
            double rval = avgDate(attrList, theDate, dateUnits);
            rval = MathUtils.round(rval, 3);
            avg = MathUtils.doubleToString(rval);
            avg += " " + dateUnits;
        }

        return avg;
    }

    /**
     * Largest value among the named attributes, by type; the sentinel returned when nothing parses
     * is printed as 0 or 0.0.
     */
    public String getMax(String attrList, String dataType)
    {
        String max = "0";

        if (dataType.equals("string"))
            max = "0";
        else if (dataType.equals("int"))
        {
            long val = maxMinInt(attrList, true);

            // maxMinInt returns Long.MIN_VALUE for a max with no usable value and 0 after an
            // exception; both limits are checked here so either sentinel prints as 0.
            if (val == Long.MAX_VALUE || val == Long.MIN_VALUE)
                max = "0";
            else
                max = "" + val;
        }
        else if (dataType.equals("float"))
        {
            double val = maxMinFloat(attrList, true);

            // The float path returns Double.MIN_VALUE for a max with no usable value, which is the
            // sentinel compared here.
            if (val == Double.MAX_VALUE || val == Double.MIN_VALUE)
                max = "0.0";
            else
                max = "" + val;
        }
        else if (dataType.equals("date"))
        {
            Date val = maxMinDate(attrList, true);
            // String concatenation turns a null Date from maxMinDate into the text null when no
            // name yields a date.
            max = "" + val;
        }

        return max;
    }

    /**
     * Mirror of getMax; for a minimum the empty-result sentinels are Long.MAX_VALUE and
     * Double.MAX_VALUE, both mapped to zero text.
     */
    public String getMin(String attrList, String dataType)
    {
        String min = "0";

        if (dataType.equals("string"))
            min = "0";
        else if (dataType.equals("int"))
        {
            long val = maxMinInt(attrList, false);

            if (val == Long.MAX_VALUE || val == Long.MIN_VALUE)
                min = "0";
            else
                min = "" + val;
        }
        else if (dataType.equals("float"))
        {
            double val = maxMinFloat(attrList, false);

            if (val == Double.MAX_VALUE || val == Double.MIN_VALUE)
                min = "0.0";
            else
                min = "" + val;
        }
        else if (dataType.equals("date"))
        {
            Date val = maxMinDate(attrList, false);
            min = "" + val;
        }

        return min;
    }

    /**
     * op1 and op2 are attribute names; theDate and Date2 are fallbacks used only by the date path
     * through diffDate.
     */
    public String getDiff(String op1, String op2, String dataType, Date theDate, Date Date2, String dateUnits)
    {
        if (dataType.equals("string"))
            return "0";
        else if (dataType.equals("int"))
            return "" + calInt(op1, op2);
        else if (dataType.equals("float"))
            return "" + calFloat(op1, op2);
        else if (dataType.equals("date"))
            return diffDate(op1, op2,theDate,Date2, dateUnits);

        return "0";
    }

    /**
     * Total time past theDate, from rowCalDate, divided by the count of names, so dates that do
     * not parse still add to the divisor.
     */
    public double avgDate(String nameList, Date theDate, String dateUnits)
    {
        try
        {
            Vector vList = getAttrList(nameList);
            double rval = rowCalDate(vList, theDate, dateUnits);
            return MathUtils.divide(rval, vList.size());
        } catch (Exception e) {
        if (log.isDebugEnabled()) log.info("avgDate: " + e.getMessage());

            return 0;
        }
    }

    public double sumDate(String nameList, Date theDate, String dateUnits)
    {
        try
        {
            Vector vList = getAttrList(nameList);
            return rowCalDate(vList, theDate, dateUnits);
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled()) log.info("sumDate: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Returns the latest date when minMax is true and the earliest when false, skipping names that
     * yield no date; null when none do or on an exception.
     */
    public Date maxMinDate(String nameList, boolean minMax)
    {
        try
        {
            Date maxDate = null;
            Date crntDate = null;
            boolean has_value = false;

            Vector vList = getAttrList(nameList);
            int vSize = vList.size();
            for (int i = 0; i < vSize; i++)
            {
                crntDate = getDate((String) vList.elementAt(i));
                if (crntDate == null)
                    continue;

                // The first usable date seeds the running result, so comparisons never run against
                // null.
                if (!has_value)
                {
                    has_value = true;
                    maxDate = crntDate;
                }

                if (has_value && ((minMax && crntDate.after(maxDate)) || (!minMax && crntDate.before(maxDate))))
                    maxDate = crntDate;
            }

            return maxDate;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled()) log.info("maxMinDate: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sum of the parsed longs divided by the count of names, with the quotient cast to long;
     * values 4, blank and 8 give 12 / 3 = 4.
     */
    public long avgInt(String nameList)
    {
        try
        {
            Vector vList = getAttrList(nameList);
            long rval = rowCalInt(vList);

            return (long) MathUtils.divide(rval, vList.size());
        } catch (Exception e) {
            if (log.isDebugEnabled()) log.info("avgInt: " + e.getMessage());
            return 0;
        }
    }

    public long sumInt(String nameList)
    {
        try
        {
            Vector vList = getAttrList(nameList);
            return rowCalInt(vList);
        } catch (Exception e) {
            if (log.isDebugEnabled()) log.info("sumInt: " + e.getMessage());
            return 0;
        }
    }

    //nameList is a colon(:) seperated string
    public long maxMinInt(String nameList, boolean minMax)
    {
        try
        {
            long maxVal = 0;
            long crntVal = 0;
            boolean has_value = false;

            String tmpStr;
            Vector vList = getAttrList(nameList);
            int vSize = vList.size();

            for (int i = 0; i < vSize; i++)
            {
                tmpStr = getOrCreateAttribute((String) vList.elementAt(i)).getValue();

                // A null value throws here and falls to the outer catch, which returns 0 rather
                // than a sentinel.
                if (tmpStr.length() == 0)
                    continue;

                try
                {
                    crntVal = Long.parseLong(tmpStr);
                    if (!has_value)
                    {
                        has_value = true;
                        maxVal = crntVal;
                    }
                }
                catch (Exception e)
                {
                    log.debug("maxMinInt: Invalid Integer String:" + tmpStr);
                    continue;
                }

                if (has_value && ((minMax && crntVal > maxVal) || (!minMax && crntVal < maxVal)))
                    maxVal = crntVal;

            }

            if (has_value)
                return maxVal;

            // With no parsed value, a minimum returns Long.MAX_VALUE and a maximum Long.MIN_VALUE
            // so getMin and getMax can detect the empty case.
            if (!minMax)
                return Long.MAX_VALUE;
            else
                return Long.MIN_VALUE;

        }
        catch (Exception e)
        {
            if (log.isDebugEnabled()) log.info("maxMinInt: " + e.getMessage());

            return 0;
        }
    }

    public double avgFloat(String nameList)
    {
        try
        {
            Vector vList = getAttrList(nameList);
            double rval = rowCalFloat(vList);
            return MathUtils.divide(rval, vList.size());
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled()) log.info("avgFloat: " + e.getMessage());
            return 0;
        }
    }

    public double sumFloat(String nameList)
    {
        try
        {
            Vector vList = getAttrList(nameList);
            return rowCalFloat(vList);
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled()) log.info("sumFloat: " + e.getMessage());
            return 0;
        }
    }

    //nameList is in the format <attribute_name>:<attribute_name>:...
    //minMax is true to get the maximumn, and false to get the minimumn
    public double maxMinFloat(String nameList, boolean minMax)
    {
        try
        {
            double maxVal = 0;
            double crntVal = 0;
            boolean has_value = false;
            String tmpStr;

            Vector vList = getAttrList(nameList);
            int vSize = vList.size();

            for (int i = 0; i < vSize; i++)
            {
                tmpStr = getOrCreateAttribute((String) vList.elementAt(i)).getValue();

                if (tmpStr.length() == 0)
                    continue;

                try
                {
                    crntVal = Double.parseDouble(tmpStr);
                    if (!has_value)
                    {
                        has_value = true;
                        maxVal = crntVal;
                    }
                }
                catch (Exception e)
                {
                    log.debug("maxMinFloat: Invalid Float String:" + tmpStr);
                    continue;
                }

                if (has_value && ((minMax && crntVal > maxVal) || (!minMax && crntVal < maxVal)))
                    maxVal = crntVal;
            }

            if (has_value)
                return maxVal;

            if (!minMax)
                return Double.MAX_VALUE;
            else
                return Double.MIN_VALUE;

        }
        catch (Exception e)
        {
            if (log.isDebugEnabled()) log.info("maxMinFloat: " + e.getMessage());

            return 0;
        }
    }

    /**
     * Adds up how far each named date lies after the reference date, theDate or the current time,
     * and converts the total milliseconds to dateUnits once at the end.
     */
    private double rowCalDate(Vector vList, Date theDate, String dateUnits)
    {
        double result = 0;
        Date d1 = theDate;
        int vSize = 0;
        Date d2 = null;

        if (theDate == null)
            d1 = new Date();

        vSize = vList.size();
        for (int i = 0; i < vSize; i++)
        {
            d2 = getDate((String) vList.get(i));
            if (d2==null)
            {
                if (log.isDebugEnabled()) log.info("RowCalDate: Invalid Date String:" + (getOrCreateAttribute((String) vList.get(i))).getValue());
                continue;
            }
            // Dates at or before the reference add nothing; with a 12:00 reference, 14:00 adds
            // 7200000 ms and 11:00 adds 0.
            if (d2.after(d1))
            {
                try
                {
                    result += d2.getTime() - d1.getTime();
                }
                catch (Exception e)
                {
                    log.debug("RowCalDate: invalid date unit: " + dateUnits);
                    result += 0;
                }
            }
        }
        try
        {
            // An unknown unit discards the whole total and returns 0; the caller has already
            // replaced an empty unit with hours.
            int args = DateUtils.strDateUnitToInt(dateUnits);
            result = DateUtils.millisecToDateUnit((long) result, args);
        }
        catch (Exception e)
        {
            log.debug("RowCalDate: invalid date unit: " + dateUnits);
            result = 0;
        }

        return result;
    }

    /**
     * Each value that fails Long.parseLong counts as 0, so a partly bad row still sums the good
     * values.
     */
    private long rowCalInt(Vector vList)
    {
        try
        {
            int vSize = 0;
            String tmpStr = null;
            long result = 0;

            vSize = vList.size();

            for (int i = 0; i < vSize; i++)
            {
                tmpStr = (getOrCreateAttribute((String) vList.elementAt(i))).getValue();
                try
                {
                    result += Long.parseLong(tmpStr);
                }
                catch (Exception e)
                {
                    log.debug("RowCalInt: Invalid Integer String:" + tmpStr);
                    result += 0;
                }
            }

            return result;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled()) log.info("RowCalInt: " + e.getMessage());

            return 0;
        }
    }

    /**
     * Same as rowCalInt for doubles; a bad value adds 0 and the outer catch returns 0 for any
     * other failure.
     */
    private double rowCalFloat(Vector vList)
    {
        try
        {
            int vSize = 0;
            String tmpStr = null;
            double result = 0;

            vSize = vList.size();

            for (int i = 0; i < vSize; i++)
            {
                tmpStr = (getOrCreateAttribute((String) vList.elementAt(i))).getValue();

                try
                {
                    result += Double.valueOf(tmpStr);
                }
                catch (Exception e)
                {
                    log.debug("RowCalFloat: Invalid Float String:" + tmpStr);
                    result += 0;
                }
            }

            return result;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled()) log.info("RowCalFloat: " + e.getMessage());
            return 0;
        }
    }

    public void setAssociated(QueryData pv_Associated)
    {
        this.pv_Associated = pv_Associated;
    }

    public QueryData getAssociated()
    {
        return this.pv_Associated;
    }
    public QueryData getParent()
    {
        return this.pv_Parent;
    }
    public void setParent(QueryData parent)
    {
        this.pv_Parent = parent;
    }

    public void createAssociated()
    {
        this.pv_Associated             = new QueryData();
    }

    /**
     * With create false an existing associated object is kept and one is made only when none
     * exists; with create true it is always replaced.
     */
    public void createAssociated(boolean create)
    {
        if(create || this.pv_Associated == null){
             this.pv_Associated             = new QueryData();
        }

    }
    public void addAttribute(QueryAttribute attribute)
    {
        attributes.add(attribute);
    }

    public void removeAttribute(QueryAttribute attribute)
    {
        attributes.remove(attribute);
    }

    public int attributeCount()
    {
        return attributes.size();
    }

    /**
     * Attribute at the cursor, or null once the cursor has moved past the last attribute.
     */
    public QueryAttribute getAttribute()
    {
        return getAttribute(getCurrentPosition());
    }

    public QueryAttribute getAttribute(int index)
    {
        if (index >= 0 && index < attributeCount())
            return attributes.get(index);
        else return null;
    }

    /**
     * Linear scan returning the first attribute whose name equals the argument, so with duplicate
     * names the earlier one wins.
     */
    public QueryAttribute getAttribute(String name)
    {
        int size = attributes.size();
        for (int i=0;i<size;i++)
        {
            if (attributes.get(i).getName().equals(name))
            {
                return attributes.get(i);
            }
        }
        return null;
    }

    /**
     * When no attribute matches, returns a fresh QueryAttribute built from the parent's database
     * and this item, so callers never get null back.
     */
    public QueryAttribute getOrCreateAttribute(String attrName)
    {

        QueryAttribute qa = getAttribute(attrName);
        return (qa == null?new QueryAttribute(this.pv_Parent.getDatabase(), this):qa);


    }

    /**
     * Null for a null or empty name, when the attribute gives no date, or when getDate throws, so
     * callers only need a null check.
     */
    public Date getDate(String attrName)
    {
        try{
            if(attrName != null && attrName.length()>0){
                QueryAttribute qa = getOrCreateAttribute(attrName);
                Date d = qa.getDate();
                if(d!=null){
                    return d;
                }
            }
        }catch(Exception e){
            //Do nothing since it's an Undefined value
        }
        return null;
    }

    //nameList is a colon(:) seperated string
    private Vector getAttrList(String nameList)
    {
        int n = 0, n2, len;
        Vector list = new Vector();

        try
        {
            len = nameList.length();
            // An empty string gives an empty list; a null nameList throws on length(), which is
            // caught and logged, and also gives an empty list.
            if(len == 0) return list;

            n2 = 0;

            while ((n = nameList.indexOf(":", n2)) != -1)
            {

                list.addElement(nameList.substring(n2, n));
                n2 = n + 1;
            }

            list.addElement(nameList.substring(n2));
        }
        catch (Exception e)
        {
            log.info("QueryItem: getAttrList: Invalid Attribute List: <"+nameList+">: " + e.getMessage());

        }
        return list;
    }

    public String getModifiableIn()
    {
        return modifiableIn;
    }

}
