/*
 * Maps one RSS item element: plain children such as title and pubDate, dcterms and cbsmedia
 * fields, nested objects for guid and rating, and repeated category, thumbnail and restriction
 * elements collected into lists. A media group wrapper is read into a list of RssItemMediaContent.
 * Dates stay as raw strings and are not parsed here.
 */
package com.renvivex.colbr.models.rss;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RssItem {
    
  @Element(required=false) public String title;
  @Element(required=false) public String description;
  @Element(required=false) public RssItemGuid guid;
  @Element(required=false) public RssItemMediaRating rating;
  @Element(required=false) public String pubDate;
  @Element(required=false) @Namespace(prefix="dcterms") public String valid;
  /**
   * A missing duration leaves 0 and a missing fullEpisode leaves false, so those defaults can't be
   * told apart from explicit zero or false values.
   */
  @Element(required=false) @Namespace(prefix="cbsmedia") public int duration;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String genre;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String episodeNum;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String seasonNum;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String channel;
  @Element(required=false) @Namespace(prefix="cbsmedia") public boolean fullEpisode;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String episodeTitle;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String airDate;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String lastModifiedDate;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String mediaAvailableDate;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String TMSSeriesID; // <cbsmedia:TMSSeriesID>86582</cbsmedia:TMSSeriesID>
  @Element(required=false) @Namespace(prefix="cbsmedia") public String logo;
  @Element(required=false) @Namespace(prefix="cbsmedia") public String seriesTitle;

  @Element(required=false) @Namespace(prefix="media") public String keywords;
  
  
  /**
   * Inline means each category element sits directly inside the item with no wrapper element; if
   * none appear, the list stays null rather than empty.
   */
  @ElementList(entry="category", required=false, inline=true) public List<RssItemMediaCategory> categories;  
  @ElementList(entry="thumbnail", required=false, inline=true) public List<RssItemMediaThumbnail> thumbnails;
  @ElementList(entry="restriction", required=false, inline=true) public List<RssItemRestriction> restrictions;

  // <media:group> - list of media content objects
  @ElementList(name="group", required=false) @Namespace(prefix="media") public List<RssItemMediaContent> mediaGroup;
}
