/*
 * Binds an item's media rating element, keeping its optional scheme attribute and its text;
 * RssItem stores it in its rating field.
 */
package com.renvivex.colbr.models.rss;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.util.Entry;

@Namespace(prefix="media")
@Root(strict = false)
public class RssItemMediaRating  implements Entry {


  @Attribute(required=false)
  public String scheme;

  @Text(required=false)
  public String text;
    
  @Override
  public String getName() {
    return "rating";
  }

}
