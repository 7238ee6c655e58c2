/*
 * Exposes a custom permission name as a string constant.
 */
package com.QuanoTo;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.ixravan.mobalytics.permission.MAPS_RECEIVE";
  }
}
