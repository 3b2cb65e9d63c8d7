/*
 * Supplies fallback program, package and guide ids for JGUrl resolution.
 */
package com.meldetec.rutando.rcisneros.Global;

public interface UrlIds {
  int getProgramId();
  
  int getPackageId();
  
  int getGuideId();
}
