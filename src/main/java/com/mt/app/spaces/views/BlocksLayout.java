/*
 * Sizes and positions attachment block views as an optional main group (one block, or exactly
 * three pictures) followed by lines of the remaining blocks. setAttachmentsList adds the children
 * and decides how many form the main group and how the rest split into lines; setTemplate then
 * picks whether the main group stacks vertically or sets a large block beside a column. onMeasure
 * stores each child's pixel size in the custom LayoutParams and measures it exactly, and onLayout
 * reads those same sizes back to place the children. Measuring is skipped while the measure specs
 * repeat and no main block reports a change.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.consts.ObjectConst;
import com.mt.app.spaces.interfaces.BlockView;
import com.mt.app.spaces.models.files.attach.AttachModel;

import java.util.List;

public class BlocksLayout extends ViewGroup {
    /**
     * Gap between blocks and between lines, added as raw pixels to sizes computed in pixels.
     */
    private static final int MARGIN = 8;

    private static final int TEMP_VERTICAL = 0;
    private static final int TEMP_HORIZONTAL =1;
    /**
     * Set by setTemplate: vertical puts the first block above a row of the others, horizontal puts
     * it left of a column of the others.
     */
    private int mTemplate =  TEMP_HORIZONTAL;

    /**
     * Children 0 to mMainCount-1 form the main group; the mOtherCount children after them are
     * spread over the lines.
     */
    private int mMainCount = 0;
    private int mOtherCount = 0;

    /**
     * Blocks per line, used to derive the line count; videos get fewer per line.
     */
    private static final int MAX_INLINE = 3;
    private static final int MAX_INLINE_VIDEO = 2;
    private static final int HEIGHT_MARGIN = Toolkit.dp(200.0f);

    private int mLinesCount = 0;
    /**
     * Blocks per line; slot 0 stands for the main group and stays zero, so both passes start their
     * line loops at 1.
     */
    private int[] mCountInLines;

    /**
     * The last specs, with the size they produced in mWidth and mHeight, let onMeasure reuse its
     * previous result.
     */
    private int mCurrentWidthMeasureSpec = 0;
    private int mCurrentHeightMeasureSpec = 0;
    private int mWidth;
    private int mHeight;

    private int mMaxHeight;

    public BlocksLayout(Context context) {
        super(context);
        // Cap on a main block's height: the longer display side minus HEIGHT_MARGIN.
        mMaxHeight = Math.max(Toolkit.displaySize.x, Toolkit.displaySize.y) - HEIGHT_MARGIN;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's params are accepted, since both passes cast to them to read the
        // computed sizes.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int restartCycle = 0;

        for (int i = 0; i < mMainCount; i++) {
            View child = getChildAt(i);

            if (child instanceof BlockView) {
                BlockView blockView = (BlockView)child;

                if (blockView.changed()) {
                    restartCycle = 1;
                    break;
                }
            }
        }

        // setAttachmentsList sets the cached specs to -1, so the first pass after a new list does
        // not take this shortcut.
        if (mCurrentWidthMeasureSpec == widthMeasureSpec && mCurrentHeightMeasureSpec == heightMeasureSpec && restartCycle == 0) {
            setMeasuredDimension(mWidth, mHeight);
            return;
        }

        mCurrentWidthMeasureSpec = widthMeasureSpec;
        mCurrentHeightMeasureSpec = heightMeasureSpec;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        mWidth = 0;
        mHeight = 0;

        // Start from the offered size; the branches below overwrite it with what the blocks need.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        int i;
        int index = 0;
        int oldLeft = 0;
        int oldHeight = 0;
        int maxWidth = 0;
        // Decided by the first block and reused for the following ones
        boolean reduced = false;

        int count = getChildCount();
        // Ratios act as width divided by height: heights come from width / ratio, widths from
        // height * ratio.
        double[] rCoefs = getRatios(0, count);

        // With three main blocks this is one MARGIN, the gap between the two lower blocks of the
        // vertical template.
        double spaceSize = count > 2 ? (double) (mMainCount - 2) * MARGIN : 0;

        for (i = 0; i < mMainCount; i++) {
            View child = getChildAt(i);

            double maxScrW = mWidth;
            double maxScrH = mHeight;
            double ratio = 1;

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            if (child instanceof BlockView) {
                BlockView blockView = (BlockView) child;

                ratio = blockView.getRatio();

                // The object's own size, converted from site units to pixels, limits how large its
                // block grows; zero leaves the offered size as the limit.
                if (blockView.getObjectWidth() != 0)
                    maxScrW = Toolkit.dpToPx(Toolkit.siteUnitsToDp((int) blockView.getObjectWidth()));

                if (blockView.getObjectHeight() != 0)
                    maxScrH = Toolkit.dpToPx(Toolkit.siteUnitsToDp((int) blockView.getObjectHeight()));
            }

            // Example: width 1000, ratio 0.5 gives height 2000; with mMaxHeight 1500 and a larger
            // object height the block becomes 1500 high and 750 wide.
            if (count == 1) {
                lp.mWidth = mWidth < maxScrW ? mWidth : (int) maxScrW;
                lp.mHeight = (int) ((double) lp.mWidth / ratio);

                if (lp.mHeight > mMaxHeight) {
                    lp.mHeight = mMaxHeight < maxScrH ? mMaxHeight : (int) maxScrH;
                    lp.mWidth = (int) ((double) lp.mHeight * ratio);

                    mWidth = lp.mWidth;
                    mHeight = lp.mHeight;
                } else {
                    mWidth = lp.mWidth;
                    mHeight = lp.mHeight;
                }
            } else if (count == 2) {
                if (mTemplate == TEMP_VERTICAL) {
                    lp.mWidth = mWidth < maxScrW ? mWidth : (int) maxScrW;
                    lp.mHeight = (int) ((double) lp.mWidth / ratio);

                    mHeight += lp.mHeight + MARGIN;

                } else if (mTemplate == TEMP_HORIZONTAL) {
                    // Both blocks share one height so their widths add up to the offered width:
                    // height = width / (r0 + r1).
                    lp.mHeight = (int) ((double) mWidth / (rCoefs[0] + rCoefs[1]));
                    lp.mWidth = (int) ((double) lp.mHeight * ratio);

                    if (mHeight == 0)
                        mHeight = lp.mHeight;
                }
            } else {
                if (mTemplate == TEMP_VERTICAL) {
                    if (i == 0) {
                        // An object narrower than half the offered width is enlarged by 1.5, and
                        // the same choice is reused for the other blocks. Example: offered 1000,
                        // object 400 gives 600; object 600 gives 600; object 1200 gives 1000.
                        reduced = maxScrW < mWidth / 2.0;

                        lp.mWidth = maxScrW < mWidth ? (reduced ? (int) ((double) maxScrW * 1.5) : (int) maxScrW) : mWidth;
                        lp.mHeight = (int) ((double) lp.mWidth / ratio);

                        if (lp.mHeight > mMaxHeight) {
                            lp.mHeight = mMaxHeight < maxScrH ? mMaxHeight : (int) maxScrH;
                            lp.mWidth = (int) ((double) lp.mHeight * ratio);
                        }

                        // The layout narrows to the first block, so the row below is sized against
                        // this width.
                        mWidth = lp.mWidth;
                        mHeight += lp.mHeight + MARGIN;

                    } else {
                        // The lower blocks share one height so their widths plus the gap fill the
                        // row. Example: row 808, ratios 1 and 1.5 give height 800 / 2.5 = 320 and
                        // widths 320 and 480.
                        lp.mHeight = (int) (((double) (maxScrW < mWidth ? (reduced ? (int) ((double) maxScrW * 1.5) : (int) maxScrW) : mWidth) - spaceSize) / calculateRSumExceptFirst(rCoefs));
                        lp.mWidth = (int) ((double) lp.mHeight * ratio);

                        // The lower blocks sit side by side, so only one height is added.
                        if (i == 1)
                            mHeight += lp.mHeight;
                    }
                } else if (mTemplate == TEMP_HORIZONTAL) {
                    if (i == 0) {
                        reduced = maxScrW < mWidth / 2.0;

                        lp.mWidth = maxScrW < mWidth ? (reduced ? (int) ((double) maxScrW * 1.5) : (int) maxScrW) : mWidth;
                        // Shrinks the main block so the column beside it, with its gaps, is as
                        // tall as the main block.
                        lp.mWidth = calculateMainSubBlockWidth(lp.mWidth, MARGIN, rCoefs);
                        lp.mHeight = (int) ((double) lp.mWidth / ratio);

                        mHeight = lp.mHeight;

                        oldLeft = lp.mWidth;
                    } else {
                        lp.mWidth = maxScrW < mWidth ? (reduced ? (int) ((double) maxScrW * 1.5) : (int) maxScrW) : mWidth;
                        // Side blocks take the width left after the main block and one gap.
                        lp.mWidth -= MARGIN + oldLeft;

                        // The last side block takes the height left next to the main block
                        if (i + 1 >= mMainCount) {
                            // Example: main height 808, first side block 400, one gap 8 leaves
                            // 400, so rounding never makes the column end above or below the main
                            // block.
                            lp.mHeight = mHeight - oldHeight - ((i - 1) * MARGIN);
                        } else {
                            lp.mHeight = (int) ((double) lp.mWidth / ratio);
                        }
                    }
                }
            }

            if (maxWidth < lp.mWidth) {
                maxWidth = lp.mWidth;
            }

            if (i != 0) {
                // Running sum of side or lower block heights, read by the last side block in the
                // horizontal template.
                oldHeight += lp.mHeight;
            }

            child.measure(MeasureSpec.makeMeasureSpec(lp.mWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.mHeight, MeasureSpec.EXACTLY));
            index++;
        }

        // A vertical main group is as wide as its widest block.
        if (mTemplate == TEMP_VERTICAL) {
            if (mMainCount > 0) {
                mWidth = maxWidth;
            }
        }

        // Without a main group the spec height must not carry into the line sum.
        if (mMainCount == 0) {
            mHeight = 0;
        }

        // index continues after the main children, so line blocks are read in child order.
        for (i = 1; i < mLinesCount; i++) {
            mHeight += MARGIN;

            double[] rCoef = getRatios(index, mCountInLines[i]);

            // Gaps are subtracted only for lines of two or more blocks.
            double space = mCountInLines[i] > 1 ? (double) (mCountInLines[i] - 1) * MARGIN : 0;

            for (int j = 0; j < mCountInLines[i]; j++) {
                View child = getChildAt(index);
                double ratio = 1;

                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                if (child instanceof BlockView) {
                    BlockView blockView = (BlockView) child;
                    ratio = blockView.getRatio();
                }

                // One height per line so widths plus gaps fill the layout width; a lone block is
                // halved to about half the width. Example: width 808, two blocks of ratio 1 give
                // 400 each; one block of ratio 1 gives 404 by 404.
                lp.mHeight = (int) (((double) mWidth - space) / ((double) calculateRSum(rCoef) * (mCountInLines[i] == 1 ? 2d : 1d)));
                lp.mWidth = (int) ((double) lp.mHeight * ratio);

                // All blocks in a line share a height, so only the first adds it.
                if (j == 0) {
                    mHeight += lp.mHeight;
                }

                child.measure(MeasureSpec.makeMeasureSpec(lp.mWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(lp.mHeight, MeasureSpec.EXACTLY));

                index++;
            }
        }

        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Main width w0 for the horizontal template: with side width w1 = W - m - w0 it solves w0 / r0
     * = sum of w1 / ri + (n - 2) * m, giving w1 = product of r1..rn-1 times (W - ((n - 2) * r0 +
     * 1) * m) / sum of products of all ratios but one. Example: W 812, m 8, ratios 0.5, 1, 1: w1 =
     * (812 - 12) / 2 = 400, result 404, main height 808 = 400 + 8 + 400.
     */
    private int calculateMainSubBlockWidth(int maxWidth, int margin, double[] ratios) {
        double leftMult, prodR, sumRm;

        prodR = 1;

        for (int i = 1; i < ratios.length; i++) {
            prodR *= ratios[i];
        }

        leftMult = ratios.length - 2;
        sumRm = 0;

        for (int i = 0; i < ratios.length; i++) {
            double prod1 = 1;

            for (int j = 0; j < ratios.length; j ++) {
                if (i != j) {
                    prod1 *= ratios[j];
                }
            }

            sumRm += prod1;
        }

        // res is W minus the side width, that is the main width plus one margin, which the return
        // removes.
        double res = maxWidth - prodR *
                ((double) maxWidth - ((leftMult * ratios[0]) + 1) * (double) margin) /
                        sumRm;

        return (int) (res - margin);
    }

    private double calculateRSum(double[] ratios) {
        double sum = 0;

        for (double ratio : ratios) {
            sum += ratio;
        }

        return sum;
    }

    /**
     * Sum for the blocks below or beside the main block.
     */
    private double calculateRSumExceptFirst(double[] ratios) {
        double sum = 0;

        for (int i = 1; i < ratios.length; i++) {
            sum += ratios[i];
        }

        return sum;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean restartCycle = false;

        for (int i = 0; i < mMainCount; i++) {
            View child = getChildAt(i);

            if (child instanceof BlockView) {
                BlockView blockView = (BlockView)child;

                if (blockView.changed()) {
                    restartCycle = true;
                    break;
                }
            }
        }

        // Placement reuses the sizes onMeasure stored; if nothing changed the previous placement
        // stands.
        if (!changed && !restartCycle) {
            return;
        }

        int count = getChildCount();

        int index = 0;

        int oldRight = 0;
        int oldBottom = 0;

        for (int i = 0; i < mMainCount; i++) {
            int left, top, right, bottom;
            View child = getChildAt(index);

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            left = 0;
            top = 0;
            right = 0;
            bottom = 0;

            if (count == 1) {
                left = 0;
                top = 0;
                right = lp.mWidth;
                bottom = lp.mHeight;
            } else if (count == 2) {
                if (mTemplate == TEMP_VERTICAL) {
                    left = 0;
                    top = oldBottom;
                    right = lp.mWidth;
                    bottom = oldBottom + lp.mHeight;
                    // oldBottom and oldRight move past each block, adding MARGIN only when another
                    // block follows.
                    oldBottom = bottom + (index < count - 1 ? MARGIN : 0);
                } else if (mTemplate == TEMP_HORIZONTAL) {
                    left = oldRight;
                    top = 0;
                    right = oldRight + lp.mWidth;
                    bottom = lp.mHeight;
                    oldRight = right + (index < count - 1 ? MARGIN : 0);
                }
            } else {
                if (mTemplate == TEMP_VERTICAL) {
                    if (index == 0) {
                        left = 0;
                        top = 0;
                        right = lp.mWidth;
                        bottom = lp.mHeight;
                        oldBottom = bottom + MARGIN;
                    } else {
                        left = oldRight;
                        top = oldBottom;
                        right = oldRight + lp.mWidth;
                        bottom = oldBottom + lp.mHeight;
                        oldRight = right + (index < count - 1 ? MARGIN : 0);
                    }
                } else if (mTemplate == TEMP_HORIZONTAL) {
                    if (index == 0) {
                        left = 0;
                        top = 0;
                        right = lp.mWidth;
                        bottom = lp.mHeight;
                        oldRight = right + MARGIN;
                    } else {
                        left = oldRight;
                        top = oldBottom;
                        right = oldRight + lp.mWidth;
                        bottom = oldBottom + lp.mHeight;
                        oldBottom = bottom + (index < count - 1 ? MARGIN : 0);
                    }
                }
            }

            // Lines start one MARGIN below the last main block; with no main group oldBottom stays
            // 0.
            if (mOtherCount > 0 && index + 1 >= mMainCount)
                oldBottom = bottom + MARGIN;

            child.layout(left, top, right, bottom);

            index++;
        }

        for (int i = 1; i < mLinesCount; i++) {
            int left, right, bottom;

            // Each line starts at the left edge; oldBottom carries down from the main group or the
            // line above.
            oldRight = 0;

            for (int j = 0; j < mCountInLines[i]; j++) {
                View child = getChildAt(index);

                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                left = oldRight;
                right = left + lp.mWidth;
                bottom = oldBottom + lp.mHeight;

                oldRight = right + (j < mCountInLines[i] - 1 ? MARGIN : 0);

                child.layout(left, oldBottom, right, bottom);

                // The next line starts below the last block of this one
                if (j + 1 >= mCountInLines[i])
                    oldBottom = bottom + (i + 1 < mLinesCount ? MARGIN : 0);

                index++;
            }
        }
    }

    public void setAttachmentsList(List<AttachModel> list) {
        removeAllViews();

        // Forces the next onMeasure to recompute instead of reusing the cached size.
        mCurrentWidthMeasureSpec = -1;
        mCurrentHeightMeasureSpec = -1;

        Integer uploadType = 0;

        for (AttachModel model : list) {
            View view = model.forceMainView(getContext());

            // Gives each view this class's params so checkLayoutParams accepts them.
            view.setLayoutParams(new LayoutParams());

            // A view can have only one parent, so it is detached from any earlier container before
            // addView.
            ViewGroup parent = (ViewGroup) view.getParent();

            if (parent != null) {
                parent.removeView(view);
            }

            if (view instanceof PictureView) {
                // The cast takes a PictureView to come from a PictureAttachModel; the name is
                // built from the picture's outer id.
                ViewCompat.setTransitionName(view, "image:transition:" + ((AttachModel.PictureAttachModel)model).getPicture().getOuterId());
            }

            addView(view);

            // The last model's upload type decides the main group and blocks per line for the
            // whole list.
            uploadType = model.getUploadType();
        }

        mMainCount = getChildCount();

        // A main group exists only for a single child or exactly three pictures; otherwise every
        // child goes into lines.
        if (!(getChildCount() == 1 || (uploadType.equals(ObjectConst.TYPE.PICTURE) && getChildCount() == 3)))
            mMainCount = 0;

        mOtherCount = getChildCount() - mMainCount;
        mLinesCount = 0;

        if (mOtherCount > 0) {
            // One slot for the main group plus enough lines at the per-line maximum. Example: four
            // pictures give 1 + ceil(4 / 3) = 3 slots.
            mLinesCount = 1 + (int) Math.ceil((float) mOtherCount / getMaxInlineCnt(uploadType));
            mCountInLines = new int[mLinesCount];

            // Spread the remaining blocks over the lines
            for (int i = 0, k = 1; i < mOtherCount; i++) {
                if (uploadType == ObjectConst.TYPE.VIDEO || uploadType == ObjectConst.TYPE.EXTERNAL_VIDEO) {
                    mCountInLines[k++]++;
                } else {
                    mCountInLines[mLinesCount - k++]++;
                }

                if (k == mLinesCount)
                    k = 1;
            }
        }

        setTemplate();
    }

    private int getMaxInlineCnt(Integer uploadType) {
        return uploadType == ObjectConst.TYPE.VIDEO || uploadType == ObjectConst.TYPE.EXTERNAL_VIDEO ? MAX_INLINE_VIDEO : MAX_INLINE;
    }

    private void setTemplate() {
        int count = getChildCount();
        double[] rCoef = getRatios(0, count);

        // Two blocks sit side by side if either is taller than wide, otherwise they stack.
        if (count == 2) {
            mTemplate = rCoef[0] < 1 || rCoef[1] < 1 ?
                    TEMP_HORIZONTAL : TEMP_VERTICAL;
        } else if (count > 0) {
            // The main block goes beside a column only when it is portrait and the product of all
            // ratios is below 1. Example: ratios 0.5, 1, 1 give product 0.5, so horizontal.
            mTemplate = rCoef[0] < 1 && isRatioProductBelowOne(rCoef) ?
                    TEMP_HORIZONTAL : TEMP_VERTICAL;
        }
    }

    private boolean isRatioProductBelowOne(double[] ratios) {
        double prod = 1;

        for (double v : ratios) prod *= v;

        return prod < 1;
    }

    private double[] getRatios(int offset, int count) {
        int k = 0;
        double[] rCoef = new double[count];

        for (int i = offset; i < offset + count; i++) {
            // Every child in the range must be a BlockView; the cast throws ClassCastException
            // otherwise.
            BlockView blockView = (BlockView) getChildAt(i);

            rCoef[k++] = blockView.getRatio();
        }

        return rCoef;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * Pixel size computed in onMeasure and read in onLayout, apart from the base width and
         * height, which default to MATCH_PARENT.
         */
        private int mWidth = 1;

        private int mHeight = 1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams lp) {
            super(lp);

            // Computed sizes are copied only from this class's params; others keep the default 1.
            if (lp instanceof LayoutParams) {
                LayoutParams layoutParams = (LayoutParams) lp;

                mWidth = layoutParams.mWidth;
                mHeight = layoutParams.mHeight;
            }
        }

        public LayoutParams() {
            this(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
