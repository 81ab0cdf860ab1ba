/*
 * Unit-tests NovelTtsRuntime's queue and progress rules directly, without launching the app. The
 * tests cover three rules: every queue operation drops ids already present, prepending keeps the
 * current chapter, and rate and progress are clamped.
 */
package com.valdetro.novelapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class NovelTtsRuntimeTest {
  private fun chapters(vararg ids: Long) = ids.map { NovelTtsChapter(1, it, "书", "第${it}章", "", "文。") }

  @Test
  fun queueDropsDuplicatesAndPrependKeepsTheCurrentChapter() {
    NovelTtsRuntime.replaceQueue(chapters(1, 2, 1, 3), 9, 0.1f)
    assertEquals(listOf(1L, 2L, 3L), NovelTtsRuntime.snapshot().queuedChapterIds)
    assertEquals(1L, NovelTtsRuntime.snapshot().chapterId)
    // A rate of 0.1 is raised to 0.5.
    assertEquals(0.5f, NovelTtsRuntime.getRate())

    NovelTtsRuntime.appendQueue(chapters(3, 4, 4))
    NovelTtsRuntime.moveNext()
    NovelTtsRuntime.prependQueue(chapters(5, 1, 5, 6))
    // The current chapter is 2 after moveNext(). Prepending 5, 1, 5, 6 drops the repeated 5 and
    // the 1 already queued, so the queue starts 5, 6 and chapter 2 stays current.
    assertEquals(listOf(5L, 6L, 1L, 2L, 3L, 4L), NovelTtsRuntime.snapshot().queuedChapterIds)
    assertEquals(2L, NovelTtsRuntime.snapshot().chapterId)

    NovelTtsRuntime.replaceQueue(emptyList(), 1, 1f)
    NovelTtsRuntime.prependQueue(chapters(7))
    // Prepending to an empty, inactive queue does not activate it.
    assertFalse(NovelTtsRuntime.snapshot().isActive)
  }

  @Test
  fun progressIsClampedIntoTheTotal() {
    NovelTtsRuntime.replaceQueue(chapters(1), 1, 1f)
    NovelTtsRuntime.setProgress(150, 100)
    assertEquals(1.0, NovelTtsRuntime.snapshot().progress, 0.0)
    // Repeating the same values returns false.
    assertFalse(NovelTtsRuntime.setProgress(150, 100))
    NovelTtsRuntime.setProgress(5, -3)
    // A negative total becomes 0, and with a zero total progress reads 0.
    assertEquals(0, NovelTtsRuntime.snapshot().totalCharacters)
    assertEquals(0.0, NovelTtsRuntime.snapshot().progress, 0.0)
  }
}
