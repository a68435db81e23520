/*
 * Binds a media thumbnail's width, height and url attributes; a missing width or height reads as
 * 0, so a zero size means the attribute was absent or zero.
 */
package com.renvivex.colbr.models.rss;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.util.Entry;

@Namespace(prefix="media")
@Root(strict = false)
public class RssItemMediaThumbnail implements Entry {
  
  @Attribute(required=false)
  public int width;

  @Attribute(required=false)
  public int height;

  @Attribute(required=false)
  public String url;
  
  
  
  @Override
  public String getName() {
    return "thumbnail";
  }
}
