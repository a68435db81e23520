/*
 * Binds a cbsmedia embed element, its optional type attribute and its text content; getName
 * reports embed, the same entry name RssItemMediaContent uses for its inline list.
 */
package com.renvivex.colbr.models.rss;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.util.Entry;

@Namespace(prefix="cbsmedia")
@Root(strict = false)
public class RssItemCbsMediaEmbed  implements Entry  {       
    
    @Attribute(required = false)
    public String type;
    
    @Text(required = false)
    public String text;

    @Override
    public String getName() {
        return "embed";
    }

}
