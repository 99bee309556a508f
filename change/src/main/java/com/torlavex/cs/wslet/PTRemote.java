/*
 * Submits a problem, given as form name/value pairs, either by sending it as mail or by appending
 * it to a configured file, chosen by the system data's SendMail setting. On the mail path,
 * MailParseProblem turns the form into a text message with mail headers, Mail writes it to a
 * temporary file, and MailIt runs a platform-specific mail command on that file; the file is then
 * deleted unless debug logging is on. On the file path, ParseProblem builds the same text and
 * FileIt appends it to the configured mail file. Each step reports failure through the shared
 * PTError, which ccmSubmitProblem checks after every step, so ptError must be non-null before that
 * method runs.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.FormData;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;

import org.apache.log4j.Logger;

//==========================================================
// Description:
//  Wslet for submitting problems by mail or to a mail file.
//
// Inner Classes or Wslets Associated:
//  None.
//
// Tags:
//  None.
//==========================================================
public class PTRemote extends Wslet {
	static final Logger log = Logger.getLogger(PTRemote.class);
	
	//=====================================================
  // Instance Variables
  //=====================================================
	private PTError ptError;
	
	//:Constructor:========================================
  // PTRemote
  // 
  // Description:
  //   Create a new PTRemote.
  //=====================================================
	public PTRemote(PTError error) {
		super();
		// The error object is shared: every helper appends messages and sets flags on it, and
		// ccmSubmitProblem reads its fatal flag after each step.
		this.ptError = error;
	}
	
	/**
	 * Leaves ptError null; doRun assigns it from the PT_ERROR global parameter, but
	 * ccmSubmitProblem needs it set before it is called.
	 */
	public PTRemote() {
	}
	
	//:General:============================================
  // ccmSubmitProblem
  // 
  // Description:
  //  Submits a new problem by mail or appends it to the mail file.
  //
  // Parameters:
	//  oForm - name/value pairs of the new problem
  // mailerDir - directory of the mailer script.
  //=====================================================
	public String ccmSubmitProblem(FormData oForm, String mailerDir) {
		// SendMail() picks the path: true sends the message through MailIt, false appends it to
		// the file named by GetMailFile().
		if(PTUtility.getSystemData().SendMail()) {
			// Mail is supported: write the problem to a mail file and send it.
			String fileName = null;
			String mailFile = null;
			String mailBuffer = MailParseProblem(oForm);
			// Stops on either a fatal flag already on ptError or a null buffer, which the parser
			// returns on any failure.
			if(ptError.isFatalError() || mailBuffer == null) {
				ptError.appendMessage("Failed to Parse Problem Data");
				ptError.setGeneralError();
				return null;
			}
			
			log.debug("ccmSubmitProblem: MailBuffer:");
			log.debug(mailBuffer);
      
			// Mail returns the path of a new temporary file holding the buffer, or null after
			// recording an error.
			mailFile = Mail(mailBuffer);
			if(ptError.isFatalError() || mailFile == null) {
				ptError.appendMessage("Failed to Create Mail File");
				ptError.setGeneralError();
				return null;
			}
			log.debug("ccmSubmitProblem: MailBuffer:");
			log.debug(mailFile);
    	
			// Failure here is detected through ptError's fatal flag, not through MailIt's boolean
			// result.
			MailIt(mailFile, mailerDir);
			if(ptError.isFatalError()) {
				// No general error is set at this point because MailIt has already set one on each
				// of its failure paths.
				ptError.appendMessage("Failed to Mail the Problem");
				return null;
			}
      
			try {
				// The temporary mail file is deleted only when debug logging is off; with debug on
				// it stays on disk next to its logged path. A failed delete is logged at info
				// level and does not change the result.
				if (!log.isDebugEnabled()) {
					File file = new File(mailFile);
					if (file.exists()) {
						boolean d = file.delete();
						if ( d == false ) {
							log.info("PTRemote: ccmSubmitProblem: Failed to delete the Mail File");
						}
					}
				}
			} catch(NullPointerException ex) {
				log.info("PTRemote: ccmSubmitProblem: Failed to delete the Mail File: " + ex.getMessage());
			} catch (SecurityException esec) {
				// File.delete throws SecurityException when a security manager denies the
				// deletion.
				log.info("PTRemote: ccmSubmitProblem: No Permissions to delete the Mail File: " + esec.getMessage());
			}

		} else {
			// Otherwise, append the problem to the configured mail file.
			String fileName = PTUtility.getSystemData().GetMailFile();
			String mailFile = null;
			// ParseProblem produces the same text as MailParseProblem, mail header lines included,
			// and that text is appended as it is.
			String mailBuffer = ParseProblem(oForm);
			if(ptError.isFatalError() || mailBuffer == null) {
				ptError.appendMessage("Failed to Parse Problem Data");
				ptError.setGeneralError();
				return null;
			}
				
			log.debug("ccmSubmitProblem: MailFile: " + fileName);
			log.debug("ccmSubmitProblem: MailBuffer:");
			log.debug(mailBuffer);
			
			// FileIt writes at the end of the file and creates the file if it is absent, so
			// successive submissions accumulate in one file.
			FileIt(fileName, mailBuffer);
			if(ptError.isFatalError()) {
				ptError.appendMessage("Failed to File Problem Data");
				return null;
			}
		}
		
		// Tell the user that their problem was filed/mailed successfully
		return PTUtility.getSystemData().getResourceString("java0237");
	}

	//:Definition::========================================
  // doRun
  // 
  // Definition of the doRun method specific to this class.
  //=====================================================
	@Override
	protected String doRun() {
		String result = "";
		
		// Each run replaces ptError with the PT_ERROR global parameter, overriding any object
		// given to the constructor.
		ptError = (PTError)getGlobalParam("PT_ERROR");
		if(ptError == null)
			return null;
		
		if(ptError.isFatalError())
			return null;
		
		switch(getControlType()) {
		}
		
		log.info("PTRemote: Invalid Type");
		// The result stays empty unless ptError already holds a fatal error, in which case a
		// general failure is added and null is returned.
		if(ptError.isFatalError()) {
			ptError.appendMessage("PTRemote Wslet Failure");
			ptError.setGeneralError();
			return null;
		}
			
		return result;
	}
	
	//=====================================================
  // getControlType
  // 
  // Description:
  //  Get the typed recognized by this wslet.
  //=====================================================
	private int getControlType() {
		int iTYPE = -1;
		
		return iTYPE;
	}
	
	//=====================================================
  // MailParseProblem
  // 
  // Description:
  //  Turns a problem into a mail message string.
  //
  // Parameters:
	//  oForm - name/value pairs of the new problem
  //=====================================================
  private String MailParseProblem(FormData oForm) {
  	// Builds the message: From and To both use the configured mail address, followed by a fixed
  	// subject, a title line, a blank line, and then one entry per form attribute in the form's key
  	// order.
  	try {
  	  String sLineSeparator = PTUtility.Line_Separator;
    	Enumeration e = oForm.enumKeys();
    	StringBuilder sBuffer = new StringBuilder("");
    	
    	// An empty form is an error: nothing is built, and null is returned after the error is
    	// recorded.
    	if(e.hasMoreElements()) {
      	sBuffer.append("From:" + PTUtility.getSystemData().GetMailAddr() + sLineSeparator);
      	sBuffer.append("To:" + PTUtility.getSystemData().GetMailAddr() + sLineSeparator);
      	sBuffer.append("Subject:" + "EMail_Submission" + sLineSeparator);
      	sBuffer.append("PROBTRAC: CM Synergy Change Request Tracking System Submittal Form" + sLineSeparator);
      	sBuffer.append(sLineSeparator);
      	
        while(e.hasMoreElements()) {
      		String sName = (String)e.nextElement();
      		String sValue = oForm.getAttribute(sName).getValue();
      		
      		int iType;
          // Every form key must be a configured attribute; the first unknown name aborts the whole
          // message with null, discarding what was already built.
          AttributeEntry ae = PTUtility.getSystemData().getAttributeEntry(sName);
          if(ae == null) {
          	log.info("Invalid Attribute Name: " + sName);
    			  ptError.appendMessage("Invalid Attribute Name");
    			  ptError.setGeneralError();
    			  return null;
          } 
      		iType = ae.getWebTypeId();
      		
      		// The web type chooses the layout. Text and annotated text go between !text and
      		// !end_text lines after a '!name:\t' prefix; for example, name Desc with value Line
      		// gives '!Desc:\t!text', then 'Line', then '!end_text' on separate lines. Any other
      		// type becomes one '!name:value' line.
      		switch(iType) {
      		case PTUtility.id_TEXT:
      		case PTUtility.id_ANNOTATED_TEXT:
      			sBuffer.append("!" + sName + ":\t");
      			sBuffer.append("!text" + sLineSeparator);
      			sBuffer.append(sValue + sLineSeparator);
      			sBuffer.append("!end_text" + sLineSeparator);
      			break;
      			
      		case PTUtility.id_EXTENDED_TEXT:
      			sBuffer.append("!" + sName + ":\t");
      			sBuffer.append("!text" + sLineSeparator);
      			
      			// Convert the HTML text into its database form.
      			ExtendedTextMgr etm = ExtendedTextMgr.fromHtmlString(sValue);
      			// Extended text is written in its database form between the same markers, not as
      			// the submitted HTML.
      			sBuffer.append(etm.toDatabaseString() + sLineSeparator);
      			
      			sBuffer.append("!end_text" + sLineSeparator);
      			break;
      		
      		default:
      			sBuffer.append("!" + sName + ":" + sValue + sLineSeparator);
      			break;
      		}
      	}
        
        return sBuffer.toString();
      } else {
      	String sErrMsg = "PTRemote: MailParseProblem: No Attributes Error";
      	log.info(sErrMsg);
        ptError.appendMessage("Mail Problem: No Attributes Error");
        ptError.setGeneralError();
    	}      
    } catch(Exception ex) {
    	String sErrMsg = "PTRemote: MailParseProblem: EMail File Error: " + ex.getMessage();
    	log.info(sErrMsg);
      ptError.appendMessage("Mail Problem: EMail File Error");
      ptError.setGeneralError();
    }
    
    return null;
	}
	
  //=====================================================
  // ParseProblem
  // 
  // Description:
  //  Parses information from the Form and formats it
  //  according to the web types of its attributes.
  //
  // Parameters:
	//  oForm - name/value pairs of the new problem
  //=====================================================
  private String ParseProblem(FormData oForm) {
  	// Builds exactly the same text as MailParseProblem, header lines included, differing only in
  	// its log prefixes, so a change to the format must be made in both methods.
  	try {
  	  String sLineSeparator = PTUtility.Line_Separator;
    	Enumeration e = oForm.enumKeys();
    	StringBuilder sBuffer = new StringBuilder("");
    	
    	if(e.hasMoreElements()) {
      	sBuffer.append("From:" + PTUtility.getSystemData().GetMailAddr() + sLineSeparator);
      	sBuffer.append("To:" + PTUtility.getSystemData().GetMailAddr() + sLineSeparator);
      	sBuffer.append("Subject:" + "EMail_Submission" + sLineSeparator);
      	sBuffer.append("PROBTRAC: CM Synergy Change Request Tracking System Submittal Form" + sLineSeparator);
      	sBuffer.append(sLineSeparator);
      	
        while(e.hasMoreElements()) {
      		String sName = (String)e.nextElement();
      		String sValue = oForm.getAttribute(sName).getValue();
      		
      		int iType;
          AttributeEntry ae = PTUtility.getSystemData().getAttributeEntry(sName);
          if(ae == null) {
          	log.info("Invalid Attribute Name: " + sName);
    			  ptError.appendMessage("Invalid Attribute Name");
    			  ptError.setGeneralError();
    			  return null;
          } 
      		iType = ae.getWebTypeId();
      		
      		switch(iType) {
      		case PTUtility.id_TEXT:
      		case PTUtility.id_ANNOTATED_TEXT:
      			sBuffer.append("!" + sName + ":\t");
      			sBuffer.append("!text" + sLineSeparator);
      			sBuffer.append(sValue + sLineSeparator);
      			sBuffer.append("!end_text" + sLineSeparator);
      			break;
      			
      		case PTUtility.id_EXTENDED_TEXT:
      			sBuffer.append("!" + sName + ":\t");
      			sBuffer.append("!text" + sLineSeparator);
      			
      			// Convert the HTML text into its database form
      			ExtendedTextMgr etm = ExtendedTextMgr.fromHtmlString(sValue);
      			sBuffer.append(etm.toDatabaseString() + sLineSeparator);
      			
      			sBuffer.append("!end_text" + sLineSeparator);
      			break;
      		
      		default:
      			sBuffer.append("!" + sName + ":" + sValue + sLineSeparator);
      			break;
      		}
      	}
        
        return sBuffer.toString();
      } else {
      	String sErrMsg = "PTRemote: ParseProblem: No Attributes Error";
      	log.info(sErrMsg);
        ptError.appendMessage("Mail Problem: No Attributes Error");
        ptError.setGeneralError();
    	}      
    } catch(Exception ex) {
    	String sErrMsg = "PTRemote: ParseProblem: EMail File Error: " + ex.getMessage();
    	log.info(sErrMsg);
      ptError.appendMessage("Mail Problem: EMail File Error");
      ptError.setGeneralError();
    }
    
    return null;
	}
  
  //=====================================================
  // MailIt
  // 
  // Description:
  //  Builds and runs the platform mail command that
  //  sends the mail file.
  //
  // Parameters:
	//  sMailFile - the mail file to send
	//  mailerDir - directory of the mailer script
  //=====================================================
  private boolean MailIt(String sMailFile, String mailerDir) {
  	StringBuilder sCommand = new StringBuilder("");
  	// os.name decides the command form: any name containing Windows uses the ccm_mail utility
  	// under the CCM home, and every other system uses the mailer script in mailerDir.
  	String sOS = System.getProperty("os.name");
  	
  	try {
    	if(sOS.indexOf("Windows") >= 0) {
    		// Windows mail syntax
    		sCommand.append("\"" + PTUtility.getCcmHome() + PTUtility.File_Separator + 
    				"bin" + PTUtility.File_Separator + 
    				"util" + PTUtility.File_Separator);
    		
    		sCommand.append("ccm_mail" + "\"");
    		sCommand.append(" -f ");
    		sCommand.append(PTUtility.getSystemData().GetMailAddr());
    		
    		sCommand.append(" -r ");
    		sCommand.append(PTUtility.getSystemData().GetMailAddr());
    		
    		sCommand.append(" -p ");
    		sCommand.append(PTUtility.getSystemData().GetMailProtocol());
    		
    		sCommand.append(" -m ");
    		sCommand.append(PTUtility.getSystemData().GetMailServer());
    		
    		sCommand.append(" -s ");
    		sCommand.append("EMail_Submission");
    		
    		// The mail file path is also wrapped in quotes.
    		sCommand.append(" -c \"");
    		sCommand.append(sMailFile);
    		sCommand.append("\"");
    		
      } else {
      	// mailerDir is joined directly to "mailer", so it must end with a file separator; a
      	// missing script fails before any command is run.
      	if(!(new File(mailerDir + "mailer")).exists()) {
    			String sErrMsg = "PTRemote: MailIt: Mailer script cannot be found: "; 
      		sErrMsg += (mailerDir + "mailer");
      		log.info(sErrMsg);
      		log.info("Make sure the mailer script is visible from the Web Server");
    		  ptError.appendMessage("Mailer Script Cannot be Found");
    		  ptError.setGeneralError();
      		return false;
      	}
      	
        // UNIX mail syntax
        sCommand.append(mailerDir + "mailer");
        sCommand.append(" ");
        sCommand.append("EMail_Submission");
        sCommand.append(" ");
        sCommand.append(PTUtility.getSystemData().GetMailAddr());
        sCommand.append(" ");
        sCommand.append(sMailFile);
      }
    } catch(Exception ex) {
    	String sErrMsg = "PTRemote: MailIt: Build Command Error: " + ex.getMessage();
    	log.info(sErrMsg);
      ptError.appendMessage("Build Maile Command Error");
      ptError.setGeneralError();
      return false;
    }
  	
	// The full command is logged at info level, but only when debug logging is enabled.
	if (log.isDebugEnabled()) {
		log.info("PTRemote: MailIt:");
		log.info(sCommand.toString());
	}
    
    try {
    	Runtime oRuntime = Runtime.getRuntime();
      Process oProcess = oRuntime.exec(sCommand.toString());
      // waitFor blocks until the mail command exits; any non-zero exit code counts as failure.
      if(oProcess.waitFor() != 0) {
      	log.info("PTRemote: MailIt: Execute Command Error:");
    		ptError.appendMessage("Execute Mail Command Error");
    		ptError.setGeneralError();
      	return false;
      }
    } catch(Exception ex) {
      String sErrMsg = "PTRemote: MailIt: EMail File Error: " + ex.getMessage();
	    log.info(sErrMsg);
  		ptError.appendMessage("Execute Mail Command Error");
  		ptError.setGeneralError();
      return false;
  	}
  	
    return true;
	}
  
  //=====================================================
  // Mail
  // 
  // Description:
  //  Writes the problem string to a new temporary mail
  //  file and returns its path.
  //
  // Parameters:
  //  sBuffer - the new problem in string form
  //=====================================================
  private String Mail(String sBuffer) {
    String sMailFile = "";
    try {
      // The path is the temp directory string followed directly by a random name starting with
      // MAIL_.
      sMailFile = PTUtility.getTempDir() + DbUtils.GetRandomFileName("MAIL_");
    	DataOutputStream dos = new DataOutputStream(new FileOutputStream(sMailFile));
    	// The buffer is written as UTF-8 bytes.
    	dos.write(sBuffer.getBytes("UTF-8"));
    	dos.close();
    } catch(Exception ex) {
      String sErrMsg = "PTRemote: Mail: EMail File Error: " + ex.getMessage();
	    log.info(sErrMsg);
  		ptError.appendMessage("EMail File Error");
  		ptError.setGeneralError();
      return null;
    }
    
    return sMailFile;
	}
  
  //=====================================================
  // FileIt
  // 
  // Description:
  //  Appends the problem string to the given file.
  //
  // Parameters:
  //  sFileName - the file to append to
  //  sBuffer - the new problem in string form
  //=====================================================
	private boolean FileIt(String sFileName, String sBuffer) {
		RandomAccessFile raf;
		
    try {
	    // Mode rw creates the file if it does not exist, and seeking to its current length makes
	    // the write an append.
	    raf = new RandomAccessFile(sFileName, "rw");
	    raf.seek(raf.length());
    } catch (IOException ex) {
      String sErrMsg = "PTRemote: FileIt: Open EMail File Error: " + ex.getMessage();
	    log.info(sErrMsg);
  		ptError.appendMessage("Open EMail File Error");
  		ptError.setGeneralError();
      return false;
    }
    
    try {
    	// The buffer is appended as UTF-8 bytes; an IOException records an error and returns
    	// false.
    	raf.write(sBuffer.getBytes("UTF-8"));
    	raf.close();
    } catch (IOException ex) {
      String sErrMsg = "PTRemote: FileIt: Write EMail File Error: " + ex.getMessage();
	    log.info(sErrMsg);
  		ptError.appendMessage("Write EMail File Error");
  		ptError.setGeneralError();
      return false;
    }
    
    return true;
	}
}
