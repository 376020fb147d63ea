/*
 * Upload states passed to listeners; each constant keeps a name string in a private field.
 */
package com.bridetro.youtube;

public enum YouTubeState{
  NOT_AUTHORIZED("NOT_AUTHORIZED"),AUTHORIZED("NOT_AUTHORIZED"), UPLOADED("UPLOADED"),ERROR("ERROR"),IN_PROGRESS("IN_PROGRESS");
  
  private String mStateName;
  
  private YouTubeState(String stateName){
    mStateName = stateName;
  }
}
