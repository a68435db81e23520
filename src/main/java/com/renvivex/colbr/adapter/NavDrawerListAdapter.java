/*
 * Supplies the rows of the navigation drawer list, one per string resource id passed in. Each id
 * is used three ways: as the item id, as the title text, and as the key that picks the row's icon.
 * getView reuses a recycled TextView when it is given one, sets the title, and puts the icon on
 * the left.
 */
package com.renvivex.colbr.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvivex.colbr.R;

/**
 *
 * List Adapter for navigation drawer menu items
 *
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    /** The menu item title string res ids */
    private int[] mTitleResIds;
    /**
     * Used to resolve title strings and icon drawables.
     */
    private Context mContext;

    public NavDrawerListAdapter(Context context, int[] titleResIds) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);

        this.mTitleResIds = titleResIds;
    }

    @Override
    public int getCount() {
        return mTitleResIds.length;
    }

    /**
     *
     * @param position item position
     * @return the item title string
     */
    @Override
    public String getItem(int position) {
        return getItemTitle(position);
    }

    /**
     *
     * @param position item position
     * @return the item title res id
     */
    @Override
    public long getItemId(int position) {
        // The item id is the string resource id itself, so two rows with the same title id also
        // share an item id.
        return mTitleResIds[position];
    }

    public String getItemTitle(int position) {
        long titleResId = getItemId(position);
        // The cast back to int loses nothing, since the value came from the int array.
        return mContext.getString((int)titleResId);
    }

    public Drawable getItemIcon(int position) {

        long sectionId = getItemId(position);

        // get drawable res id based on section id
        int drawableId = 0;

        // Only the five section titles listed here get an icon; any other title id leaves
        // drawableId at 0.
        switch ((int) sectionId) {
            case R.string.section_title_feed:
                drawableId = R.drawable.ic_home;
                break;
            case R.string.section_title_video:
                drawableId = R.drawable.ic_video;
                break;
            case R.string.section_title_audio:
                drawableId = R.drawable.ic_audio;
                break;
            case R.string.section_title_follow:
                drawableId = R.drawable.ic_twitter;
                break;
            case R.string.section_title_settings:
                drawableId = R.drawable.ic_settings;
                break;
        }

        Drawable drawable = null;

        // A zero id means no section matched, so null is returned and the row shows no icon.
        if (drawableId > 0) {

            // The theme argument of getDrawable exists from Lollipop on; older platforms use the
            // one-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = mContext.getResources().getDrawable(drawableId);
            } else {
                drawable = mContext.getResources().getDrawable(drawableId, null);
            }
            // setCompoundDrawables draws with the bounds the drawable already has, so they are set
            // here to its intrinsic size; without them the icon would not show.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        return drawable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes the recycled view, like the inflated layout's root, is a TextView.
        TextView textView = (TextView) convertView;

        if (textView == null) {
            textView = (TextView) mInflater.inflate(R.layout.list_item_drawer_menu, parent, false);
        }

        // string res, use title and id
        textView.setText((int)this.getItemId(position));

        Drawable drawable = getItemIcon(position);
        // Passing null clears the left icon, so a recycled row does not keep the icon of its
        // earlier item.
        textView.setCompoundDrawables(drawable, null, null, null);

        return textView;
    }
}
