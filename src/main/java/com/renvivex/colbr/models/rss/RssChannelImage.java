/*
 * Binds a channel image element's optional url, title and link children to strings, ignoring any
 * other children.
 */
package com.renvivex.colbr.models.rss;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RssChannelImage {
    
    @Element(required=false)
    String url;
    
    @Element(required=false)
    String title;
    @Element(required=false)
    String link;

}
