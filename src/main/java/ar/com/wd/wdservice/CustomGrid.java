package ar.com.wd.wdservice;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * The tiles of the popup grid: a text and an image each. A hidden tile keeps its place (the
 * popup's click handler goes by fixed positions), it is only not shown and not enabled.
 */
public class CustomGrid extends BaseAdapter {
    final Context context;
    String[] texts;
    int[] imageIds;
    /**
     * One flag per tile, sized once from the constructor's texts. Arrays passed to refresh must
     * keep that length, or getView and isEnabled index past it.
     */
    final boolean[] visible;
    // Text size of the tiles, in sp
    public int textSize = 11;

    public CustomGrid(Context context, String[] texts, int[] imageIds) {
        this.context = context;
        this.texts = texts;
        this.imageIds = imageIds;
        // imageIds must be at least as long as texts, since getView reads both at the same
        // position.
        visible = new boolean[texts.length];
        Arrays.fill(visible, true);
    }

    public void setVisible(int position, boolean show) {
        visible[position] = show;
    }

    /**
     * Shows the texts and images again (the popup edits them in place).
     */
    public void refresh(String[] texts, int[] imageIds) {
        this.texts = texts;
        this.imageIds = imageIds;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return texts.length;
    }

    @Override
    public Object getItem(int position) {
        return texts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the grid ask isEnabled for each tile, so hidden tiles take no clicks.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return visible[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view still shows its last tile. Text, size, color, image and visibility are
        // set again below every time for that reason.
        View grid = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.grid_single, parent, false);
        TextView text = grid.findViewById(R.id.grid_text);
        text.setText(texts[position]);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        text.setTextColor(ShowPopUpActivity.defaultColor);
        ((ImageView) grid.findViewById(R.id.grid_image)).setImageResource(imageIds[position]);
        // INVISIBLE rather than GONE keeps the tile's cell, so the positions the popup's click
        // handler relies on do not shift.
        grid.setVisibility(visible[position] ? View.VISIBLE : View.INVISIBLE);
        return grid;
    }
}
