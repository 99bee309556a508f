/*
 * Caches, per user id, home pages, browsable queries, their assignments and a last-viewed list,
 * each paired with an expiry time in epoch milliseconds. setUserExtAttribtes stores one value and
 * sets its expiry to now plus the configured duration. getUserExtAttribtes copies the chosen value
 * and timestamp into a new map under the SC_ keys, and callers can pass that timestamp to
 * isCacheFresh. The record map is a static field that the constructor replaces, so every instance
 * reads the map made by the latest construction. Passing null to the setter clears one value but
 * still gives it a fresh expiry.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.BrowsableQueryAssignments;
import com.torlavex.cs.homepage.HomePageAssignments;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.report.LastViewed;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Encapsulates cache related to a user.
 */
@Version("%full_filespec: UserExtAttributesCache.java,8:java:W#1 %")
public class UserExtAttributesCache
{
  public static final String SCCS_ID = "@(#) %full_filespec: UserExtAttributesCache.java,8:java:W#1 %";

  /**
   * Contains attributes stored in a cache.
   */
  static class UserExtAttributes
  {
    public HomePages homePages;
    public long homePageTimeStamp;

    public HomePageAssignments homePagesAssignments;
    public long homePageAssignmentsTimeStamp;

    public BrowsableQueries browsableQueries;
    public long browsableQueriesTimeStamp;

    public BrowsableQueryAssignments browsableQueryAssignments;
    public long browsableQueryAssignmentsTimeStamp;

    public List<LastViewed> lastViewedList;
    public long lastViewedTimeStamp;
    /**
     * Only the LAST_VIEWED branch of the setter writes this flag; clearAttribute leaves it
     * unchanged.
     */
    public Boolean isLastViewedListUpdated;

    /**
     * Creates new {@link UserExtAttributes}.
     */
    public UserExtAttributes()
    {
      this.homePages = new HomePages();
      // Long.MIN_VALUE is earlier than any clock reading, so isCacheFresh reports a newly created
      // record's home pages as stale unless LDAP is enabled.
      this.homePageTimeStamp = Long.MIN_VALUE;
      this.homePagesAssignments = new HomePageAssignments();
      this.homePageAssignmentsTimeStamp = Long.MIN_VALUE;
      this.browsableQueries = new BrowsableQueries();
      this.browsableQueriesTimeStamp = Long.MIN_VALUE;
      this.browsableQueryAssignments = new BrowsableQueryAssignments();
      this.browsableQueriesTimeStamp = Long.MIN_VALUE;
      this.lastViewedList = new ArrayList<LastViewed>();
      this.lastViewedTimeStamp = Long.MIN_VALUE;
      this.isLastViewedListUpdated = false;
    }
  }

  /**
   * Chooses which value and timestamp pair the getter, the setter and clearAttribute act on.
   */
  public static enum AttributeType
  {
    HOMEPAGE,
    HOMEPAGE_ASSIGNMENTS,
    BROWSE,
    BROWSE_ASSIGNMENTS,
    LAST_VIEWED
  }

  /**
   * Static but assigned in the constructor, so creating another instance replaces the map for all
   * instances and drops every cached record.
   */
  private static Map<String, UserExtAttributes> userObjectAttr;

  /**
   * Keys of the map returned by getUserExtAttribtes: each type fills its value key and its
   * timestamp key, and LAST_VIEWED also fills the modified-flag key.
   */
  public static final String SC_BROWSE = "scBrowse";
  public static final String SC_BROWSE_TIMESTAMP = "scBrowseTimeStamp";
  public static final String SC_BROWSE_ASSIGNMENTS = "scBrowseAssignments";
  public static final String SC_BROWSE_ASSIGNMENTS_TIMESTAMP = "scBrowseAssignmentsTimeStamp";
  public static final String SC_HOMEPAGE_ASSIGNMENTS = "scHomePageAssignments";
  public static final String SC_HOMEPAGE_ASSIGNMENTS_TIMESTAMP = "scHomePageAssignmentsTimeStamp";
  public static final String SC_HOMEPAGE = "scHomePage";
  public static final String SC_HOMEPAGE_TIMESTAMP = "scHomePageTimeStamp";
  public static final String SC_LAST_VIEWED = "scLastViewed";
  public static final String SC_LAST_VIEWED_TIMESTAMP = "scLastViewedTimeStamp";
  public static final String SC_LAST_VIEWED_LIST_MODIFIED = "scLastViewedListModified";

  public static final String EVERYONE_ELSE = "{Everyone Else}";

  public UserExtAttributesCache()
  {
    userObjectAttr = new ConcurrentHashMap<String, UserExtAttributes>();
  }

  /**
   * Gets user attribute from cache.
   * @param uid
   * @param attrType
   * @return attributes.
   */
  Map<String, Object> getUserExtAttribtes(String uid, AttributeType attrType)
  {
    UserExtAttributes userExtAttributes = userObjectAttr.get(uid);
    Map<String, Object> toReturn = new HashMap<String, Object>();
    // An unknown uid yields an empty map rather than null, so callers find none of the keys
    // present.
    if (userExtAttributes != null)
    {
      switch (attrType)
      {
      case HOMEPAGE:
        toReturn.put(SC_HOMEPAGE, userExtAttributes.homePages);
        // The long timestamp is autoboxed, so callers read it back as a Long.
        toReturn.put(SC_HOMEPAGE_TIMESTAMP, userExtAttributes.homePageTimeStamp);
        break;
      case HOMEPAGE_ASSIGNMENTS:
        toReturn.put(SC_HOMEPAGE_ASSIGNMENTS, userExtAttributes.homePagesAssignments);
        toReturn.put(SC_HOMEPAGE_ASSIGNMENTS_TIMESTAMP, userExtAttributes.homePageAssignmentsTimeStamp);
        break;
      case BROWSE:
        toReturn.put(SC_BROWSE, userExtAttributes.browsableQueries);
        toReturn.put(SC_BROWSE_TIMESTAMP, userExtAttributes.browsableQueriesTimeStamp);
        break;
      case BROWSE_ASSIGNMENTS:
        toReturn.put(SC_BROWSE_ASSIGNMENTS,userExtAttributes.browsableQueryAssignments);
        toReturn.put(SC_BROWSE_ASSIGNMENTS_TIMESTAMP,userExtAttributes.browsableQueryAssignmentsTimeStamp);
        break;
      case LAST_VIEWED:
        toReturn.put(SC_LAST_VIEWED, userExtAttributes.lastViewedList);
        toReturn.put(SC_LAST_VIEWED_TIMESTAMP, userExtAttributes.lastViewedTimeStamp);
        toReturn.put(SC_LAST_VIEWED_LIST_MODIFIED, userExtAttributes.isLastViewedListUpdated);
        break;
      }
    }
    return toReturn;
  }
  /**
   * Sets user attribute to cache.
   * @param uid user
   * @param obj Object to set
   * @param attrType Object type
   */
  void setUserExtAttribtes(String uid, Object obj, AttributeType attrType)
  {
    setUserExtAttribtes(uid, obj, attrType, false);
  }

    /**
   * Sets user attribute to cache.
   * @param uid user
   * @param obj Object to set
   * @param attrType Object type
   * @param isListUpdated if last viewed list is modified
   */
  void setUserExtAttribtes(String uid, Object obj, AttributeType attrType, boolean isListUpdated)
  {
    // A new record reaches the map only through the put at the end. The get and the put are
    // separate steps, so when two first writes for one uid run concurrently, the record from the
    // later put replaces the other.
    UserExtAttributes userExtAttributes = userObjectAttr.get(uid);
    if (userExtAttributes == null)
      userExtAttributes = new UserExtAttributes();

    // A null object clears the value in place and returns before the put. Clearing therefore takes
    // effect only for a uid whose record is already in the map.
    if (obj == null)
    {
      clearAttribute(userExtAttributes, attrType);
      return;
    }

    long cacheDuration = ServiceLocator.appSettings().getAbsLong("ldap.tds.user_ext_attributes_cache_duration", 900000); //15 mins by default

    switch (attrType)
    {
    case HOMEPAGE:
      // The cast must match attrType; passing an object of another type throws ClassCastException.
      userExtAttributes.homePages = (HomePages) obj;
      // Example: a value stored at 1,000,000 ms with the default 900000 gets 1,900,000 and stays
      // fresh until the clock passes that time.
      userExtAttributes.homePageTimeStamp = (new Date().getTime() + cacheDuration);
      break;
    case HOMEPAGE_ASSIGNMENTS:
      userExtAttributes.homePagesAssignments = (HomePageAssignments) obj;
      userExtAttributes.homePageAssignmentsTimeStamp = (new Date().getTime() + cacheDuration);
      break;
    case BROWSE:
      userExtAttributes.browsableQueries = (BrowsableQueries) obj;
      userExtAttributes.browsableQueriesTimeStamp = (new Date().getTime() + cacheDuration);
      break;
    case BROWSE_ASSIGNMENTS:
      userExtAttributes.browsableQueryAssignments = (BrowsableQueryAssignments) obj;
      userExtAttributes.browsableQueryAssignmentsTimeStamp = (new Date().getTime() + cacheDuration);
      break;
    case LAST_VIEWED:
      userExtAttributes.lastViewedList = (List<LastViewed>) obj;
      userExtAttributes.lastViewedTimeStamp = (new Date().getTime() + cacheDuration);
      // The flag comes from the four-argument overload; the three-argument one always passes
      // false.
      userExtAttributes.isLastViewedListUpdated = isListUpdated;
      break;
    }
    // For an existing uid this stores the same reference again, because the fields were changed on
    // the record already in the map.
    userObjectAttr.put(uid, userExtAttributes);
  }

  /**
   * Clears cache.
   */
  void clearCache()
  {
    userObjectAttr.clear();
  }

  /**
   * Verifies if cache is fresh.
   * @param cacheTimestamp
   * @return <code>True</code> if the cache is fresh <code>false</code> otherwise.
   */
  public static boolean isCacheFresh(long cacheTimestamp)
  {
    // With LDAP enabled every timestamp counts as fresh, including Long.MIN_VALUE.
    if (PTUtility.getSystemData().isLdapEnabled())
      return true;
    // A timestamp equal to the current time still counts as fresh; only one strictly earlier is
    // stale.
    return !(cacheTimestamp < (new Date()).getTime());
  }

  /**
   * Clears attribute.
   * @param userExtAttributes
   * @param attrType
   */
  private void clearAttribute(UserExtAttributes userExtAttributes, AttributeType attrType)
  {
    // The cleared value gets a new expiry rather than Long.MIN_VALUE. For the cache duration,
    // readers therefore see a null value with a fresh timestamp.
    long cacheDuration = ServiceLocator.appSettings().getAbsLong("ldap.tds.user_ext_attributes_cache_duration", 900000);
    switch (attrType)
    {
    case HOMEPAGE:
      userExtAttributes.homePages = null;
      userExtAttributes.homePageTimeStamp = (new Date().getTime() + cacheDuration);
      break;
    case HOMEPAGE_ASSIGNMENTS:
      userExtAttributes.homePagesAssignments = null;
      userExtAttributes.homePageAssignmentsTimeStamp = (new Date().getTime() + cacheDuration);
      break;
    case BROWSE:
      userExtAttributes.browsableQueries = null;
      userExtAttributes.browsableQueriesTimeStamp = (new Date().getTime() + cacheDuration);
      break;
    case BROWSE_ASSIGNMENTS:
      userExtAttributes.browsableQueryAssignments = null;
      userExtAttributes.browsableQueryAssignmentsTimeStamp = (new Date().getTime() + cacheDuration);
      break;
    case LAST_VIEWED:
      userExtAttributes.lastViewedList = null;
      userExtAttributes.lastViewedTimeStamp = (new Date().getTime() + cacheDuration);
      break;
    }
  }
}
