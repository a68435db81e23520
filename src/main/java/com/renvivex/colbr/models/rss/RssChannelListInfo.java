/*
 * Binds cbsmedia-prefixed itemCount and totalCount children as ints; both are optional, so a
 * missing element leaves its field at the int default of 0.
 */
package com.renvivex.colbr.models.rss;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(prefix="cbsmedia")
@Root(strict = false)
public class RssChannelListInfo {
    
    @Element(required=false)
    @Namespace(prefix="cbsmedia")    
    public int itemCount;
    
    @Element(required=false)
    @Namespace(prefix="cbsmedia")    
    public int totalCount;
  
}
