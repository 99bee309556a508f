/*
 * Holds a query result as an RFC composite of five values: a CVArray, a string array, a return
 * code, and two counts. It is encoded and decoded through the Acc_Composite read and write
 * helpers. Values travel by position, so the order in RFC_TYPE, writetoRFC and readfromRFC must
 * stay identical. SEED is the constructor object used when decoding: createfromRFC builds a new
 * empty instance and fills it from the stream. interrogateErrorResults turns an empty result and
 * its return code into error settings on a PTError.
 */
package com.torlavex.cs.util;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.CVArray;

import java.io.OutputStream;
import java.io.PushbackInputStream;

public class JApiCSQuery extends Acc_Composite implements RfcConstructor<JApiCSQuery> {
  public CVArray ret_cvs;
  public Acc_StringArray ret_str;
  public Acc_Integer ret_code;
  public Acc_Integer ret_max_query;
  public Acc_Integer ret_num_found;

  /**
   * SEED must stay above RFC_TYPE, because static fields initialize in source order and RFC_TYPE
   * is built with SEED. Swapping them would pass null.
   */
  public static final JApiCSQuery SEED = new JApiCSQuery();

  public static final RFCType<JApiCSQuery> RFC_TYPE = RFCType
      .createCompType(new RFCType[] { CVArray.RFC_TYPE, Acc_StringArray.RFC_TYPE,
          Acc_Integer.getRfcType(), Acc_Integer.getRfcType(), Acc_Integer.getRfcType() }, SEED);

  // This private constructor is to ensure that JApiCSQuery.SEED can be created without falling into an infinite recursion.
  private JApiCSQuery() {
  }

  /**
   * copy constructor
   * @param orig instance to be copied.
   */
  public JApiCSQuery(JApiCSQuery orig) {
    // Makes a shallow copy: the new object shares the same field value objects with orig.
    this.ret_cvs = orig.ret_cvs;
    this.ret_str = orig.ret_str;
    this.ret_code = orig.ret_code;
    this.ret_max_query = orig.ret_max_query;
    this.ret_num_found = orig.ret_num_found;
  }

  public JApiCSQuery(CVArray ret_cvs, Acc_StringArray ret_str, Acc_Integer ret_code, Acc_Integer ret_max_query, Acc_Integer ret_num_found) {
    this.ret_cvs = ret_cvs;
    this.ret_str = ret_str;
    this.ret_code = ret_code;
    this.ret_max_query = ret_max_query;
    this.ret_num_found = ret_num_found;
  }

  public RFCType getType() {
    return JApiCSQuery.RFC_TYPE;
  }

  public void writetoRFC(OutputStream out) throws CcmIOException {
    write(out, new Acc_Object[] { ret_cvs, ret_str, ret_code, ret_max_query, ret_num_found });
  }

  public void readfromRFC(PushbackInputStream in) throws CcmIOException, CcmIllegalFormatException {

    Acc_Object[] acc_objects = null;
    // read returns the values in the order of these seeds, so index 0 is the CVArray and index 4
    // the found count.
    acc_objects = read(in, new RfcConstructor[] { CVArray.SEED, Acc_StringArray.SEED, Acc_Integer.SEED, Acc_Integer.SEED, Acc_Integer.SEED });

    this.ret_cvs = (CVArray) acc_objects[0];
    this.ret_str = (Acc_StringArray) acc_objects[1];
    this.ret_code = (Acc_Integer) acc_objects[2];
    this.ret_max_query = (Acc_Integer) acc_objects[3];
    this.ret_num_found = (Acc_Integer) acc_objects[4];
  }

  @Override
  public JApiCSQuery createfromRFC(PushbackInputStream in) throws CcmIOException, CcmIllegalFormatException {
    JApiCSQuery result = new JApiCSQuery();
    result.readfromRFC(in);
    return result;
  }

  @Override
  public String toString() {
    // Requires all five fields to be set, since each is dereferenced; each value is printed on its
    // own line.
    StringBuilder result = new StringBuilder("");
    result.append(this.ret_cvs.toString() + PTUtility.Line_Separator);
    result.append(this.ret_str.toString() + PTUtility.Line_Separator);
    result.append(this.ret_code.toString() + PTUtility.Line_Separator);
    result.append(this.ret_max_query.toString() + PTUtility.Line_Separator);
    result.append(this.ret_num_found.toString() + PTUtility.Line_Separator);
    return result.toString();
  }

  public void interrogateErrorResults(PTError error, boolean emptyResultsIsError) {
    // Only an empty result is examined, and a non-empty one leaves error unchanged. For example,
    // zero results with code 0 and emptyResultsIsError false also leave error unchanged.
    if (this.ret_cvs.getValue().length == 0) {
      final int retCode = this.ret_code.getValue();
      // Tab maxqueryresult returned from CS server(query failed: Either too many or too complex)
      if (retCode == 10) {
        error.setMaxQueryError(this.ret_max_query.getValue(), this.ret_num_found.getValue());
      }
      // Tab badqueryresult returned from CS server (query failed because of syntax error)
      else if (retCode == 11) {
        error.setSyntaxError();
      }
      // Query succeeded but returned zero results. Don't report if allow zero results.
      if (emptyResultsIsError && retCode == 0)
      {
        error.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0339"));
      }
    }
  }

  public Class<JApiCSQuery> getTargetClass() {
    return JApiCSQuery.class;
  }

  @Override
  public JApiCSQuery getUninitializedValue() {
    // Returns a new empty instance on each call, never SEED itself.
    return new JApiCSQuery();
  }
}
