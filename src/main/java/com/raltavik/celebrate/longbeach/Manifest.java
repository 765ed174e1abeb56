/*
 * Holds one custom permission name as a constant for code to reference.
 */
package com.raltavik.celebrate.longbeach;

public final class Manifest {
  public static final class permission {
      public static final String C2D_MESSAGE="com.raltavik.celebrate.longbeach.permission.C2D_MESSAGE";
  }
}
