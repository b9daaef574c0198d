/*
 * Parses text such as "|A 1|B|" into a map of names to values, giving A→"1" and B→null, and offers
 * typed reads of it. The map is built once in the constructor; setData and getData only keep the
 * raw text, so later setData calls leave lookups unchanged.
 */
package ru.fentetec.platform.core.container.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class Properties {

  private Map<String, String> props_;
  private String data = null;

  public Properties() {
    this.props_ = tokenize(data);
  }

  public Properties(String data) {
    setData(data);
    props_ = tokenize(data);
  }

  public String getString(String name) {
    return props_.get(name);
  }

  public int getInt(String name) {
    Integer val = getInteger(name);
    if (val == null) {
      return 0;
    } else {
      return val.intValue();
    }
  }

  public Integer getInteger(String name) {
    String val = getString(name);
    if (val == null) {
      return null;
    } else {
      // A missing key, or a key without a value, yields null here and 0 from getInt; a non-numeric
      // value throws NumberFormatException.
      return new Integer(val.trim());
    }
  }

  public boolean hasProperty(String name) {
    return props_.containsKey(name);
  }

  /**
   * Renders text such as "|A 1|B null|" in HashMap iteration order, which may differ from the
   * input order.
   */
  public String toString() {
    String s = "|";
    for (Iterator<Map.Entry<String, String>> it = props_.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, String> me = it.next();
      s = s + me.getKey() + ' ' + me.getValue() + '|';
    }
    return s;
  }

  public String dump(String caption) {
    String s = "";
    for (Iterator<Map.Entry<String, String>> it = props_.entrySet().iterator(); it.hasNext(); ) {
      if (s.length() > 0) {
        s = s + ',';
      }
      Map.Entry<String, String> me = it.next();
      s = s + me.getKey() + '=' + me.getValue();
    }
    return caption + ": " + s;
  }

  private static Map<String, String> tokenize(String data) {
    if (data == null) {
      return new HashMap<String, String>();
    }
    // StringTokenizer skips empty pieces, so "||" adds nothing; each piece splits at its first
    // space only, so "C x y" maps C to "x y", and a repeated name keeps its last value.
    StringTokenizer st = new StringTokenizer(data, "|");
    Map<String, String> props = new HashMap<String, String>(st.countTokens());
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      int space;
      if ((space = tok.indexOf(' ')) == -1) {
        props.put(tok, null);
      } else {
        props.put(tok.substring(0, space), tok.substring(space + 1));
      }
    }

    return props;
  }


  public void setData(String data) {
    this.data = data;
  }

  public String getData() {
    return data;
  }
}
