/*
 * Binds one media content entry inside an item's media group: attributes for medium, url, lang,
 * type and duration, child link and player elements, inline cbsmedia embed entries, and cbsmedia
 * identifiers such as videoId and deviceType.
 */
package com.renvivex.colbr.models.rss;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(prefix="media")
@Root(strict = false)
public class RssItemMediaContent {


  @Attribute(required=false)
  public String medium;
  
  @Attribute(required=false)
  public String url;
  
  @Attribute(required=false)
  public String lang;
  
  @Element(required=false)
  public String link;
  
  @Element(required=false)
  public RssItemMediaPlayer player;
  
  

  
  @Attribute(required=false)
  public String type;
  
  /**
   * An absent duration attribute leaves 0.
   */
  @Attribute(required=false)
  public int duration;
  
  /**
   * Embed elements appear inline without a wrapper; the list stays null when none exist.
   */
  @ElementList(entry="embed", required=false, inline=true) 
  public List<RssItemCbsMediaEmbed> embeds;
  
  
  @Element(required=false) @Namespace(prefix="cbsmedia") public String lastModifiedDate;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String videoId;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String deviceType;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String assetType;

  
  
  
  
}
