package com.bridetro.youtube.model;

public class Debug {
  /** Whether debug logging is enabled. */
  public static final boolean ENABLED = false;

  /**
   * Does nothing; logging stays governed by ENABLED, which is false.
   */
  public static void enableLogging() {
  }
}
