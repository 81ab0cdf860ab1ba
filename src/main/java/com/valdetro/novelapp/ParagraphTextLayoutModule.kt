/*
 * Exposes to React Native a promise-based call that, for a view tag, finds the Android text Layout
 * drawing that view and reports each line's text, box and per-character horizontal offsets in
 * density-independent units. measure looks up the view on the UI thread and passes it to
 * resolveLayout, which reads a TextView's layout directly or reaches another view's layout through
 * reflection with findField and read. buildResult then walks the lines, and buildCharacterOffsets
 * fills each line's offsets. Any missing piece or thrown error rejects the promise with one error
 * code.
 */
package com.valdetro.novelapp

import android.text.Layout
import android.view.View
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import java.lang.reflect.Field

class ParagraphTextLayoutModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ParagraphTextLayout"

    @ReactMethod
    fun measure(reactTag: Double, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // JavaScript numbers arrive as Double, so the tag is truncated to Int before lookup.
            val tag = reactTag.toInt()
            // Each error() below throws IllegalStateException, so every missing step lands in the
            // catch and rejects with its own message.
            try {
                val uiManager = UIManagerHelper.getUIManagerForReactTag(reactApplicationContext, tag)
                    ?: error("UIManager is unavailable for tag $tag")
                val view = uiManager.resolveView(tag)
                    ?: error("Text view is unavailable for tag $tag")
                val layout = resolveLayout(view)
                    ?: error("Android text Layout is not ready for tag $tag")
                promise.resolve(buildResult(view, layout))
            } catch (throwable: Throwable) {
                promise.reject(
                    "PARAGRAPH_TEXT_LAYOUT_UNAVAILABLE",
                    throwable.message,
                    throwable,
                )
            }
        }
    }

    /**
     * Pixel values are divided by density to give dp. x and y add the resolved offsets, so they
     * are measured from the view's origin and not the layout's.
     */
    private fun buildResult(view: View, resolved: ResolvedLayout): WritableMap {
        val result = Arguments.createMap()
        // A zero density is taken as 1 so it never divides; any other density, 0.75 too, is used.
        val density = view.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
        val layout = resolved.layout
        val text = layout.text
        val lines = Arguments.createArray()

        for (lineIndex in 0 until layout.lineCount) {
            val lineStart = layout.getLineStart(lineIndex)
            val lineEnd = layout.getLineEnd(lineIndex)
            val lineLeft = layout.getLineLeft(lineIndex)
            val lineRight = layout.getLineRight(lineIndex)
            val characterOffsets =
                buildCharacterOffsets(
                    layout,
                    text,
                    lineIndex,
                    lineStart,
                    lineEnd,
                    lineLeft,
                    lineRight,
                    density,
                )

            val lineMap = Arguments.createMap()
            lineMap.putString("text", text.subSequence(lineStart, lineEnd).toString())
            // For example, offsetX 24px, lineLeft 10px and density 2 give x = 17.
            lineMap.putDouble("x", (resolved.offsetX + lineLeft) / density.toDouble())
            lineMap.putDouble("y", (resolved.offsetY + layout.getLineTop(lineIndex)) / density.toDouble())
            lineMap.putDouble("width", (lineRight - lineLeft).coerceAtLeast(0f) / density.toDouble())
            lineMap.putDouble(
                "height",
                (layout.getLineBottom(lineIndex) - layout.getLineTop(lineIndex)).coerceAtLeast(0) / density.toDouble(),
            )
            lineMap.putArray("characterOffsets", characterOffsets)
            lines.pushMap(lineMap)
        }

        result.putArray("lines", lines)
        return result
    }

    /**
     * Pushes one entry per code-point boundary from lineStart to lineEnd inclusive, relative to
     * lineLeft. A line "ab" yields three entries: before a, before b, and the end.
     */
    private fun buildCharacterOffsets(
        layout: Layout,
        text: CharSequence,
        lineIndex: Int,
        lineStart: Int,
        lineEnd: Int,
        lineLeft: Float,
        lineRight: Float,
        density: Float,
    ): WritableArray {
        val offsets = Arguments.createArray()
        var offset = lineStart

        while (true) {
            val measuredOffset =
                if (offset == lineEnd && lineIndex < layout.lineCount - 1) {
                    lineRight
                } else {
                    layout.getPrimaryHorizontal(offset)
                }
            offsets.pushDouble(((measuredOffset - lineLeft) / density).toDouble())
            if (offset >= lineEnd) {
                break
            }

            // Stepping by code point keeps surrogate pairs together. The coerce stops the loop
            // from passing lineEnd, so it ends after pushing lineEnd's offset.
            val codePoint = Character.codePointAt(text, offset)
            val nextOffset = offset + Character.charCount(codePoint)
            offset = nextOffset.coerceAtMost(lineEnd)
        }

        return offsets
    }

    /**
     * Returns null when a TextView has not built its layout yet, which measure turns into a
     * rejection.
     */
    private fun resolveLayout(view: View): ResolvedLayout? {
        if (view is TextView) {
            val layout = view.layout ?: return null
            return ResolvedLayout(
                layout = layout,
                offsetX = view.totalPaddingLeft.toFloat(),
                offsetY = view.extendedPaddingTop.toFloat(),
            )
        }

        // Other text views keep their layout in a private "preparedLayout" field, read via reflection.
        val preparedLayoutField = findField(view.javaClass, "preparedLayout") ?: return null
        val preparedLayout = read(preparedLayoutField, view) ?: return null
        val layoutField = findField(preparedLayout.javaClass, "layout") ?: return null
        // A null or non-Layout value ends the lookup with null.
        val layout = read(layoutField, preparedLayout) as? Layout ?: return null
        // verticalOffset is optional: if the field is missing or holds no Number, the vertical
        // offset is paddingTop alone.
        val verticalOffsetField = findField(preparedLayout.javaClass, "verticalOffset")
        val verticalOffset = verticalOffsetField?.let { read(it, preparedLayout) as? Number }
        return ResolvedLayout(
            layout = layout,
            offsetX = view.paddingLeft.toFloat(),
            offsetY = view.paddingTop + (verticalOffset?.toFloat() ?: 0f),
        )
    }

    /**
     * getDeclaredField sees only one class's own fields, so the search climbs the superclass chain
     * and the nearest declaring class wins. The field is made accessible before it is returned, so
     * private fields can be read.
     */
    private fun findField(type: Class<*>, name: String): Field? {
        var current: Class<*>? = type
        while (current != null) {
            try {
                val field = current.getDeclaredField(name)
                field.isAccessible = true
                return field
            } catch (_: NoSuchFieldException) {
                current = current.superclass
            }
        }
        return null
    }

    /**
     * Only IllegalAccessException becomes null. Other exceptions propagate to the catch in
     * measure.
     */
    private fun read(field: Field, target: Any): Any? {
        return try {
            field.get(target)
        } catch (_: IllegalAccessException) {
            null
        }
    }

    /**
     * Holds a Layout plus the pixel offset of its origin inside the view, which buildResult adds
     * to every line position.
     */
    private data class ResolvedLayout(
        val layout: Layout,
        val offsetX: Float,
        val offsetY: Float,
    )
}
