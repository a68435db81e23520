/*
 * Binds an item's guid element: the text is the identifier and isPermaLink reads the attribute,
 * which is false when the attribute is absent.
 */
package com.renvivex.colbr.models.rss;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.util.Entry;

@Root(strict = false)
public class RssItemGuid implements Entry {

    @Attribute(required=false)
    public boolean isPermaLink;

    @Text(required=false)
    public String text;

    @Override
    public String getName() {
        return "guid";
    }

}
