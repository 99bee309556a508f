package com.torlavex.cs.servlet;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;

/**
 * A cache for CRID values of CVIDs.
 * <p>
 * This class is designed to reduce hitting the database for a CVID to CRID mapping. Access to the
 * cache is synchronized.
 */
@Version( "@(#) %full_filespec: CridCache.java,2:java:W#1 %" )
class CridCache {

   /**
    * Fixed-size table of CVID to CRID pairs, indexed by the absolute CVID modulo its length. This
    * saves visiting the database many times for the same CRID.
    */
   private final IdPair[] cache = new IdPair[2500];


   /**
    * Immutable pair of CVID and CRID.
    */
   private static class IdPair {

      private int cvid;
      private String crid;


      public IdPair(int cvid, String crid) {
         this.cvid = cvid;
         this.crid = crid;
      }
   }


   private int cvidToIndex(int cvid) {
      return Math.abs(cvid) % cache.length;
   }



   /**
    * Get CRID from cache using a CVID; but if the ID is not cached, go to the database
    *
    * @param cvid CVID number
    *
    * @return CRID string representation
    */
   public String getCrid(UserInfo userInfo, Integer cvid)
   {
      Integer       c2CVID = new Integer(Math.abs(cvid.intValue()));
      String        cvid2CRID = null;
      int           c2Index = cvidToIndex(c2CVID);

      synchronized (cache) {
         IdPair tmp = cache[c2Index];

         if (tmp != null && tmp.cvid == c2CVID.intValue()) {
            cvid2CRID = tmp.crid;
         }
      }
      if (cvid2CRID == null) {
         // This method can be slow because a database call may be necessary
         cvid2CRID = getCridFromDatabase(userInfo, c2CVID);

         synchronized (cache) {
            // Careful! this code could be overwriting a newer mapping that another thread has
            // added to the cache, but that is okay because the IdPair is immutable
            cache[c2Index] = new IdPair(c2CVID, cvid2CRID);
         }
      }
      return cvid2CRID;
   }


   /**
    * Get the CRID from the database by calling ccmProblemShow().
    *
    * @param cvid CVID number
    *
    * @return CRID number
    */
   private static String getCridFromDatabase(UserInfo userInfo, Integer cvid)
   {
      // Error object for database calls
      PTError        error = new PTError();
      // CS API for database calls
      ChangeApi      csApi = new ChangeApi(error);
      // Object for database calls
      FormData       formBlob = new FormData();

      // Add CVID as a request parameter
      formBlob.addAttribute(new FormAttribute("cvid", cvid.toString(), true));
      // Request the CRID as a response parameter
      formBlob.addAttribute(new FormAttribute("problem_number"));

      // Do not complain on error; the caller of this method must handle it.
      if (!csApi.ccmProblemShow(userInfo.getToken(), formBlob, false)) {
         throw new ChangeRuntimeException(error.getMessage());
      }

      return formBlob.getAttribute("problem_number").getValue();
   }
}
