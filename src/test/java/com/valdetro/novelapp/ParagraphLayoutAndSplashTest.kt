/*
 * Checks two modules in the launched app. ParagraphTextLayout is measured against a real laid-out
 * TextView, and the splash module against the dialog shown at launch. Native graphics makes the
 * text layout real, and at xhdpi density 2 the measured positions come back halved from pixels.
 */
package com.valdetro.novelapp

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galteza.rnsplashscreen.SplashScreenModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParagraphLayoutAndSplashTest {
  private val js = JsSide()

  @Test
  fun measureResolvesTheLinesOfALaidOutTextView() {
    val paragraph = TextView(js.activity).apply {
      id = 42
      // The emoji is one surrogate pair, so it takes two chars.
      text = "第一行文字\uD83D\uDE00\n第二行"
      setPadding(20, 10, 0, 0)
    }
    val hidden = TextView(js.activity).apply { id = 43; visibility = View.GONE }
    js.activity.setContentView(LinearLayout(js.activity).apply { addView(paragraph); addView(hidden) })
    js.idle()
    val measure = { tag: Double -> JsPromise().also { js.module<ParagraphTextLayoutModule>("ParagraphTextLayout").measure(tag, it); js.idle() } }

    @Suppress("UNCHECKED_CAST")
    val lines = measure(42.0).map()["lines"] as List<Map<String, Any?>>
    assertEquals(listOf("第一行文字\uD83D\uDE00\n", "第二行"), lines.map { it["text"] })
    // The 20 and 10 pixel paddings come back as 10 and 5, so positions include padding and are
    // divided by the density.
    assertEquals(10.0, lines[0]["x"])
    assertEquals(5.0, lines[0]["y"])
    // The second line starts where the first line's height ends.
    assertEquals(5.0 + lines[0]["height"] as Double, lines[1]["y"])
    val offsets = lines[0]["characterOffsets"] as List<*>
    // The first line has 7 chars once its newline is left out, which gives 8 offsets running from
    // 0 to the line's width; the second line's 3 chars give 4.
    assertEquals(8, offsets.size)
    assertEquals(0.0, offsets.first())
    assertEquals(lines[0]["width"], offsets.last())
    assertEquals(offsets, offsets.sortedBy { it as Double })
    assertEquals(4, (lines[1]["characterOffsets"] as List<*>).size)

    assertEquals("PARAGRAPH_TEXT_LAYOUT_UNAVAILABLE", measure(99.0).code)
    // A view that exists but is GONE is rejected like an unknown tag.
    assertEquals("PARAGRAPH_TEXT_LAYOUT_UNAVAILABLE", measure(43.0).code)
  }

  @Test
  fun splashModuleHidesTheStartSplashShowsAgainAndReportsTimings() {
    val startSplash = ShadowDialog.getLatestDialog()
    val splash = js.module<SplashScreenModule>("SplashScreen")
    val metrics = { JsPromise().also { splash.getStartupMetrics(it) }.map() }
    assertTrue(startSplash.isShowing)
    assertEquals(0.0, metrics()["splashHiddenAt"])

    // The module posts hide() to the UI thread, so the looper must idle before the dialog reads as
    // closed.
    splash.hide(null, 0.0, 0.0, null)
    js.idle()
    assertFalse(startSplash.isShowing)
    val hidden = metrics()
    assertTrue(hidden["splashHiddenAt"] as Double >= hidden["splashShownAt"] as Double)

    // show() builds a new dialog each time, and it is already showing without idling because
    // runOnUiThread runs at once on the main thread.
    splash.show()
    assertNotSame(startSplash, ShadowDialog.getLatestDialog())
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
    splash.hide(null, 0.0, 0.0, null)
    js.idle()
    assertFalse(ShadowDialog.getLatestDialog().isShowing)
  }
}
