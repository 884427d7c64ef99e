/*
 * Shows the importer's modal please-wait dialog on its own thread, so suspendImport returns
 * without blocking on it.
 */
package com.torberel.client;

class WaitDialogThread extends Thread {
   final PassiveImageImporter importer;
   WaitDialogThread( PassiveImageImporter importer ) {
      this.importer = importer;
   }
   public void run() {
      if ( importer.wait != null )
         importer.wait.show();
   }
}
