package com.renvivex.colbr.models.rss;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Unknown channel elements are skipped rather than failing the parse, so only the fields below are
 * read.
 */
@Root(strict = false)
public class RssChannel {

  //*************************************************************************************************************************************
  // Elements
  //*************************************************************************************************************************************

  @Element(required=false)
  public RssChannelListInfo listInfo;
  /**
   * Every element is optional, so a missing one leaves its field null instead of failing the
   * parse.
   */
  @Element(required=false)
  public String title;
  @Element(required=false)
  public String description;
  @Element(required=false)
  public String copyright;
  @Element(required=false)
  public String link;
  @Element(required=false)
  public String docs;
  @Element(required=false)
  public String language;
  @Element(required=false)
  public String lastBuildDate;
  @Element(required=false)
  public String pubDate;
  /**
   * Left at 0 when the feed has no ttl, which can't be told apart from an explicit 0.
   */
  @Element(required=false)
  public int ttl;
  @Element(required=false)
  public String generator;

  //*************************************************************************************************************************************
  // ElementList
  //*************************************************************************************************************************************

  @ElementList(entry="item", required=false, inline=true)
  public List<RssItem> items;

  //*************************************************************************************************************************************
  // Element with Path
  //*************************************************************************************************************************************

  // NOTE:  this is used to 'assist' the ORM and tell it that there are 2 elements with the same name in different namespaces.  If the order
  // of elements in the RSS feed changes in such a way that these two get reversed in order, this will need to be updated
  // or changed to attribute instead of element

  @Element(required=false)
  @Path(value="image[1]")
  public RssChannelImage image;

  /**
   * Read from the second image element in the itunes namespace; a feed with only one image leaves
   * this null.
   */
  @Element(required=false)
  @Namespace(prefix="itunes", reference="http://www.itunes.com/dtds/podcast-1.0.dtd")
  @Path(value="image[2]")
  public String itunesImage;
}
