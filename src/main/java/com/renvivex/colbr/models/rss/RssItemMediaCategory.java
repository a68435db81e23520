/*
 * Binds a media category element with optional scheme and label attributes and its text; RssItem
 * collects these inline, and getName returns the same category entry name.
 */
package com.renvivex.colbr.models.rss;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.util.Entry;

@Namespace(prefix="media")
@Root(strict = false)
public class RssItemMediaCategory implements Entry {


  @Attribute(required=false)
  public String scheme;

  @Attribute(required=false)
  public String label;
  
  @Text(required=false)
  public String text;

  @Override
  public String getName() {
    return "category";
  }
  
}
