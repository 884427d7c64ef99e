package com.torberel.launcher;

import com.torberel.client.ImageMain;

public class Launcher {
  /** Creates a new instance of Launcher */
  public Launcher() {
  }
    public static void main(String[] args)  {
        // Error logging is set up before the look and feel and main window.
        ImageMain.setupErrorLogging();
        
        ImageMain.setupLookAndFeel(-1);
        new ImageMain();
    }
}
