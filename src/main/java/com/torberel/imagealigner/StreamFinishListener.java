package com.torberel.imagealigner;

/**
 * Interface to handle the stream finished notification, this is really required to allow
 * listening to the actual arbitrary streams sent by imagealigner.
 * We need to wait for the entire stream to be sent/processed before any form of reporting is made.
 *
 */
public interface StreamFinishListener {
  /**
   * Called from run() on the gobbler's own thread, once reading has stopped and isFinished() is
   * true.
   */
  public void streamFinished();
}
