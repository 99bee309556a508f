/*
 * Maps three object kinds to the fixed integer codes 17, 18 and 19, and maps those codes back.
 */
package com.torlavex.cs;

public enum ObjectType {
  CR(17),
  TASK(18),
  OBJECT(19);
  
  ObjectType(int intVal) {
    this.intVal = intVal;
  }
  
  public int getIntVal() {
    return intVal;
  }
  
  private int intVal;
  
  public static ObjectType getInstanceOf(int intVal) {
    switch (intVal) {
    case 17:
      return CR;
    case 18:
      return TASK;
    case 19:
      return OBJECT;
    }
    
    // Any code outside 17 to 19 fails here instead of returning null.
    throw new IllegalArgumentException("Integer is an invalid object type: " + intVal);
  }
}
