package com.torberel.imagealigner;

import java.io.File;

/**
 * POJO the file output information for the command line argument.
 * Path 'prefix' and 'extension'.
 */
public class OutputFileInfo implements CommandLineArgument {

  private String path;
  private String baseDirPath;
  private String prefix;
  private String extension;
  private File baseDir;

  /**
   * Creates the output file info.
   * @param baseDir, base directory for output all other paths are relative to this path
   * @param path, optional path within base directory to be used for generating output
   * @param prefix, a prefix for the final generated image
   * @param extension, extension for the final generated image
   */
  public OutputFileInfo( File baseDir, String path, String prefix, String extension) {
    this.baseDir = baseDir;
    // mkdir creates only the last path level, and its result is not checked. A null baseDir throws
    // a NullPointerException here.
    if( ! baseDir.exists()) {
      baseDir.mkdir();
    }
    this.path = path;
    this.prefix = prefix;
    this.extension = extension;
    // The absolute path is taken once here, and -dir always uses this captured value.
    this.baseDirPath = baseDir.getAbsolutePath();
  }
  
  /**
   * Same as the public constructor; the given base directory path is ignored
   * and taken from baseDir instead.
   */
  OutputFileInfo( File baseDir, String baseDirPath,
      String path, String prefix, String extension) {
    this(baseDir,  path,prefix, extension);
  }
  
  public File getBaseDir() {
    return this.baseDir;
  }
  
  public String getPath() {
    return this.path;
  }
  
  public String getPrefix() {
    return this.prefix;
  }
  
  public String getExtension() {
    return this.extension;
  }
  
  /**
   * path and extension are not sent. A null or blank prefix is ignored by value(String), so
   * -prefix is then emitted with no value.
   */
  public Parameters getParameters() {
    Parameters p = new Parameters();
    p.addParam(new Parameter.Builder("-dir").value(this.baseDirPath).build());
    p.addParam(new Parameter.Builder("-prefix").value(this.prefix).build());
    return p;
  }
  
}
