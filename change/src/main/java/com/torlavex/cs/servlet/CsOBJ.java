/*
 * Copies the raw body of a GET or POST request into a new file in the temp directory and answers
 * with an XML status holding that file's name, which other servlets can then use. The file name is
 * random with the prefix "apiObject_", and the body is copied one byte at a time until read
 * returns -1. Read errors give FAILED with an empty name. Any other exception, such as failing to
 * open the file, also gives FAILED.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *
 * This servlet writes the request body to a file in the server's temp directory and returns the
 * generated file name, making the file available for other servlets.
 *
 */
public class CsOBJ extends ServletBase {
   /**
    * Status codes passed to xmlResponse. This class uses only FAILED and SUCCESS itself.
    */
   public final static int FAILED = 1000;
   public final static int SUCCESS = 0;
   public final static int MISSING_REQUIRED_DATA = 1;
   public final static int LOGIN_AGAIN = 2;
   public final static int UNKNOWN_REQUEST_ACTION = 3;
   public final static int UNKNOWN_ERROR = 4;
   public final static int USER_CONFIG_DATA_ERROR = 5;
   static final Logger log = Logger.getLogger(CsOBJ.class);

   private static final long serialVersionUID = 1L;


   /**
    * Any Throwable from PerformAction is logged along with memory usage, and no response is
    * written here.
    */
   @Override
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      try {
         PerformAction(request, response);
      } catch (Throwable ex) {
         PTUtility.printMemoryUsage("CsOBJ");
         log.error("CsOBJ: Throwable Exception: ", ex);
      }
   }


   @Override
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      try {
         PerformAction(request, response);
      } catch (Throwable ex) {
         PTUtility.printMemoryUsage("CsOBJ");
         log.error("CsOBJ: Throwable Exception: ", ex);
      }
   }


   public void PerformAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
      PTUtility.printMemoryUsage("CsOBJ");
      try {
         InputStream in = request.getInputStream();
         String obj_name = DbUtils.GetRandomFileName("apiObject_");
         FileOutputStream out = new FileOutputStream(new File(PTUtility.getTempDir(), obj_name));

         try {
            int aByte = 0;

            // read() returns -1 at end of stream. Only values 0 to 255 are written, so the file
            // holds exactly the body bytes.
            while ((aByte = in.read()) >= 0) {
               out.write(aByte);
            }

         } catch (EOFException ex) {

         } catch (IOException ioe) {
            //close the stream first
            out.close();
            xmlResponse(response, FAILED, "Failed to read data stream", "");
            return;
         }
         // Also reached after an EOFException, so an early end of stream still counts as a saved
         // file.
         out.close();
         xmlResponse(response, SUCCESS, "Saved file on server", obj_name);

      } catch (Exception ex) {
         // Catches failures outside the copy loop, such as FileOutputStream failing to create the
         // file in the temp directory.
         xmlResponse(response, FAILED, "Failed to write file", "");
         return;
      }
   }

}
