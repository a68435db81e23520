/*
 * Root of the Simple XML binding for an RSS document: the channel child is read into RssChannel,
 * which in turn holds the feed's items, and the version attribute is read into a double.
 */
package com.renvivex.colbr.models.rss;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Version;

@NamespaceList({
  @Namespace(prefix="media", reference="http://search.yahoo.com/mrss/"),
  @Namespace(prefix="dcterms", reference="http://purl.org/dc/terms/"),
  @Namespace(prefix="live", reference="http://live.com/schema/media/"),
  @Namespace(prefix="cbsmedia", reference="http://www.renvivex.com/thunder/feeds/cmrss.php"),
  @Namespace(prefix="dfpvideo", reference="http://api.google.com/dfpvideo"),
  @Namespace(prefix="ytcp", reference="http://www.youtube.com/schemas/cms/2.0"),
  @Namespace(prefix="openSearch", reference="http://a9.com/-/spec/opensearchrss/1.0/"),
  @Namespace(prefix="atom", reference="http://www.w3.org/2005/Atom")
  })
@Root(strict = false)
public class RssFeed {

  @Element(name="channel", required=false)
  public RssChannel channel;

  // Reads the optional version attribute; revision gives the version this class describes.
  @Version(required=false, revision=2.0)
  public double version;
}
