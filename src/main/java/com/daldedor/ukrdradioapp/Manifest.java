/*
 * Defines one custom permission name, prefixed with the application ID, as a string constant.
 */
package com.daldedor.ukrdradioapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.daldedor.twobr.permission.C2D_MESSAGE";
  }
}
