package com.ralnotor.troposphere.troponotes;

/**
 * The ids of the notes module's bindable variables (what the data binding compiler generates).
 */
public class BR {
  public static final int _all = 0;

  public static final int controller = 1;

  public static final int hasKeyboard = 2;

  public static final int note = 3;

  public static final int view = 4;
}
