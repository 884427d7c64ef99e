package com.torberel.imagealigner;

import java.util.Arrays;

/**
 * Encapsulates a parameter which can be either a pair or a single entity example,
 * for command line arguments:
 * Pair: a b
 * Single: par1 par2 par3
 * 
 * this bean also takes care of quoting
 * Exposes various helpful methods to get parameter data
 * string array/object/String forms...etc 
 */

public class Parameter {
  
  private String name;
  private String value;
  /**
   * Quotes default to empty, so getName and getValue return the raw text unless a quote is set.
   */
  private String quoteValue = "";
  private String quoteName = "";
  
  /**
   * Builds the actual parameter
   */
  public static class Builder {
    
    private String name;
    private String value;
    private String quoteValue = "";
    private String quoteName = "" ;
    
    public Builder(String name) {
      // Names that are null or whitespace-only are rejected with an IllegalArgumentException.
      if( ! check(name) ) {
        throw new IllegalArgumentException ("can't be null or empty");
      }
      this.name = name;
    }
    
    public Builder quoteName(String quote) {
      this.quoteName = (quote == null ) ? "" : quote;
      return this;
    }
    public Builder quoteValue(String quote) {
      this.quoteValue = (quote == null) ? "" : quote;
      return this;
    }
    
    public Builder value(String value) {
      // A null or blank value is silently ignored and the earlier value is kept. With no value,
      // the parameter is a single name-only entry.
      if(check(value))
        this.value = value;
      return this;
    }
    
    public Builder value(int value) {
      // Numeric and boolean values are always set. For example, value(5L) gives "5" and
      // value(true) gives "true".
      this.value = new StringBuffer(String.valueOf(value)).toString();
      return this;
    }
    
    public Builder value(long value) {
      this.value = new StringBuffer(String.valueOf(value)).toString();
      return this;
    }
    
    public Builder value(boolean value) {
      this.value = new StringBuffer(String.valueOf(value)).toString();
      return this;
    }
    
    public Parameter build() {
      return new Parameter(this);
    }
    
  }
  
  /**
   * Whitespace-only text counts as empty; for example, "  " fails the check.
   */
  private static boolean check(String text) {
    if( text == null || text.trim().length() <= 0 ) return false;
    return true;
  }
  
  /**
   * 
   * @return true if the parameter has a value
   */
  public boolean isPair() {
    return check(value);
  }
  
  /*
   * Return the actual parameter does the correct quoting and
   * return the parameter with a space separator
   */
  public String toString() {
    // Produces the name, then a space and the value for a pair. For example, p1 with value v1 and
    // quoteValue '"' gives: p1 "v1"
    return new StringBuffer(String.valueOf(getName()))
      .append( (isPair()) ? new StringBuffer(" ").
          append(getValue()).toString() 
          : "" ).toString();
  }
  
  /**
   * 
   * @return String array with the quoting if needed
   */
  public String[] toStringArray() {
    // Name and value are separate elements, and any quotes are kept inside each element.
    if (isPair())
      return new String[] {getName(),getValue()};
    return new String[] {getName()};
  }
  
  /**
   * 
   * @return parameter name with the correct quoting if needed
   */
  public String getName() {
    return new StringBuffer(String.valueOf(quoteName)).
       append(name).append(quoteName).toString();
  }

  /**
   * 
   * @return parameter value with the correct quoting if needed
   */
  public String getValue() {
    return new StringBuffer(String.valueOf(quoteValue)).append(value)
      .append(quoteValue).toString();
  }
  
  private Parameter(Builder builder) {
    this.name = builder.name;
    this.value = builder.value;
    this.quoteName = builder.quoteName;
    this.quoteValue = builder.quoteValue;
  }

  /**
   * Hashing and equality use the name only, so two parameters with the same name but different
   * values or quotes are equal.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Parameter other = (Parameter) obj;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    return true;
  }
  
  
  /**
   * Test method
   * @param args
   */
  public static void main(String[] args) {
    
    String[] singleParams = new String[]{"param1", "aparam2","0param 3 with spaces"};
    String[] pairParams = new String[]{"p1","v1","p2","v2","p3","v3","p4","v4"};
    
    Parameters p1 = new Parameters();
    System.err.println(new StringBuffer("Empty \n")
        .append(p1).toString());
    System.err.println(new StringBuffer("Empty \n")
        .append(Arrays.asList( p1.toStringArray())).toString());
    
    for( int i = 0; i < singleParams.length; i++)
      p1.addParam(new Parameter.Builder(singleParams[i])
                .build());
    
    System.err.println(new StringBuffer("After adding  \n")
        .append(p1).toString());
    System.err.println(new StringBuffer("After adding  \n")
        .append(Arrays.asList( p1.toStringArray())).toString());
    
    // Steps through name/value pairs; the length - 1 bound stops before an unpaired trailing name.
    for( int i = 0; i < pairParams.length - 1; i+=2)
      p1.addParam(new Parameter.Builder(pairParams[i])
          .value(pairParams[i+1]).quoteValue("\"").build());
    
    System.err.println(new StringBuffer("After adding  \n")
        .append(p1).toString());
    
    System.err.println(new StringBuffer("After adding  \n")
        .append(Arrays.asList( p1.toStringArray())).toString());
    
    
    // Removal is by plain name, without quotes.
    p1.removeParam("p3");
    
    p1.removeParam("aparam2");
    
    System.err.println(new StringBuffer("After adding  \n")
        .append(Arrays.asList( p1.toStringArray())).toString());
    
       
  }

}
