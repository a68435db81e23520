package com.renvivex.colbr.fragment;

import com.renvivex.colbr.models.feed.FeedItem;

/**
 * Base fragment class that provides a common parameter to Feed Item specific Fragments.
 */
public class FeedItemFragment extends BaseFragment {
    protected static final String ARG_ITEM = "arg.Item";

    /**
     * Returns the feed item for this fragment.
     *
     * @return the feed item.
     */
    protected FeedItem getFeedItem() {
        // The arguments must contain a FeedItem under ARG_ITEM. If the key is absent, this returns
        // null.
        return getArguments().getParcelable(ARG_ITEM);
    }
}
