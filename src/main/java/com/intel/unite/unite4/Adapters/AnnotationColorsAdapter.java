/*
 * Backs a grid of annotation color swatches from a list of label/color pairs and tracks at most
 * one selected color. selectColor toggles the selection. getView tints each swatch with its pair's
 * color and shows the selection marker only on the swatch whose color equals the current
 * selection.
 */
package com.intel.unite.unite4.Adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.intel.unite.R;

import java.util.List;
import java.util.Objects;

public class AnnotationColorsAdapter extends ArrayAdapter<Pair> {
    private final List<Pair> colors;
    /**
     * Null means no color is selected; comparisons use Objects.equals, so null needs no special
     * case.
     */
    private Integer currentlySelectedColor = null;

    public AnnotationColorsAdapter(Context context, List<Pair> colors) {
        super(context, R.layout.grid_v4_color, colors);

        this.colors = colors;
    }

    /**
     * Toggles the selection: passing the selected color again clears it, so selectColor(c) then
     * selectColor(c) leaves null, while any other value replaces it. It does not notify the
     * adapter.
     */
    public void selectColor(final Integer color) {
        if(Objects.equals(currentlySelectedColor, color)) {
            currentlySelectedColor = null;
        } else {
            currentlySelectedColor = color;
        }
    }

    public Integer getCurrentlySelectedColor() {
        return currentlySelectedColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_v4_color, parent, false);
        }

        ImageView brushView = (ImageView) convertView.findViewById(R.id.brush);
        ImageView selectedBrushView = (ImageView) convertView.findViewById(R.id.selected_brush);

        // Each pair's second must be an Integer color, and its first supplies the accessibility
        // label through toString.
        Integer color = (Integer) colors.get(position).second;
        brushView.setColorFilter(color);
        if(Objects.equals(color, currentlySelectedColor)) {
            selectedBrushView.setVisibility(View.VISIBLE);
            brushView.setContentDescription(colors.get(position).first.toString());
        } else {
            selectedBrushView.setVisibility(View.GONE);
            brushView.setContentDescription(colors.get(position).first.toString());
        }

        return convertView;
    }

}
