/*
 * Binds an item restriction element, keeping its type and relationship attributes and its text
 * content as raw strings; RssItem collects these inline under the restriction entry name.
 */
package com.renvivex.colbr.models.rss;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.util.Entry;

@Root(strict = false)
public class RssItemRestriction implements Entry {  

    @Attribute(required=false)
    public String type;
    
    @Attribute(required=false)
    public String relationship;

    @Text(required=false)
    public String text;

    @Override
    public String getName() {
        return "restriction";
    }

}
