/*
 * Holds a generic server reply as an RFC composite of six values: a status, a message, a string
 * result, a file integer, a binary flag and binary data. It is encoded and decoded through the
 * Acc_Composite helpers. As in the sibling query type, values are matched by position, so
 * RFC_TYPE, writetoRFC and readfromRFC must keep one order. Decoding starts from SEED, whose
 * createfromRFC returns a new filled instance.
 */
package com.torlavex.cs.util;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Binary;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

public class JApiCSReturn extends Acc_Composite implements RfcConstructor<JApiCSReturn> {
  public Acc_Integer ret_status;
  public Acc_String ret_msg;
  public Acc_String ret_string;
  public Acc_Integer ret_file;
  public Acc_Boolean ret_is_binary;
  public Acc_Binary ret_binary;

  /**
   * Declared before RFC_TYPE, which uses it; static fields initialize in source order.
   */
  public static final JApiCSReturn SEED = new JApiCSReturn();

  public static final RFCType<JApiCSReturn> RFC_TYPE = RFCType.createCompType(new RFCType[] { Acc_Integer.getRfcType(), Acc_String.getRfcType(), Acc_String.getRfcType(), Acc_Integer.getRfcType(),
      Acc_Boolean.getRfcType(), Acc_Binary.getRfcType() }, SEED);

  // This private constructor is to ensure that JApiCSReturn.SEED can be created without falling into an infinite recursion.
  private JApiCSReturn() {
  }

  /**
   * Shallow copy: both objects then refer to the same six value objects.
   */
  public JApiCSReturn(JApiCSReturn orig) {
    this.ret_status = orig.ret_status;
    this.ret_msg = orig.ret_msg;
    this.ret_string = orig.ret_string;
    this.ret_file = orig.ret_file;
    this.ret_is_binary = orig.ret_is_binary;
    this.ret_binary = orig.ret_binary;
  }

  public JApiCSReturn(Acc_Integer ret_status, Acc_String ret_msg, Acc_String ret_string, Acc_Integer ret_file, Acc_Boolean ret_is_binary, Acc_Binary ret_binary) {
    this.ret_status = ret_status;
    this.ret_msg = ret_msg;
    this.ret_string = ret_string;
    this.ret_file = ret_file;
    this.ret_is_binary = ret_is_binary;
    this.ret_binary = ret_binary;
  }

  public RFCType getType() {
    return JApiCSReturn.RFC_TYPE;
  }

  public void writetoRFC(OutputStream out) throws CcmIOException {
    write(out, new Acc_Object[] { ret_status, ret_msg, ret_string, ret_file, ret_is_binary, ret_binary });
  }

  public void readfromRFC(PushbackInputStream in) throws CcmIOException, CcmIllegalFormatException {

    Acc_Object[] acc_objects = null;
    // Positional decoding: index 3 is the file integer and index 5 the binary data, in the same
    // order that writetoRFC writes.
    acc_objects = read(in, new RfcConstructor[] { Acc_Integer.SEED, Acc_String.SEED, Acc_String.SEED, Acc_Integer.SEED, Acc_Boolean.SEED, Acc_Binary.SEED });

    this.ret_status = (Acc_Integer) acc_objects[0];
    this.ret_msg = (Acc_String) acc_objects[1];
    this.ret_string = (Acc_String) acc_objects[2];
    this.ret_file = (Acc_Integer) acc_objects[3];
    this.ret_is_binary = (Acc_Boolean) acc_objects[4];
    this.ret_binary = (Acc_Binary) acc_objects[5];
  }

  /**
   * Leaves the receiver, normally SEED, untouched and returns a separately filled object.
   */
  public JApiCSReturn createfromRFC(PushbackInputStream in) throws CcmIOException, CcmIllegalFormatException {
    JApiCSReturn result = new JApiCSReturn();
    result.readfromRFC(in);
    return result;
  }

  public String toString() {
    // Each of the six fields must be non-null here; each is printed followed by a line separator.
    StringBuilder result = new StringBuilder("");
    result.append(this.ret_status.toString() + PTUtility.Line_Separator);
    result.append(this.ret_msg.toString() + PTUtility.Line_Separator);
    result.append(this.ret_string.toString() + PTUtility.Line_Separator);
    result.append(this.ret_file.toString() + PTUtility.Line_Separator);
    result.append(this.ret_is_binary.toString() + PTUtility.Line_Separator);
    result.append(this.ret_binary.toString() + PTUtility.Line_Separator);
    return result.toString();
  }

  public Class<JApiCSReturn> getTargetClass() {
    return JApiCSReturn.class;
  }

  @Override
  public JApiCSReturn getUninitializedValue() {
    // A fresh instance on each call, so callers filling it never alter SEED.
    return new JApiCSReturn();
  }
}
