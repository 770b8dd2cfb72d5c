package com.intel.unite.unite4.Commands;

/**
 * A higher value means a higher priority.
 */
public class CommandPriority {

  public static final int CORE = 3;

  public static final int HIGH = 2;

  public static final int MEDIUM = 1;

  public static final int LOW = 0;

  /**
   * Get the priority value for the given priority name; unknown names give HIGH.
   */
  public static Integer fromString(String inPriority) {

    // Matching is case-sensitive, and a null name throws NullPointerException.
    switch (inPriority) {

    case "HIGH":
      return HIGH;
    case "MEDIUM":
      return MEDIUM;
    case "LOW":
      return LOW;
    case "CORE":
      return CORE;
    default:
      return HIGH;
    }

  }
}
