package com.torlavex.cs.homepage;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.QueryAttribute;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** This class contains utility methods for utilization of the browse view 
  * feature, it has methods for both showing the view entries as well as methods
  * for loading child item data.
  */
public class BrowseUtilsAjax {

    private static final Logger LOG = Logger.getLogger(BrowseUtilsAjax.class);

    private static final String DATA_REPORT_CR = "Data_Report_CR";

    private static final String DATA_REPORT_TASK = "Data_Report_Task";

    private static final String DATA_REPORT_OBJECT = "Data_Report_Object";

    private static final String CR_ATTRIBUTES = "problem_number|problem_synopsis|cvid|cvtype|instance|name|version|type";

    private static final String TASK_ATTRIBUTES = 
      "task_number|task_synopsis|cvid|cvtype|instance|name|version|type|from_db_path";

    private static final String OBJECT_ATTRIBUTES = 
      "attachment_name|displayname|cvid|cvtype|instance|name|version|type|from_db_path";

    /** Construct a report request id. 
      * 
      * @param hexsession Session id of user who wish to run the query.
      *
      * @param queryName Name of the query to be run.
      *
      * @return Return the id of the new request.
      *
      * @throws AjaxException Thrown when an error occurs.
      */
    public static String getReportRequest(String hexsession, String queryName)
        throws AjaxException
    {
        UserInfo user = AjaxUtils.activateUser(hexsession);

        LongRequest request = RequestTracker.instance().beginRequest(user, queryName);
        return request.getId();
    }

    /** Get a list of all the items returned in the queries result. 
      * 
      * @param hexsession Session id of user who wish to run the query.
      *
      * @param requestID Request ID for the report job.  If no active request
      * exists for it a new request is created.  This allows the user to cancel
      * the query programmaticly.
      *
      * @param isAdminQuery Flag that is true when we are running an admin defined
      * query.
      *
      * @param enforceDefinedQueries Flag that is true when we are supposed to 
      * enforce that only home page admins may run admin defined queries.
      *
      * @param queryName The name of the browsable query to be run.
      *
      * @return Return the result item data.
      *
      * @throws AjaxException Thrown when an error occurs.
      */
    public static List<Map<String, String>> runBrowsableQuery(String hexsession,
            String requestID, boolean isAdminQuery, boolean enforceDefinedQueries, 
            String queryName)
        throws AjaxException
    {
        UserInfo user = AjaxUtils.activateUser(hexsession);

        if (enforceDefinedQueries && isAdminQuery && !LdapCacheService.isHomePageAdmin(user))
        {
            LOG.debug("User '" + user.getUser() + "' is not a home page admin, user cannot run " +
                " the admin defined browsable query '" + queryName + "'.");
            throw new AjaxException(PTUtility.getSystemData().getResourceString("notHomePageAdmin"));
        }

        /* Get the query specified by the user.  An exception is thrown if
         * the query does not exist for the user.
         */
        BrowsableQueries bq = LdapCacheService.getBrowsableQueries(user, isAdminQuery, 
                false, true);
        BrowsableQuery query = null;
        try 
        {
          query = bq.getBrowsableQuery(queryName);
        }
        catch (UnknownBrowsableQueryException ubqe)
        {
          LOG.error(ubqe);
          throw new AjaxException(ubqe);
        }

        /* Check if there is a defined query, if not then throw an exception */
        if (bq.getConfigFile().GetQueryEntry(queryName) == null)
        {
            LOG.info("Undefined browsable query '" + queryName + "' for user '" + 
                user.getUser() + "'.");
            throw new AjaxException(PTUtility.getSystemData().getResourceString
                ("undefinedBrowsableQueryX", queryName));
        }

        int queryConfigType = (isAdminQuery) ? 7 : 6;

        PTError error = new PTError();

        ConfigEntry configEntry = PTUtility.getSystemData().
            GetRelReportItem(DATA_REPORT_CR, user.getToken(), 3, 
                error);

        //Couldn't find the report entry
        if (configEntry == null)
            throw new AjaxException(PTUtility.getSystemData().getResourceString
                ("missingReportEntryX", DATA_REPORT_CR));

        String exportForms = configEntry.GetExportForm();

        RequestParameters requestParameters = new RequestParameters();
        requestParameters.addParameter("REPORT_CONFIG_TYPE", 
            String.valueOf(3));
        requestParameters.addParameter("QUERY_CONFIG_TYPE", 
            String.valueOf(queryConfigType));

        requestParameters.addParameter("CHOSEN_QUERY", query.getName());
        requestParameters.addParameter("database", user.getDatabase());
        requestParameters.addParameter("token", user.getToken());

        requestParameters.addParameter("ATTRIBUTES_0", getCrAttributes());
        QueryData queryData = null;

        LongRequest request = RequestTracker.instance().getActiveRequest(requestID);
        if (request == null)
        {
            request = RequestTracker.instance().beginRequest(user, queryName);
        }

        try
        {
            ReportRunner reportRunner = new ReportRunner(DATA_REPORT_CR, exportForms,
                    requestParameters, error, request);
            reportRunner.run();
            queryData = reportRunner.getQueryData();
        }
        finally
        {
            RequestTracker.instance().endRequest(request);
        }

        return processQueryData(queryData, true);
    }

    /** Convert the query result data into a list of item map's.
      * 
      * @param queryData The query result.
      *
      * @param insertCVTitle Flag indicating if we should insert a child 
      * title key in the value map.
      *
      * @return Return the result item data.
      */
    private static List<Map<String, String>> processQueryData(QueryData queryData, 
            boolean insertCVTitle)
    {
        if (queryData == null)
            return null;

        int resultCount = queryData.size();
        List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
        
        for (int i = 0; i < resultCount; i++)
        {
            Map<String, String> itemData = new HashMap<String, String>();
            QueryItem item = queryData.getItem(i);
            int nrAttributes = item.attributeCount();
            for (int j = 0; j < nrAttributes; j++)
            {
                QueryAttribute attribute = item.getAttribute(j);
                itemData.put(attribute.getName(), attribute.getValue());
            }

            if (insertCVTitle)
                itemData.put("__title__", createTreeTitle(item));

            dataList.add(itemData);
        }

        return dataList;
    }

    /** Simple method for obtaining the value of a query item attribute
      * allowing a user specified default value in place of null.
      *
      * @param item The query result item.
      *
      * @param attribName The attribute name.
      *
      * @param defaultValue The value to use if the attribute cannot be
      * found.
      * 
      * @return Return the attribute value or the default if the attribute
      * was not found.
      */
    private static String getValue(QueryItem item, String attribName, 
            String defaultValue)
    {
      QueryAttribute attrib = item.getAttribute(attribName);
      return (attrib == null) ? defaultValue : attrib.getValue();
    }

    /** Generates the title string for an item in the query view.  Which is 
      * based on the type of item was retrieved.
      *
      * @param item The cv whos title string for the query view entry
      * is to be generated.
      * 
      * @return Return the title for the query view entry.
      */
    private static String createTreeTitle(QueryItem item)
    {
        StringBuilder sb = new StringBuilder();

        String type = getValue(item, "cvtype", "problem");
        if (type == null)
            return "";

        /* Get the appropriate title string for the cv, this will 
         * be a number and possibly synopsis if one is defined.
         */
        if (type.equals("problem"))
        {
          sb.append(getValue(item, "problem_number", "<problem_number>"));
          sb.append(" ");

          /* Optionally include the status before the synopsis. */
          if (PTUtility.getSystemData().getBrowseViewDisplayStatusAttrs())
          {
            sb.append("(");
            sb.append(getValue(item, "crstatus", "<status>"));
            sb.append(") ");
          }

          sb.append(getValue(item, "problem_synopsis", ""));
        }
        else if (type.equals("task"))
        {
          sb.append(getValue(item, "task_number", "<task_number>"));
          sb.append(" ");

          if (PTUtility.getSystemData().getBrowseViewDisplayStatusAttrs())
          {
            sb.append("(");
            sb.append(getValue(item, "status", "<status>"));
            sb.append(") ");
          }

          sb.append(getValue(item, "task_synopsis", ""));
        }
        else
        {
          /* Note these object attributes may or may not exist. */
          QueryAttribute attachment_name = item.getAttribute("attachment_name");
          QueryAttribute doors_object_path = item.getAttribute("doors_object_path");
          if (doors_object_path != null && doors_object_path.getValue().length() > 0)
          {
            sb.append(doors_object_path.getValue());
          }
          else if (attachment_name != null && attachment_name.getValue().length() > 0)
          {
            sb.append(attachment_name.getValue());
          }
          else 
          {
            sb.append(getValue(item, "displayname", "<displayname>"));
            if (PTUtility.getSystemData().getBrowseViewDisplayStatusAttrs())
            {
              sb.append("(");
              sb.append(getValue(item, "status", "<status>"));
              sb.append(") ");
            }
          }
        }

        return sb.toString();
    }

    /** Gets all the items of the specified relation types and returns them in a hash 
      * table of key being the relation name and the value being a list of child
      * item data.
      *
      * @param hexsession Client session identifier.
      *
      * @param parentItem The attributes of the item whose children are 
      * to be determined, typically a task or object.
      *
      * @param expandRelations The relation types to expand.
      *
      * @return Return the result item data. All of the relations are combined
      * into a map where the key for each list of items is the relationship name.
      *
      * @throws AjaxException Thrown on any error.
      */
    public static Map<String, List<Map<String, String>>> 
        lookupRelationInformation(String hexsession, Map<String,String> parentItem,
                List<String> expandRelations)
            throws AjaxException
    {
        UserInfo user = AjaxUtils.activateUser(hexsession);

        Map<String, List<Map<String, String>>> returnValue =
            new LinkedHashMap<String, List<Map<String, String>>>();

        String queryString;

        /* These parameters will be used for all the relations, and template
         * fields will be changed for each run of the report.
         */
        RequestParameters requestParameters = new RequestParameters();

        requestParameters.addParameter("database", user.getDatabase());        
        requestParameters.addParameter("token", user.getToken());

        String reportName;
        for (String relation : expandRelations)
        {
            queryString = createQueryString(relation, parentItem);
            requestParameters.addParameter("QUERY_STRING", queryString);

            if (relation.contains("attachment"))
            {
                requestParameters.addParameter("QUERY_DBS", "");
                requestParameters.addParameter("ATTRIBUTES_0", getObjectAttributes(false));

                requestParameters.addParameter("SORT_ORDER_0", "attachment_name");
                reportName = DATA_REPORT_OBJECT;
            }
            else if (relation.equals("dynamic_attrs_new"))
            {
                requestParameters.addParameter("QUERY_DBS", "");
                requestParameters.addParameter("ATTRIBUTES_0", getObjectAttributes(true));

                requestParameters.addParameter("SORT_ORDER_0", "doors_object_path");
                reportName = DATA_REPORT_OBJECT;
            }
            else if (relation.equals("associated_cv"))
            {
                requestParameters.addParameter("QUERY_DBS", parentItem.get("from_db_path"));
                requestParameters.addParameter("ATTRIBUTES_0", getObjectAttributes(false));

                requestParameters.addParameter("SORT_ORDER_0", "displayname");
                reportName = DATA_REPORT_OBJECT;
            }
            else if (relation.equals("has_associated_cv"))
            {
                requestParameters.addParameter("QUERY_DBS", parentItem.get("from_db_path"));
                requestParameters.addParameter("ATTRIBUTES_0", getTaskAttributes());

                requestParameters.addParameter("SORT_ORDER_0", "task_number");
                reportName = DATA_REPORT_TASK;
            }
            else if (relation.equals("associated_task"))
            {
                requestParameters.addParameter("QUERY_DBS", "");
                requestParameters.addParameter("ATTRIBUTES_0", getTaskAttributes());

                requestParameters.addParameter("SORT_ORDER_0", "task_number");
                reportName = DATA_REPORT_TASK;
            }
            else
            {
                requestParameters.addParameter("QUERY_DBS", "");
                requestParameters.addParameter("ATTRIBUTES_0", getCrAttributes());

                requestParameters.addParameter("SORT_ORDER_0", "problem_number");
                reportName = DATA_REPORT_CR;
            }

            List<Map<String, String>> dataList = performRelationQuery(user, reportName,
                    requestParameters, new PTError());

            returnValue.put(relation, dataList);
        }

        return returnValue;
    }

    /** Run a relation query, adding a title to each result item.
      * 
      * @param user The user running the query.
      *
      * @param reportDoc The report template to run.
      *
      * @param requestParameters The parameters for running the expand.
      *
      * @param error Any error that occurs.
      *
      * @return List of maps (i.e. items) result from running the specified
      * report template.  Each item is a map of attribute names to values.
      */
    public static List<Map<String, String>> performRelationQuery(UserInfo user,
            String reportDoc, RequestParameters requestParameters, PTError error)
    {
        return performRelationQueryOptionalTitle(user, reportDoc, requestParameters, 
                true, error);
    }

    /** Run a relation query, optionally adding a title to each result item.
      * 
      * @param user The user running the query.
      *
      * @param reportDoc The report template to run.
      *
      * @param requestParameters The parameters for running the expand.
      *
      * @param insertCVTitle Flag that when set (to true) will cause a 
      * special key of "__title__" to be added to the result.
      *
      * @param error Any error that occurs.
      *
      * @return List of maps (i.e. items) result from running the specified
      * report template.  Each item is a map of attribute names to values.
      */
    public static List<Map<String, String>> performRelationQueryOptionalTitle(UserInfo user,
            String reportDoc, RequestParameters requestParameters,
            boolean insertCVTitle, PTError error)
    {
        LongRequest request = RequestTracker.instance().beginRequest(user, "Browse Relation Expand");
        QueryData queryData = null;
        try
        {
            ReportRunner reportRunner = new ReportRunner(reportDoc, 
                "XML", requestParameters, error, request);
            reportRunner.run();
            queryData = reportRunner.getQueryData();
        }
        finally
        {
            RequestTracker.instance().endRequest(request);
        }

        return processQueryData(queryData, insertCVTitle);
    }

    private static String getCrAttributes() {
        if (PTUtility.getSystemData().getBrowseViewDisplayStatusAttrs())
        {
            return "problem_number|problem_synopsis|cvid|cvtype|instance|name|version|type|" +
              "crstatus";
        } 
        return CR_ATTRIBUTES;
    }

    private static String getTaskAttributes() {
        if (PTUtility.getSystemData().getBrowseViewDisplayStatusAttrs())
        {
            return "task_number|task_synopsis|cvid|cvtype|instance|name|version|type|" +
              "from_db_path|status";
        }
        else 
        {
            return TASK_ATTRIBUTES;
        }
    }

    /** Get the list of attributes to be retrieved for object CV's.
      *
      * @param include_doors_object_path When set to true the 
      * doors_object_path is to be included.
      *
      * @return Return the list of attributes for objects.
      */
    private static String getObjectAttributes(boolean include_doors_object_path) {

        String baseAttributes = OBJECT_ATTRIBUTES;
        if (PTUtility.getSystemData().getBrowseViewDisplayStatusAttrs())
        {
          baseAttributes += "|status";
        }

        if (include_doors_object_path && PTUtility.getSystemData().
            getAttributeEntry("doors_object_path") != null)
        {
          return baseAttributes + "|doors_object_path";
        }
        else
        {
          return baseAttributes;
        }
    }

    /** Construct a query string to query for
      * items based on a parent relation.
      * 
      * @param relation For example an attachment relation or associated_task
      *
      * @param data The parent item's attributes.
      *
      * @return Return the query string to fetch the children.
      *
      * @throws AjaxException Thrown when the relation is not a name.
      */
    private static String createQueryString(String relation, Map<String,String> data)
        throws AjaxException
    {
        // The relation goes into the query as a name, the item's attributes as a
        // quoted value with each ' doubled.
        if (!relation.matches("\\w+"))
            throw new AjaxException("Invalid relation name");
        StringBuilder builder = new StringBuilder();
        if (relation.startsWith("has_"))
            builder.append(relation);
        else
        {
            builder.append("is_");
            builder.append(relation);
            builder.append("_of");
        }
        builder.append("('");
        builder.append(String.valueOf(data.get("instance")).replace("'", "''"));
        builder.append("/");
        builder.append(String.valueOf(data.get("type")).replace("'", "''"));
        builder.append("/");
        builder.append(String.valueOf(data.get("name")).replace("'", "''"));
        builder.append("/");
        builder.append(String.valueOf(data.get("version")).replace("'", "''"));
        builder.append("')");

        Map<String, String> pmBrowseRelationFilters = PTUtility.getSystemData().
            getBrowseRelationFilters();

        if (pmBrowseRelationFilters.containsKey(relation))
        {
            builder.append(" and ");
            builder.append(pmBrowseRelationFilters.get(relation));
        }

        return builder.toString();
    }
}
