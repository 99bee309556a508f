package com.torlavex.cs.report;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;

import java.util.Set;
import java.util.Vector;

/**
 * Merges per-database query results into one QueryData, keeping the first item seen for each CV.
 * Merge state is held in the instance and never reset, so use one merger per merge.
 */
public class QueryDataMerger {
    private QueryData retQueryData;
    private String token;

    public QueryDataMerger(String token) {
        this.token = token;
    }

    public QueryData performMerge(QueryData[] queryDataArray,
            Vector queriedDatabases) {
        // A single result comes back as is. It is not marked merged, and neither its database nor
        // its queried-database list is set.
        int size = queryDataArray.length;
        if (size == 1)
            return queryDataArray[0]; // nothing to merge

        Set<Integer> cvSet = Generic.hashSet();

        for (int cnt = 0; cnt < size; cnt++) {
            // Null results are skipped, but at least one must be non-null; otherwise retQueryData
            // stays null for setMerged.
            if (queryDataArray[cnt] == null)
                continue;

            // first time
            if (retQueryData == null) {
                // Make it point to the queryData..it will be modified.
                retQueryData = queryDataArray[cnt];

                // The first non-null result becomes the merge target and is changed in place. Its
                // own items are all kept, even repeated CVs.
                int queryDataSize = retQueryData.size();

                // load up the CV Set w/ the first QueryData
                for (int itemCnt = 0; itemCnt < queryDataSize; itemCnt++) {
                    cvSet.add(retQueryData.getItem(itemCnt).getCv());
                }
            } else {
                // append the item if it was not already added
                int queryDataSize = queryDataArray[cnt].size();

                // merge the cvid list as well as the items
                mergeCVIDList(queryDataArray[cnt].getCVIDList(false));

                // Later results are merged into the first. Their CVID lists are appended with no
                // de-duplication, unlike their items.
                for (int itemCnt = 0; itemCnt < queryDataSize; itemCnt++) {
                    QueryItem item = queryDataArray[cnt].getItem(itemCnt);

                    int cv = item.getCv();

                    // The first occurrence of a CV wins. Items taken over are re-parented to the
                    // merged result.
                    if (!cvSet.contains(cv)) {
                        cvSet.add(cv);

                        item.setParent(retQueryData);

                        retQueryData.addItem(item);
                    }
                }
            }

        }

        // Uses the active user's database. API errors are swallowed, leaving the first result's
        // database in place.
        setDefaultDatabase();

        retQueryData.setMerged(true);

        // Show the queried databases
        String queriedDb = "";
        // Joined with ";", e.g. ["a", "b"] gives "a;b". An empty vector gives "".
        for (int i = 0; i < queriedDatabases.size(); i++) {
            if (i == 0)
                queriedDb += queriedDatabases.get(i);
            else
                queriedDb += ";" + queriedDatabases.get(i);
        }
        retQueryData.setQueriedDatabases(queriedDb);

        return retQueryData;
    }

    /**
     * This sets the CVID List in the retQueryData
     */
    private void mergeCVIDList(CV[] newCVIDList) {
        // Invalid input param.
        if (newCVIDList == null)
            return;

        // Get the current CVIDList in QueryData.
        CV[] currentCVIDList = retQueryData.getCVIDList(false);

        // If null, simply set it
        if (currentCVIDList == null) {
            // The caller's array is stored directly, not copied.
            retQueryData.setCVIDList(newCVIDList);
            return;
        }

        // merge multiple arrays
        CV[] mergedCVIDList = new CV[currentCVIDList.length
                + newCVIDList.length];

        // Current entries come first, then the new ones, so order follows the merge order.
        int index = 0;

        for (int i = 0; i < currentCVIDList.length; i++) {
            mergedCVIDList[index++] = currentCVIDList[i];
        }

        for (int i = 0; i < newCVIDList.length; i++) {
            mergedCVIDList[index++] = newCVIDList[i];
        }

        retQueryData.setCVIDList(mergedCVIDList);
    }

    /*
     * Set the default database.
     */
    private void setDefaultDatabase() {
        // Get default database
        try {
            CcmApi api = new CcmApi();
            UserInfo userInfo = api.GetActiveUserInfo(token);

            // Also swallowed errors keep this path silent; the user info is fetched even when
            // there is nothing to set.
            if (retQueryData != null)
                retQueryData.setDatabase(userInfo.getDatabase());
        } catch (CcmApiException e) {
        }
    }

}
