/*
 * Lists the numeric exit codes of the aligning process, each with a user-facing message, built on
 * EnumType. getCode turns a raw integer into the matching constant, resolving this class by name
 * on first use and caching it.
 */
package com.torberel.imagealigner;

import com.torberel.core.utils.EnumType;

public class ReturnCode extends EnumType {

  private ReturnCode(int value, String description) {
    super(value, description);
  }

  
  public static final ReturnCode SUCCESS = new ReturnCode(0, "Process was successful! Output was generated.");
  public static final ReturnCode NOT_ALL_IMAGES_ALIGNED = 
    new ReturnCode(1, "<html>One or more images could not be included in the montage due to varying factors.<br>A single montage was formed with the images that met the technical requirements.</html>");
  public static final ReturnCode IMAGE_NOT_FOUND = new ReturnCode(2, "One (or more) of the images was not found");
  public static final ReturnCode IMAGE_READ_ERROR = new ReturnCode(3, "One (or more) of the images could not be read");
  public static final ReturnCode IMAGE_WRITE_ERROR = new ReturnCode(4, "One (or more) of the images could not be written");
  public static final ReturnCode NO_IMAGES_ALIGNED = 
    new ReturnCode(5, "No montage created as no pair of images could be<br>aligned.");
  public static final ReturnCode INTERNAL_ERROR = new ReturnCode(6, "Failure to generate output. This may be due to lack of memory.");
  public static final ReturnCode ARGUMENT_ERROR = new ReturnCode(7, "Wrong argumnets passed. Call support for this issue.");
  public static final ReturnCode REQUEST_CANCELED = new ReturnCode(8, "Processing cancelled!");
  public static final ReturnCode BAD_TRANSFORMATION = new ReturnCode(9, "Bad transformation!");
  public static final ReturnCode OUT_OF_MEMORY = new ReturnCode(10, "Process ran out of memory!");
  public static final ReturnCode TERMINATED = new ReturnCode(11, "Terminated!!");

  
  /**
   * Looks the number up among this class's constants through EnumType.valueOf. It returns null
   * when nothing matches, such as 12, which no constant here uses. A match is cast back to
   * ReturnCode.
   */
  public static ReturnCode getCode(int code){
      Class clazz = cachedClass;
      if (clazz == null) {
          try {
              clazz = Class.forName("com.torberel.imagealigner.ReturnCode");
          } catch (ClassNotFoundException e){
              throw new NoClassDefFoundError(e.getMessage());
          }
          cachedClass = clazz;
      }
      EnumType en = EnumType.valueOf(code, clazz);
      if( en == null )
        return null;
      
      return (ReturnCode) en;
  }
  
  /**
   * Set only by getCode, since the constructor passes no class to EnumType. It stays null until
   * the first lookup.
   */
  static Class cachedClass;

}
