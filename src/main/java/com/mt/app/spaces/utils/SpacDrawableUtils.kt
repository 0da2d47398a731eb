/*
 * Builds the app's backgrounds from colour resource ids passed through SpacesApp.c, with dp sizes
 * passed through Toolkit.dpToPx. Many of them are a LayerDrawable with a full stroke-coloured
 * rectangle under a fill rectangle whose inset leaves the stroke showing as a border.
 * StateListDrawable selectors wrap these per view state, and because the first matching state
 * wins, their entries are added from most to least specific. The file also has view helpers:
 * positioning in a parent, an action-list dialog, recursive enable and disable walks, asset icons,
 * a round notification bitmap and an empty spacer drawable.
 */
package com.mt.app.spaces.utils

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.BaseModel
import java.io.IOException

object SpacDrawableUtils {

    /**
     * Pressed uses pressedFillColor and every other state uses fillColor; both share the same
     * stroke and insets.
     */
    fun getBackgroundListWithInsets(strokeColor: Int, fillColor: Int, pressedFillColor: Int, left: Int, top: Int, right: Int, bottom: Int): StateListDrawable {
        val stateList = StateListDrawable()
        stateList.addState(intArrayOf(android.R.attr.state_pressed), getBackgroundWithInset(strokeColor, pressedFillColor, left, top, right, bottom))
        // The empty state set matches any state, so it must be added last or it would hide the
        // pressed entry.
        stateList.addState(intArrayOf(), getBackgroundWithInset(strokeColor, fillColor, left, top, right, bottom))
        return stateList
    }

    @JvmStatic
    fun getListBackground(strokeColor: Int, fillColor: Int): LayerDrawable {
        val stroke = GradientDrawable()
        stroke.shape = GradientDrawable.RECTANGLE
        stroke.setColor(SpacesApp.c(strokeColor))
        val background = GradientDrawable()
        background.shape = GradientDrawable.RECTANGLE
        background.setColor(SpacesApp.c(fillColor))
        val strokeDrawable = LayerDrawable(arrayOf<Drawable>(stroke, background))
        strokeDrawable.setLayerInset(1, 0, Toolkit.dpToPx(1), 0, Toolkit.dpToPx(1))
        return strokeDrawable
    }

    @JvmStatic
    fun getCorneredRectStroke(color: Int, cornerRadius: Int, strokeWidth: Int): GradientDrawable {
        val background = GradientDrawable()
        background.shape = GradientDrawable.RECTANGLE
        background.setColor(SpacesApp.c(R.color.transparent))
        background.cornerRadius = Toolkit.dpToPx(cornerRadius).toFloat()
        background.setStroke(Toolkit.dpToPx(strokeWidth), AppCompatResources.getColorStateList(SpacesApp.getInstance(), color))
        return background
    }

    /**
     * The height is used as given, without dpToPx. The zero intrinsic width lets the divider take
     * whatever width its host gives it.
     */
    fun getDivider(color: Int, height: Int): GradientDrawable {
        val divider = GradientDrawable()
        divider.shape = GradientDrawable.RECTANGLE
        divider.setColor(SpacesApp.c(color))
        divider.setSize(0, height)
        return divider
    }

    /**
     * Filled rounded rectangle with no stroke; cornerRadius is in dp and passes through dpToPx.
     */
    fun getCorneredRect(color: Int, cornerRadius: Int): GradientDrawable {
        val background = GradientDrawable()
        background.shape = GradientDrawable.RECTANGLE
        background.setColor(SpacesApp.c(color))
        background.cornerRadius = Toolkit.dpToPx(cornerRadius).toFloat()
        return background
    }

    @JvmStatic
    fun getCircleBackground(fillColor: Int): GradientDrawable {
        val background = GradientDrawable()
        background.shape = GradientDrawable.OVAL
        background.setColor(SpacesApp.c(fillColor))
        return background
    }

    /**
     * A circle filled with fillColor and ringed by a 1dp stroke of strokeColor.
     */
    @JvmStatic
    fun getCircleBackground(fillColor: Int, strokeColor: Int): GradientDrawable {
        val background = getCircleBackground(fillColor)
        background.setStroke(Toolkit.dpToPx(1), SpacesApp.c(strokeColor))
        return background
    }

    @JvmStatic
    fun getBackgroundWithInset(strokeColor: Int, fillColor: Int, left: Int, top: Int, right: Int, bottom: Int, withShadow: Boolean = false): LayerDrawable {
        val stroke = GradientDrawable()
        stroke.shape = GradientDrawable.RECTANGLE
        stroke.setColor(SpacesApp.c(strokeColor))
        val background = GradientDrawable()
        background.shape = GradientDrawable.RECTANGLE
        background.setColor(SpacesApp.c(fillColor))
        val strokeDrawable = LayerDrawable(arrayOf<Drawable>(stroke, background))
        strokeDrawable.setLayerInset(1, Toolkit.dpToPx(left), Toolkit.dpToPx(top) + if (withShadow) Toolkit.dpToPx(3) else 0, Toolkit.dpToPx(right), Toolkit.dpToPx(bottom))
        return strokeDrawable
    }

    @JvmStatic
    fun getRectStroke(color: Int): GradientDrawable {
        val background = GradientDrawable()
        background.shape = GradientDrawable.RECTANGLE
        background.setColor(SpacesApp.c(R.color.transparent))
        background.setStroke(1, AppCompatResources.getColorStateList(SpacesApp.getInstance(), color))
        return background
    }

    /**
     * Starts with the view's drawing rect in its own coordinates and then offsets it through each
     * ancestor into parent's coordinates. Android throws IllegalArgumentException if view is not a
     * descendant of parent.
     */
    fun getPositionInParent(parent: ViewGroup, view: View): Rect {
        val rect = Rect()
        view.getDrawingRect(rect)
        parent.offsetDescendantRectToMyCoords(view, rect)
        return rect
    }

    /**
     * LayerDrawable passes its level on to the ClipDrawable, which shows the foreground from the
     * start edge in proportion to level out of 10000. For example, a level of 5000 covers the
     * start half, and the background colour shows through the rest.
     */
    fun getProgressBackground(color: Int, backgroundColor: Int): LayerDrawable {
        val background = GradientDrawable()
        background.shape = GradientDrawable.RECTANGLE
        background.setColor(SpacesApp.c(backgroundColor))
        val foreground = GradientDrawable()
        foreground.setColor(SpacesApp.c(color))
        return LayerDrawable(arrayOf<Drawable>(background, ClipDrawable(foreground, Gravity.START, ClipDrawable.HORIZONTAL)))
    }

    /**
     * The list dialog is dismissed after a tap. The index is checked against actions before use,
     * and an action whose run is null does nothing.
     */
    fun showActions(context: Context, actions: List<ItemAction>) {
        val adapter: ArrayAdapter<*> = BaseModel.getMenuAdapter(context, actions)
        val builder = AlertDialog.Builder(context, R.style.Theme_Spaces_Dialog)
        builder.setAdapter(adapter) { _: DialogInterface?, item: Int ->
            if (item in actions.indices) {
                actions[item].run?.run()
            }
        }
        builder.show()
    }

    @JvmStatic
    fun getAroundBackground(strokeColor: Int, fillColor: Int): LayerDrawable {
        val stroke = GradientDrawable()
        stroke.shape = GradientDrawable.RECTANGLE
        stroke.setColor(SpacesApp.c(strokeColor))
        val background = GradientDrawable()
        background.shape = GradientDrawable.RECTANGLE
        background.setColor(SpacesApp.c(fillColor))
        val strokeDrawable = LayerDrawable(arrayOf<Drawable>(stroke, background))
        strokeDrawable.setLayerInset(1, Toolkit.dpToPx(1), Toolkit.dpToPx(1), Toolkit.dpToPx(1), Toolkit.dpToPx(1))
        return strokeDrawable
    }

    /**
     * Border and fill in one colour: a plain solid box.
     */
    @JvmStatic
    fun getAroundBackground(color: Int): LayerDrawable = getAroundBackground(color, color)

    @JvmStatic
    fun getColorBackground(color: Int, focusColor: Int): StateListDrawable {
        val stateList = StateListDrawable()
        stateList.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(SpacesApp.c(focusColor)))
        stateList.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(SpacesApp.c(focusColor)))
        stateList.addState(intArrayOf(android.R.attr.state_focused, android.R.attr.state_enabled), ColorDrawable(SpacesApp.c(focusColor)))
        stateList.addState(intArrayOf(android.R.attr.state_enabled), ColorDrawable(SpacesApp.c(color)))
        return stateList
    }

    @JvmStatic
    fun getColorBackground(color: String?, focusColor: String?): StateListDrawable {
        val stateList = StateListDrawable()
        stateList.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(Color.parseColor(focusColor)))
        stateList.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.parseColor(focusColor)))
        stateList.addState(intArrayOf(android.R.attr.state_focused, android.R.attr.state_enabled), ColorDrawable(Color.parseColor(focusColor)))
        stateList.addState(intArrayOf(android.R.attr.state_enabled), ColorDrawable(Color.parseColor(color)))
        return stateList
    }

    /**
     * Normal shows background; selected and pressed show selectedBackground.
     */
    @JvmStatic
    fun getBackgroundList(background: Drawable, selectedBackground: Drawable): StateListDrawable {
        val stateList = StateListDrawable()
        stateList.addState(intArrayOf(android.R.attr.state_selected), selectedBackground)
        stateList.addState(intArrayOf(android.R.attr.state_pressed), selectedBackground)
        // The empty state set is the catch-all, so it comes after the selected and pressed
        // entries.
        stateList.addState(intArrayOf(), background)
        return stateList
    }

    /**
     * Opens the asset "<icon>_2x.png", as LabelModel.standardIcon does. Returns null when the asset
     * is missing or unreadable.
     */
    @JvmStatic
    fun standardIcon(icon: String?): Drawable? {
        return try {
            // use closes the asset stream whether decoding succeeds or fails. A null icon is put
            // into the template as the text "null".
            SpacesApp.instance.assets.open("${icon}_2x.png").use { Drawable.createFromStream(it, null) }
        } catch (ignored: IOException) {
            null
        }
    }

    /**
     * Round copy of the bitmap, for the icon of a notification's person.
     */
    @JvmStatic
    fun createNotificationIcon(bitmap: Bitmap): Bitmap {
        // The side is the shorter dimension. For example, a 200×100 bitmap gives size 100 and a
        // translation of (-50, 0), so the circle covers source columns 50 to 149.
        val size = Math.min(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Centres the square crop on the bitmap.
        val matrix = android.graphics.Matrix()
        matrix.setTranslate(-(bitmap.width - size) / 2f, -(bitmap.height - size) / 2f)
        shader.setLocalMatrix(matrix)
        paint.shader = shader
        // The new ARGB_8888 bitmap starts transparent, so only the circle of radius size/2 gets
        // pixels, and the corners stay clear.
        Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return output
    }

    /**
     * Same walk as disableViewGroup, setting the leaf views to enabled.
     */
    fun enableViewGroup(viewGroup: ViewGroup, enabled: Boolean) {
        // Only leaf views change. The ViewGroups themselves keep their own enabled flag, so a
        // container's isEnabled does not show its children's state.
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is ViewGroup) {
                enableViewGroup(child, enabled)
            } else {
                child.isEnabled = enabled
            }
        }
    }

    /**
     * Draws nothing; its intrinsic size makes a gap, e.g. as a FlexboxLayout divider.
     */
    class SpaceDrawable(private val width: Int, private val height: Int) : Drawable() {
        /**
         * Alpha and colour filters are ignored because nothing is drawn. width and height are used
         * as pixels exactly as passed, without dpToPx.
         */
        override fun draw(canvas: Canvas) {}
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSPARENT
        override fun getIntrinsicWidth(): Int = width
        override fun getIntrinsicHeight(): Int = height
    }

    /**
     * The recursion goes as deep as the view nesting. Any ViewGroup reached keeps its own enabled
     * state, and only its non-group children are set to false.
     */
    fun disableViewGroup(viewGroup: ViewGroup) {
        val childs = viewGroup.childCount
        for (i in 0 until childs) {
            val child = viewGroup.getChildAt(i)
            if (child is ViewGroup) {
                disableViewGroup(child)
            } else {
                child.isEnabled = false
            }
        }
    }
}
