package se.torreto.headsetcontrol.enums;

/**
 * The type of a Pref's stored value.
 */
public enum DataType {

  INT,
  BOOLEAN,
  STRING;

}
