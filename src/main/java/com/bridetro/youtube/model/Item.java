/*
 * Base model whose updated time, id and title are filled from keys of the same names.
 */
package com.bridetro.youtube.model;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public class Item {
  
  @Key
  public DateTime updated;

  @Key
  public String id;
  
  @Key
  public String title;
}
