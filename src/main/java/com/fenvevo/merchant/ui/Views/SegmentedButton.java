/*
 * Groups ButtonSegment children into a horizontal radio group and also keeps them in _buttons.
 * Segments declared in XML are registered once inflation finishes, later ones through addSegment;
 * both paths give each segment its child position as index and make this group its click listener.
 * Those clicks go to the listener passed to setOnClickListener instead of the stock one.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import java.util.Vector;

public class SegmentedButton extends RadioGroup implements View.OnClickListener {
    private final String TAG = "SegmentedButton";

    private Vector<ButtonSegment> _buttons = new Vector<>();
    private OnClickListener _listener = null;

    private int mHighlightColour;

    public SegmentedButton(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.setOrientation(HORIZONTAL);
        addLayoutSegments();
    }

    public void addSegment(ButtonSegment segment) {
        addSegmentImpl(segment);
    }

    public void addSegment(int id, String text) {
        ButtonSegment retval = new ButtonSegment(getContext());
        retval.setId(id);
        retval.setText(text);
        // A stored 0 counts as unset, so the new segment keeps its default highlight.
        if (mHighlightColour != 0)
            retval.setHighlightColour(mHighlightColour);
        addSegmentImpl(retval);
    }

    public void removeAll() {
        removeAllViews();
        _buttons.clear();
    }

    public void removeSegment(final int index) {
        // Out-of-range indices are ignored.
        if (_buttons == null || index < 0 || index >= _buttons.size()) {
            return;
        }

        // The child position is taken to equal the position in _buttons.
        removeViewAt(index);
        _buttons.remove(index);
    }

    public void setHighlightColour(int colour) {
        for (ButtonSegment b : _buttons) {
            b.setHighlightColour(colour);
        }

        mHighlightColour = colour;
    }

    /**
     * Returns the position in _buttons of the first checked segment, or -1 if none is checked.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < _buttons.size(); i++) {
            if (_buttons.get(i).isChecked()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void check(int segment) {
        // segment is a view id, not a position; clearing with -1 first makes the group uncheck
        // before checking it.
        super.check(-1);
        super.check(segment);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // DO NOT call super method.
        this._listener = listener;
    }

    private void addLayoutSegments() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            // Other children are skipped but still count toward i, so each index is the child
            // position.
            if (v instanceof ButtonSegment) {
                ((ButtonSegment) v).setIndex(i);
                v.setOnClickListener(this);
                _buttons.add((ButtonSegment) v);
            }
        }
    }

    private void addSegmentImpl(ButtonSegment retval) {
        addView(retval);
        // After adding, the new view is the last child, e.g. the third child gets index 2.
        retval.setIndex(getChildCount() - 1);
        retval.setOnClickListener(this);
        _buttons.add(retval);
    }

    @Override
    public void onClick(View v) {
        if (_listener != null) {
            _listener.onClick(v);
        }
    }
}
