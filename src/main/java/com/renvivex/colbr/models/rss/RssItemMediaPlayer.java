/*
 * Binds a media player element, reading only its url attribute; any child content is ignored
 * because strict is false.
 */
package com.renvivex.colbr.models.rss;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.util.Entry;

@Namespace(prefix="media")
@Root(strict = false)
public class RssItemMediaPlayer  implements Entry  {
  
  @Attribute(required=false)
  public String url;

  @Override
  public String getName() {
      return "player";
  }

}
