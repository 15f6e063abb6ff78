package se.torreto.headsetcontrol.enums;

/**
 * UNCHECKED until MainService has asked the AudioManager; UNKNOWN when it could not tell.
 */
public enum HeadsetState {

  UNCHECKED,
  UNKNOWN,
  PLUGGED,
  UNPLUGGED;

}
