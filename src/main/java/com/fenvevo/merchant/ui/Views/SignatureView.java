/*
 * Signature screen assembled in code as a vertical LinearLayout: the amount, a row with the
 * card-scheme logo and card number, the holder, parcelados, legal and short legal texts, then the
 * drawing Pad taking the remaining height. Every detail starts hidden, and a setter shows it only
 * for non-empty text. The Pad records each touch gesture twice: in one Path used for drawing and
 * export as a bitmap, and as a flat list of coordinates per stroke used for JSON. The ViewAnimator
 * and menu items must be supplied before a tap on the short legal text can flip to the legal page.
 * inflateViewForSignatureType resets texts and strokes before reuse.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.ui.animations.AnimationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature pad with the payment details above it: amount, card, card holder and the legal texts
 * the signature type asks for. Details that are not set stay hidden.
 */
public class SignatureView extends LinearLayout {

    /**
     * Called by the Pad once each stroke ends when the finger lifts, not on every move.
     */
    public interface ChangeListener {
        void onSignatureChanged(SignatureView signatureView);
    }

    private final TextView mAmountView;
    private final TextView mCardHolderView;
    private final TextView mCardNumberView;
    private final ImageView mCardSchemeLogoView;
    private final TextView mLegalTextView;
    private final TextView mParceladosView;
    private final TextView mShortLegalTextView;
    private final Pad mPad;
    private ChangeListener mListener;
    /**
     * These three are set from outside; openLegalText does nothing until the animator and the
     * confirm item are present.
     */
    private ViewAnimator mViewAnimator;
    private MenuItem mConfirmItem;
    private MenuItem mCancelLegalItem;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The order of the addView calls is the top-to-bottom order on screen, ending with the
        // Pad.
        mAmountView = addText(24);
        LinearLayout cardRow = new LinearLayout(context);
        mCardSchemeLogoView = new ImageView(context);
        // 32 dp square for the scheme logo, converted to pixels.
        int logoSize = (int) (32 * getResources().getDisplayMetrics().density);
        cardRow.addView(mCardSchemeLogoView, new LayoutParams(logoSize, logoSize));
        mCardNumberView = new TextView(context);
        cardRow.addView(mCardNumberView);
        addView(cardRow);
        mCardHolderView = addText(14);
        mParceladosView = addText(14);
        mLegalTextView = addText(12);
        mShortLegalTextView = addText(12);
        // setOnClickListener also makes the view clickable; setShortLegalText later resets
        // clickability from its flag.
        mShortLegalTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openLegalText();
            }
        });
        mPad = new Pad(context);
        // A height of 0 with weight 1 gives the Pad all the height the detail views leave over.
        addView(mPad, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private TextView addText(int sizeSp) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        // Starts GONE, so a detail takes no space until a setter supplies text.
        view.setVisibility(GONE);
        addView(view);
        return view;
    }

    private static void showText(TextView view, CharSequence text) {
        view.setText(text);
        // Null or empty text hides the view, so passing null to any text setter removes that
        // detail.
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setOnChangeListener(ChangeListener listener) {
        mListener = listener;
    }

    public void setViewAnimator(ViewAnimator viewAnimator) {
        mViewAnimator = viewAnimator;
    }

    public void setConfirmItem(MenuItem confirmItem) {
        mConfirmItem = confirmItem;
    }

    public void setCancelLegalItem(MenuItem cancelLegalItem) {
        mCancelLegalItem = cancelLegalItem;
    }

    /**
     * Hides all details; the setters then show the ones the type uses. Drawn strokes are cleared.
     */
    public void inflateViewForSignatureType(SignatureData.Type type) {
        // Passing null hides every text view, whatever the type.
        for (TextView view : new TextView[]{mAmountView, mCardHolderView, mCardNumberView, mLegalTextView,
                mParceladosView, mShortLegalTextView}) {
            showText(view, null);
        }
        mCardSchemeLogoView.setVisibility(GONE);
        // Clearing also empties the stroke list, so toJson returns null until a new stroke begins.
        mPad.clear();
    }

    public void setCardHolderName(String name) {
        showText(mCardHolderView, name);
    }

    public void setAmount(String amount) {
        showText(mAmountView, amount);
    }

    public void setCardSchemeLogoUrl(String url) {
        // Visible for any non-null url; ImageLoader fills the image asynchronously through its
        // shared instance.
        mCardSchemeLogoView.setVisibility(url == null ? GONE : VISIBLE);
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, mCardSchemeLogoView);
        }
    }

    public void setLegalText(String legalText) {
        showText(mLegalTextView, legalText);
    }

    public void setParceladosText(String parceladosText) {
        showText(mParceladosView, parceladosText);
    }

    /**
     * With the legal button enabled, a tap on the short text turns the page to the full legal
     * text.
     */
    public void setShortLegalText(String shortLegalText, boolean legalButtonEnabled) {
        showText(mShortLegalTextView, shortLegalText);
        mShortLegalTextView.setClickable(legalButtonEnabled);
        // OR sets and AND-NOT clears only the underline bit, leaving the other paint flags of the
        // view as they were.
        mShortLegalTextView.setPaintFlags(legalButtonEnabled
                ? mShortLegalTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
                : mShortLegalTextView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }

    public void setCardNumber(String cardNumber) {
        showText(mCardNumberView, cardNumber);
    }

    /**
     * Mirror of the fragment's way back: shows the legal page and swaps confirm for its cancel
     * item.
     */
    private void openLegalText() {
        // mCancelLegalItem is used below without a check, so it must be set whenever these two
        // are.
        if (mViewAnimator == null || mConfirmItem == null) {
            return;
        }
        // The right-to-left flip moves the animator on to its next child, the legal page.
        AnimationFactory.flipTransition(mViewAnimator, AnimationFactory.FlipDirection.RIGHT_LEFT);
        mConfirmItem.setVisible(false);
        mCancelLegalItem.setVisible(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled Pad returns false from onTouchEvent, so nothing more is drawn or recorded.
        mPad.setEnabled(enabled);
    }

    /**
     * The strokes on a white background, at the size of the pad.
     */
    public Bitmap getSignatureAsBitmap() {
        // Width and height are at least 1 because createBitmap rejects zero sizes, which the Pad
        // has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mPad.getWidth()), Math.max(1, mPad.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Drawing the Pad's own path with its own paint makes the bitmap match the screen: black 3
        // dp strokes on white.
        canvas.drawPath(mPad.mPath, mPad.mPaint);
        return bitmap;
    }

    /**
     * {"width", "height", "strokes": [[x0, y0, x1, y1, …], …]} in pad pixels, or null when nothing
     * is drawn.
     */
    public JSONObject toJson() {
        // Null whenever no touch has gone down since construction or the last clear.
        if (mPad.mStrokes.isEmpty()) {
            return null;
        }
        try {
            JSONArray strokes = new JSONArray();
            for (List<Float> stroke : mPad.mStrokes) {
                JSONArray points = new JSONArray();
                for (Float coordinate : stroke) {
                    // A stroke through (10, 20) and then (15, 22) is written as [10.0, 20.0, 15.0,
                    // 22.0].
                    points.put(coordinate.doubleValue());
                }
                strokes.put(points);
            }
            return new JSONObject()
                    .put("width", mPad.getWidth())
                    .put("height", mPad.getHeight())
                    .put("strokes", strokes);
        } catch (JSONException e) {
            // Any JSONException gives null, the same result as an empty pad.
            return null;
        }
    }

    /**
     * The drawing area; each touch from down to up makes one stroke.
     */
    private class Pad extends View {
        final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path mPath = new Path();
        /**
         * Each inner list holds x, y pairs in touch order, starting with the down point.
         */
        final List<List<Float>> mStrokes = new ArrayList<>();

        Pad(Context context) {
            super(context);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setColor(Color.BLACK);
            // White background, matching the white fill of the exported bitmap.
            setBackgroundColor(Color.WHITE);
        }

        void clear() {
            mPath.reset();
            mStrokes.clear();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false on the down event means the gesture is not consumed, so its later
            // moves do not reach this pad either.
            if (!isEnabled()) {
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // moveTo opens a new subpath, so a new stroke is not joined by a line to the
                    // previous one.
                    mPath.moveTo(x, y);
                    mStrokes.add(new ArrayList<Float>());
                    break;
                case MotionEvent.ACTION_MOVE:
                    mPath.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    mPath.lineTo(x, y);
                    if (mListener != null) {
                        mListener.onSignatureChanged(SignatureView.this);
                    }
                    break;
                default:
                    // Other actions, such as cancel, are consumed without adding a point or
                    // notifying the listener.
                    return true;
            }
            // Down, move and up each append their point to the newest stroke, which the down event
            // created first.
            List<Float> stroke = mStrokes.get(mStrokes.size() - 1);
            stroke.add(x);
            stroke.add(y);
            invalidate();
            return true;
        }
    }
}
