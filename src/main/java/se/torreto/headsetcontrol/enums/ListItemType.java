/*
 * Enumerates the kinds of list rows; findPosition maps an ordinal back to its constant and throws
 * ArrayIndexOutOfBoundsException outside 0 to 15.
 */
package se.torreto.headsetcontrol.enums;

public enum ListItemType {

  SEPARATOR,
  HEADSEPARATOR,
  HEADSEPARATORCENTER,
  CHECKBOX,
  DIALOG,
  CATEGORY,
  RATE,
  BUY,
  DEBUG,
  TEXT,
  COPYRIGHT,
  UIMODE_OFF,
  UIMODE_EASY,
  VOLUMERESET,
  BUTTONACTION,
  REMOTE_CHOICE;

  public static ListItemType findPosition(int pos) {
    return ListItemType.values()[pos];
  }

}
