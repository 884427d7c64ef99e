package com.torberel.imagealigner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of command line parameters. The order of adding is the order on the command
 * line. The add and remove methods return this list, so calls can be chained.
 */
public class Parameters {

  private List params = new ArrayList();

  public Parameters() {
  }

  public Parameters addParam(Parameter param) {
    params.add(param);
    return this;
  }

  public Parameters addParams(Parameters other) {
    params.addAll(other.params);
    return this;
  }

  /**
   * Removes every parameter with this name, together with its value. Parameters are equal by
   * name alone.
   */
  public Parameters removeParam(String name) {
    Parameter p = new Parameter.Builder(name).build();
    while (params.remove(p))
      ;
    return this;
  }

  public Parameters removeParams(String[] names) {
    for (int i = 0; i < names.length; i++)
      removeParam(names[i]);
    return this;
  }

  /**
   * @return the argument vector for Runtime.exec: each parameter's name, then its value if it
   *         has one
   */
  public String[] toStringArray() {
    List result = new ArrayList();
    for (Iterator it = params.iterator(); it.hasNext();) {
      String[] parts = ((Parameter) it.next()).toStringArray();
      for (int i = 0; i < parts.length; i++)
        result.add(parts[i]);
    }
    return (String[]) result.toArray(new String[result.size()]);
  }

  /**
   * @return the parameters separated by spaces, as on a command line
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (Iterator it = params.iterator(); it.hasNext();) {
      sb.append(it.next());
      if (it.hasNext())
        sb.append(" ");
    }
    return sb.toString();
  }
}
