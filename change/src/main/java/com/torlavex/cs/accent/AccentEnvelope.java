package com.torlavex.cs.accent;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.JApiCSReturn;
import com.torlavex.cs.util.PTUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Accent envelope object. Takes a given argument list and creates the necessary
 * wrapper
 */
public class AccentEnvelope {

    public static final int SUCCESS = 0;

    public static final int FAILURE = 1;

    public static final int PARTIAL_SUCCESS = 2;

    /**
     * internal tag values for control
     */
    private boolean foundProblem = false;

    /**
     * Set by getData when it meets a nested begin line instead of data; the parse methods consume
     * and clear them.
     */
    private boolean foundTask = false;

    private boolean foundObject = false;

    private String bf_Name = "";

    private String bf_Value = "";

    private boolean bf_isSignature = false;

    private boolean bf_isSubscription = false;

    private boolean bf_isExtendedText = false;

    private boolean bf_ReadOnlySet = false;

    /**
     * Last line read from the reply. getData and the is* checks all work on it, so it carries
     * state between calls.
     */
    private String bf_CurrentBuffer = "";

    /**
     * Markup tags
     */

    private static final String bf_INVALID = "INVALID_DATA";

    private static final String df_VOID = "<void>";

    /**
     * Every tag is a full line. These constants must equal what the start, end, writeLine and
     * write*TagLine methods emit, since the reader compares whole lines to them with compareTo or
     * equals.
     */
    private static final String df_B_PROBLEM = "<" + (char) 28 + "P>";

    private static final String df_E_PROBLEM = "</" + (char) 28 + "p>";

    private static final String df_B_TASK = "<" + (char) 28 + "T>";

    private static final String df_E_TASK = "</" + (char) 28 + "t>";

    private static final String df_B_OBJECT = "<" + (char) 28 + "O>";

    private static final String df_E_OBJECT = "</" + (char) 28 + "o>";

    private static final String df_B_DATA = "<" + (char) 28 + "D>";

    private static final String df_E_DATA = "</" + (char) 28 + "d>";

    private static final String df_B_NAME = "<" + (char) 28 + "N>";

    private static final String df_E_NAME = "</" + (char) 28 + "n>";

    private static final String df_B_VALUE = "<" + (char) 28 + "V>";

    private static final String df_E_VALUE = "</" + (char) 28 + "v>";

    private static final String df_READONLY = "<" + (char) 28 + "RO>";

    private static final String df_SIGN = "<" + (char) 28 + "S>";

    private static final String df_SUBSCRIPTION = "<" + (char) 28 + "SU>";

    private static final String df_EXTENDED_TEXT = "<" + (char) 28 + "ET>";

    /**
     * Lines on the wire always end with '\n' on every platform. PTUtility.Line_Separator is used
     * only for display and for joining multi-line values read back.
     */
    public static final char ACCENT_NEWLINE = '\n';

    /**
     * Handle input and output
     */
    private BufferedReader df_InputStream;

    /**
     * Request text built by the start, end and write methods; nothing in this class clears it.
     */
    private StringBuilder df_OutputStream = new StringBuilder("");

    /**
     * Members to hold communication values interface underneath to the accent
     * layer *
     */

    private RFC_Argument[] accentArguments = null;

    private String accentModule = null;

    private String accentFunction = null;

    private String accentReturn = null;

    private String accentOutput = null;

    /**
     * Starts at FAILURE, so an envelope that never received a reply reports failure.
     */
    private int accentCode = FAILURE;

    private int accentFile = -1;

    private boolean accentIsBinary = false;

    private byte[] accentBinary = null;

    /**
     * required finalization
     */
    @Override
    protected void finalize() {
        // Close errors are ignored; the reader only ever wraps an in-memory string.
        try {
            if (df_InputStream != null)
                df_InputStream.close();
        } catch (IOException e) {
            // do nothing
        } // try-catch ()
    } // finalize()

    /**
     * debug description of the envelope
     *
     * @return the description
     */
    @Override
    public String toString() {
        StringBuilder rval = new StringBuilder("");
        // Debug dump; the request and reply texts go through convert() to be readable.
        rval.append(PTUtility.Line_Separator);
        //
        rval.append("ACcent Module      : " + getAccentModule());
        rval.append(PTUtility.Line_Separator);
        rval.append("ACcent Function    : " + getAccentFunction());
        rval.append(PTUtility.Line_Separator);
        rval.append("ACcent Return Code : " + getAccentCode());
        rval.append(PTUtility.Line_Separator);
        rval.append("ACcent File ID     : " + getAccentFile());
        rval.append(PTUtility.Line_Separator);
        rval.append("ACcent Is Binary   : "
                + (getAccentIsBinary() ? "True" : "False"));
        rval.append(PTUtility.Line_Separator);
        rval.append("Return Message     : ");
        rval.append("[" + getAccentReturn() + "]");
        //
        rval.append(PTUtility.Line_Separator);
        rval.append(PTUtility.Line_Separator);
        //
        rval.append("To ACcent Data:" + PTUtility.Line_Separator);
        rval.append(getAccentInputXML());
        rval.append(PTUtility.Line_Separator);
        rval.append("From ACcent String Data:" + PTUtility.Line_Separator);
        rval.append(getAccentOutputXML());
        rval.append(PTUtility.Line_Separator);
        rval.append("From ACcent Binary Data:" + PTUtility.Line_Separator);
        // Decoded with the platform default charset, for display only.
        rval.append("[" + (getAccentBinary() == null ? null
                : new String(getAccentBinary())) + "]");
        //
        rval.append(PTUtility.Line_Separator);
        //
        return rval.toString();
    } // toString()

    /**
     * get XML input representation
     *
     * @return readable form of the input
     */
    private String getAccentInputXML() {
        return convert(df_OutputStream.toString());
    } // getAccentInputXML()

    /**
     * get XML output representation
     *
     * @return readable form of the output
     */
    private String getAccentOutputXML() {
        return (accentOutput == null) ? null : convert(accentOutput);
    } // getAccentOutputXML()

    /**
     * convert string representation and handle line_separator
     *
     * @param value
     *            the string
     * @return the new converted string
     */
    private String convert(String value) {
        // Display-only rewrite of the wire format. Each tag pattern matches only when the tag is
        // followed by '\n', which every writer here appends. The tag rules must run before the
        // bare \034 rule (octal for char 28) and the '\n' rule must run last, or the tags no
        // longer match. For example, "<\034P>\n" becomes "<PROBLEM>" plus the line separator.
        value = value.replaceAll("<\\034P>\\n", "<PROBLEM>"
                + PTUtility.Line_Separator);
        value = value.replaceAll("</\\034p>\\n", "</PROBLEM>"
                + PTUtility.Line_Separator);
        value = value.replaceAll("<\\034T>\\n", "<TASK>"
                + PTUtility.Line_Separator);
        value = value.replaceAll("</\\034t>\\n", "</TASK>"
                + PTUtility.Line_Separator);
        value = value.replaceAll("<\\034O>\\n", "<OBJECT>"
                + PTUtility.Line_Separator);
        value = value.replaceAll("</\\034o>\\n", "</OBJECT>"
                + PTUtility.Line_Separator);
        // Tabs only indent the readable dump: DATA one level, NAME and VALUE two, and their
        // contents three.
        value = value.replaceAll("<\\034D>\\n", "\t<DATA>"
                + PTUtility.Line_Separator);
        value = value.replaceAll("</\\034d>\\n", "\t</DATA>"
                + PTUtility.Line_Separator);
        value = value.replaceAll("<\\034N>\\n", "\t\t<NAME>"
                + PTUtility.Line_Separator + "\t\t\t");
        value = value.replaceAll("</\\034n>\\n", "\t\t</NAME>"
                + PTUtility.Line_Separator);
        value = value.replaceAll("<\\034V>\\n", "\t\t<VALUE>"
                + PTUtility.Line_Separator + "\t\t\t");
        value = value.replaceAll("</\\034v>\\n", "\t\t</VALUE>"
                + PTUtility.Line_Separator);
        value = value.replaceAll("<\\034RO>\\n", "\t\t<READONLY>"
                + PTUtility.Line_Separator);
        value = value.replaceAll("<\\034S>\\n", "\t\t<CCM_E_SIGNATURE>"
                + PTUtility.Line_Separator);
        value = value.replaceAll("<\\034SU>\\n", "\t\t<CCM_SUBSCRIPTION>"
                + PTUtility.Line_Separator);
        // Any \034, \035 or \036 left after the tag rules gets a text prefix so it shows up in the
        // dump.
        value = value.replaceAll("\\034", "Transition>> ");
        value = value.replaceAll("\\035", "Note>> ");
        value = value.replaceAll("\\036", "Modification>> ");
        value = value.replaceAll("\\n", PTUtility.Line_Separator);
        return value;
    } // convert()

    /**
     * collect output values
     *
     * @param value
     *            the values returned by the accent layer
     * @throws Exception
     */
    public void collect(JApiCSReturn value) throws Exception {
        // The output string must be stored before initAccentOutput(), which wraps it in a fresh
        // reader. Calling collect again restarts parsing from the beginning of the new output.
        setAccentOutput(value.ret_string.getValue());
        setAccentReturn(value.ret_msg.getValue());
        setAccentCode(value.ret_status.getValue());
        setAccentFile(value.ret_file.getValue());
        setAccentIsBinary(value.ret_is_binary.getValue());
        setAccentBinary(value.ret_binary.getValue());
        //
        initAccentOutput();
    } // collect()

    /**
     * a way to gain access to the accent arguments
     *
     * @param args
     *            the arrays of arguments
     */
    public void setAccentArguments(RFC_Argument[] args) {
        accentArguments = args;
    } // setAccentArguments()

    /**
     * get accent arguments
     *
     * @return the arrays of arguments
     */
    public RFC_Argument[] getAccentArguments() {
        return accentArguments;
    } // getAccentArguments()

    /**
     * set the accent interface associated with these values
     *
     * @param value
     *            name string of interface
     */
    public void setAccentModule(String value) {
        accentModule = value;
    } // setAccentModule()

    /**
     * get the accent interface associated with these values
     *
     * @return name string of interface
     */
    public String getAccentModule() {
        return accentModule;
    } // getAccentModule()

    /**
     * set the accent function associated with these values
     *
     * @param value
     *            name string of function
     */
    public void setAccentFunction(String value) {
        accentFunction = value;
    } // setAccentFunction()

    /**
     * get the accent function associated with these values
     *
     * @return current function name
     */
    public String getAccentFunction() {
        return accentFunction;
    } // getAccentFunction()

    /**
     * set the output string returned by the accent layer
     *
     * @param value
     *            output string
     */
    private void setAccentOutput(String value) {
        accentOutput = value;
    } // setAccentOutput()

    /**
     * get the output string returned by the accent layer
     *
     * @return output string
     */
    public String getAccentOutput() {
        return accentOutput;
    } // getAccentOutput()

    /**
     * Initialize the output stream from the accent layer
     */
    private void initAccentOutput() throws Exception {
        try {
            // An IllegalArgumentException is rewrapped as a plain Exception that keeps its
            // message; any other exception propagates unchanged.
            df_InputStream = new BufferedReader(new StringReader(
                    getAccentOutput()));
        } catch (IllegalArgumentException iae) {
            throw new Exception("Illegal Argument Exception: "
                    + iae.getMessage());
        } catch (Exception e) {
            throw e;
        } // try-catch ()
    } // initAccentOutput()

    /**
     * set the accent return code
     *
     * @param value
     *            current accent value
     */
    public void setAccentCode(int value) {
        accentCode = value;
    } // setAccentCode()

    /**
     * get the accent return code
     *
     * @return value current accent value
     */
    public int getAccentCode() {
        return accentCode;
    } // getAccentCode()

    /**
     * set whether the accent result is binary
     *
     * @param value
     *            current accent value
     */
    private void setAccentIsBinary(boolean value) {
        accentIsBinary = value;
    }

    /**
     * get whether the accent result is binary
     *
     * @return value current accent value
     */
    public boolean getAccentIsBinary() {
        return accentIsBinary;
    } // getAccentIsBinary()

    /**
     * set the accent file id
     *
     * @param value
     *            current accent value
     */
    private void setAccentFile(int value) {
        accentFile = value;
    } // setAccentFile()

    /**
     * get the accent file id
     *
     * @return value current accent value
     */
    public int getAccentFile() {
        return accentFile;
    } // getAccentFile()

    /**
     * return text
     *
     * @param value
     *            current accent value
     */
    private void setAccentReturn(String value) {
        accentReturn = value;
    } // setAccentReturn()

    /**
     * return text
     *
     * @return value current accent value
     */
    public String getAccentReturn() {
        return accentReturn;
    } // getAccentReturn()

    /**
     * return binary data set
     *
     * @param binaryArray
     *            - binary data to install into set
     */
    private void setAccentBinary(byte[] binaryArray) {
        accentBinary = binaryArray;
    } // setAccentBinary()

    /**
     * return binary data set
     *
     * @return value current binary value
     */
    public byte[] getAccentBinary() {
        return accentBinary;
    } // getAccentBinary()

    public String getAccentInput() {
        return df_OutputStream.toString();
    } // getAccentInput()

    public String getName() {
        return bf_Name;
    }

    public void setName(String value) {
        bf_Name = value;
    }

    public String getValue() {
        return bf_Value;
    }

    /**
     * Counts chars, not bytes. A positive limit shorter than the value keeps that many chars and
     * adds "...": "abcdef" with 4 gives "abcd..." (7 chars). A limit of zero or less, or one at
     * least the length, returns the value whole.
     */
    public String getValue(int maxByteLength) {
        if ((maxByteLength > 0) && (maxByteLength < bf_Value.length()))
            return bf_Value.substring(0, maxByteLength) + "...";
        else
            return bf_Value;
    }

    public void setValue(String value) {
        bf_Value = value;
    }

    public void setSignature(boolean value) {
        bf_isSignature = value;
    }

    public void setSubscription(boolean value) {
        bf_isSubscription = value;
    }

    public void setExtendedText(boolean value) {
        bf_isExtendedText = value;
    }

    public boolean getReadOnlySet() {
        return bf_ReadOnlySet;
    }

    public void setReadOnlySet(boolean value) {
        bf_ReadOnlySet = value;
    }

    /**
     * Writes the same line as writeBProblemTagLine(); the other start/end and write*TagLine pairs
     * match the same way.
     */
    public void startProblem() {
        df_OutputStream.append("<" + (char) 28 + "P>" + '\n');
    }

    public void endProblem() {
        df_OutputStream.append("</" + (char) 28 + "p>" + '\n');
    }

    public void startTask() {
        df_OutputStream.append("<" + (char) 28 + "T>" + '\n');
    }

    public void endTask() {
        df_OutputStream.append("</" + (char) 28 + "t>" + '\n');
    }

    public void startObject() {
        df_OutputStream.append("<" + (char) 28 + "O>" + '\n');
    }

    public void endObject() {
        df_OutputStream.append("</" + (char) 28 + "o>" + '\n');
    }

    /**
     * Emits one D block from the current fields, in the order name, value, S, SU, ET. An empty
     * name or value omits its block. The fields are not reset afterwards, so flags carry into the
     * next line unless cleared. A value containing '\n' is written as several lines, which getData
     * rejoins with the platform separator.
     */
    public void writeLine() {
        df_OutputStream.append("<" + (char) 28 + "D>");
        df_OutputStream.append(ACCENT_NEWLINE);
        //
        if (bf_Name.length() > 0) {
            df_OutputStream.append("<" + (char) 28 + "N>");
            df_OutputStream.append(ACCENT_NEWLINE);
            df_OutputStream.append(bf_Name);
            df_OutputStream.append(ACCENT_NEWLINE);
            df_OutputStream.append("</" + (char) 28 + "n>");
            df_OutputStream.append(ACCENT_NEWLINE);
        }
        //
        if (bf_Value.length() > 0) {
            df_OutputStream.append("<" + (char) 28 + "V>");
            df_OutputStream.append(ACCENT_NEWLINE);
            df_OutputStream.append(bf_Value);
            df_OutputStream.append(ACCENT_NEWLINE);
            df_OutputStream.append("</" + (char) 28 + "v>");
            df_OutputStream.append(ACCENT_NEWLINE);
        }
        if (bf_isSignature) {
            df_OutputStream.append("<" + (char) 28 + "S>" + '\n');
        }
        if (bf_isSubscription) {
            df_OutputStream.append("<" + (char) 28 + "SU>" + '\n');
        }
        if (bf_isExtendedText) {
            df_OutputStream.append("<" + (char) 28 + "ET>" + '\n');
        }
        df_OutputStream.append("</" + (char) 28 + "d>");
        df_OutputStream.append(ACCENT_NEWLINE);
    }

    public void writeBProblemTagLine() {
        df_OutputStream.append("<" + (char) 28 + "P>" + '\n');
    }

    public void writeEProblemTagLine() {
        df_OutputStream.append("</" + (char) 28 + "p>" + '\n');
    }

    public void writeBTaskTagLine() {
        df_OutputStream.append("<" + (char) 28 + "T>" + '\n');
    }

    public void writeETaskTagLine() {
        df_OutputStream.append("</" + (char) 28 + "t>" + '\n');
    }

    public void writeBObjectTagLine() {
        df_OutputStream.append("<" + (char) 28 + "O>" + '\n');
    }

    public void writeEObjectTagLine() {
        df_OutputStream.append("</" + (char) 28 + "o>" + '\n');
    }

    /**
     * Substring test, so a line only has to contain the tag. Begin and end tags differ by the
     * slash and by letter case ("P" versus "p"), so one never matches the other.
     */
    public boolean tagCheck(String buffer, String tag) {
        if (buffer.indexOf(tag) != -1)
            return true;
        else
            return false;
    }

    /**
     * Looks only at the last line read; it does not read input.
     */
    public boolean isNewProblem() {
        if (tagCheck(bf_CurrentBuffer, "<" + (char) 28 + "P>"))
            return true;
        else
            return false;
    }

    public boolean isEndProblem() {
        if (tagCheck(bf_CurrentBuffer, "</" + (char) 28 + "p>"))
            return true;
        else
            return false;
    }

    public boolean isNewTask() {
        if (tagCheck(bf_CurrentBuffer, "<" + (char) 28 + "T>"))
            return true;
        else
            return false;
    }

    public boolean isEndTask() {
        if (tagCheck(bf_CurrentBuffer, "</" + (char) 28 + "t>"))
            return true;
        else
            return false;
    }

    public boolean isNewObject() {
        if (tagCheck(bf_CurrentBuffer, "<" + (char) 28 + "O>"))
            return true;
        else
            return false;
    }

    public boolean isEndObject() {
        if (tagCheck(bf_CurrentBuffer, "</" + (char) 28 + "o>"))
            return true;
        else
            return false;
    }

    /**
     * Moves to the next problem. If getData has just read a P begin line, it is accepted without
     * reading; otherwise the next line must be exactly that begin line. All found flags are
     * cleared either way, so after getData reports a nested begin tag, the matching parse method
     * has to be called next. On false, the line read stays in bf_CurrentBuffer.
     */
    public boolean parseProblems() throws IOException {
        if (isProblem()) {
            foundProblem = false;
            foundTask = false;
            foundObject = false;
            return true;
        } // if ()
        foundProblem = false;
        foundTask = false;
        foundObject = false;
        // The begin line is compared as a whole line, not with tagCheck, so any surrounding text
        // makes it fail.
        if ((bf_CurrentBuffer = df_InputStream.readLine()) == null)
            return false;
        // cannot have other data but must be prob tag line
        if (bf_CurrentBuffer.compareTo(df_B_PROBLEM) != 0) {
            return false;
        }
        return true;
    } // parseProblems()

    /**
     * Same contract as parseProblems, for the T begin line.
     */
    public boolean parseTasks() throws IOException {
        if (isTask()) {
            foundProblem = false;
            foundTask = false;
            foundObject = false;
            return true;
        } // if ()
        foundProblem = false;
        foundTask = false;
        foundObject = false;
        if ((bf_CurrentBuffer = df_InputStream.readLine()) == null)
            return false;
        // cannot have other data but must be task tag line
        if (bf_CurrentBuffer.compareTo(df_B_TASK) != 0) {
            return false;
        }
        return true;
    } // parseTasks()

    /**
     * Same contract as parseProblems, for the O begin line.
     */
    public boolean parseObjects() throws IOException {
        if (isObject()) {
            foundProblem = false;
            foundTask = false;
            foundObject = false;
            return true;
        } // if ()
        foundProblem = false;
        foundTask = false;
        foundObject = false;
        if ((bf_CurrentBuffer = df_InputStream.readLine()) == null)
            return false;
        // cannot have other data but must be object tag line
        if (bf_CurrentBuffer.compareTo(df_B_OBJECT) != 0) {
            return false;
        }
        return true;
    } // parseObjects()

    public boolean isProblem() {
        return foundProblem;
    }

    public boolean isTask() {
        return foundTask;
    }

    public boolean isObject() {
        return foundObject;
    }

    /**
     * Reads one unit after the current line. Returns true for a completed data block, with name,
     * value and read-only flag filled. Also returns true for a nested P, T or O begin line, which
     * only sets the matching found flag and leaves name and value empty. Returns false on an end
     * tag, end of input, a malformed name block or any unrecognised line.
     */
    public boolean getData() throws IOException {
        // init all values
        setName("");
        // Reset first, so a call that returns a begin tag or false never exposes the previous
        // block's name, value or read-only flag.
        setValue("");
        setReadOnlySet(false);
        //
        foundProblem = false;
        foundTask = false;
        foundObject = false;
        // An end tag left in bf_CurrentBuffer by the previous call stops here without reading.
        // Calling again after false keeps returning false instead of consuming the next line; only
        // a parse method moves past it.
        if (bf_CurrentBuffer.equals(df_E_OBJECT)
                || bf_CurrentBuffer.equals(df_E_TASK)
                || bf_CurrentBuffer.equals(df_E_PROBLEM)) {
            // this is a complete NULL set.
            return false;
        } // if ()
        if ((bf_CurrentBuffer = df_InputStream.readLine()) != null) {
            if (bf_CurrentBuffer.equals(df_E_OBJECT)
                    || bf_CurrentBuffer.equals(df_E_TASK)
                    || bf_CurrentBuffer.equals(df_E_PROBLEM)) {
                // end tag reached, no more data
                return false;
            } // if ()
            // A nested begin tag is reported but not consumed. The matching parseProblems,
            // parseTasks or parseObjects call sees the flag and accepts it without reading another
            // line.
            if (bf_CurrentBuffer.compareTo(df_B_PROBLEM) == 0) {
                foundProblem = true;
                return true;
            } // if ()
            if (bf_CurrentBuffer.compareTo(df_B_TASK) == 0) {
                foundTask = true;
                return true;
            } // if ()
            if (bf_CurrentBuffer.compareTo(df_B_OBJECT) == 0) {
                foundObject = true;
                return true;
            } // if ()

            // A data block runs from the D begin line to the d end line. Each pass handles one
            // line (a name block, a value block or a flag line) and then reads the next. A block
            // with no end line returns false at end of input.
            if (bf_CurrentBuffer.compareTo(df_B_DATA) == 0) {
                // One pass may consume several lines. A name block leaves bf_CurrentBuffer on the
                // n end line and a value block leaves it on the v end line; the read at the bottom
                // then moves past it.
                while (bf_CurrentBuffer.compareTo(df_E_DATA) != 0) {
                    if (bf_CurrentBuffer.compareTo(df_B_NAME) == 0) {
                        bf_CurrentBuffer = df_InputStream.readLine();
                        // The name must be a single line followed directly by the n end line;
                        // anything else ends parsing with false.
                        if (bf_CurrentBuffer == null)
                            return false;
                        // an empty name block marks invalid data
                        if (bf_CurrentBuffer.compareTo(df_E_NAME) != 0) {
                            bf_Name = bf_CurrentBuffer;
                            //
                            bf_CurrentBuffer = df_InputStream.readLine();
                            if (bf_CurrentBuffer == null)
                                return false;
                            if (bf_CurrentBuffer.compareTo(df_E_NAME) != 0) {
                                return false;
                            } // if ()
                        } else {
                            // An empty name block yields the name INVALID_DATA rather than an
                            // empty string.
                            bf_Name = bf_INVALID;
                        } // if ()
                    } // if ()
                    if (bf_CurrentBuffer.compareTo(df_B_VALUE) == 0) {
                        boolean writeNewLine = false;
                        StringBuilder val = new StringBuilder("");
                        bf_CurrentBuffer = df_InputStream.readLine();
                        if (bf_CurrentBuffer == null)
                            return false;
                        // Value lines up to the v end line are joined with
                        // PTUtility.Line_Separator, not '\n'. For example, lines "a" and "b" give
                        // "a" + separator + "b", with no separator after the last line.
                        while (bf_CurrentBuffer.compareTo(df_E_VALUE) != 0) {
                            if (writeNewLine) {
                                val.append(PTUtility.Line_Separator);
                            } // if ()
                            val.append(bf_CurrentBuffer);
                            bf_CurrentBuffer = df_InputStream.readLine();
                            if (bf_CurrentBuffer == null)
                                return false;
                            writeNewLine = true;
                        } // while ()
                        // A value consisting only of "<void>" is returned as the empty string.
                        bf_Value = val.toString();
                        // void the value
                        if (bf_Value.compareTo(df_VOID) == 0) {
                            bf_Value = ""; // empty, no value
                        } // if ()
                    } // if ()
                    // convert the extended text string to html
                    // via ExtendedTextMgr
                    if ((bf_Name != null)
                            && (bf_CurrentBuffer.compareTo(df_E_VALUE) == 0)) {
                        // get att/data entry from PTUtility
                        AttributeEntry systemData = PTUtility.getSystemData()
                                .getAttributeEntry(bf_Name);
                        // For attributes whose system data web type is CCM_EXTENDED_TEXT, callers
                        // get the HTML rendering from ExtendedTextMgr, not the stored text.
                        if ((systemData != null)
                                && (systemData
                                        .webTypeEquals("CCM_EXTENDED_TEXT"))) {
                            // conver string to extended and then to html string
                            bf_Value = ExtendedTextMgr.fromDatabaseString(
                                    bf_Value).toHtml();
                        } // if()
                    } // if ()
                    // A read-only line anywhere inside the data block sets the flag. S, SU and ET
                    // lines in a reply are read past without being recorded.
                    if (bf_CurrentBuffer.compareTo(df_READONLY) == 0) {
                        setReadOnlySet(true); // set read-only, currentBuffer
                        // has more tag data
                    } // if ()
                    // read in the next line
                    bf_CurrentBuffer = df_InputStream.readLine();
                    // End of input inside a data block returns false, even though a name or value
                    // may already be set.
                    if (bf_CurrentBuffer == null)
                        return false;
                } // while ()
                // found some data
                return true;
            } // if ()
        }
        return false;
    } // getData()
}
