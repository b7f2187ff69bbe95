/*
 * Holds one custom permission name as a string constant, nested under a permission class.
 */
package com.calrarix.gb;

public final class Manifest {
  public static final class permission {
    public static final String gb="getui.permission.GetuiService.com.calrarix.gb";
  }
}
