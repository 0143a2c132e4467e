/*
 * A callback for a view that receives scanned contents; ScanInput registers itself with the
 * application before a scan and gets the contents here.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

public interface ScanInputReceiver {
  
  public void setScanResult(String contents);

}
