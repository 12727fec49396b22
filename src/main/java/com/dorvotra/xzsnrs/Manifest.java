/*
 * Holds one permission name, nested under permission, as a compile-time String constant.
 */
package com.dorvotra.xzsnrs;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE2 = "com.dorvotra.xzsnrs.permission.JPUSH_MESSAGE2";
  }
}
