package dev.brirenia.sandbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the layout on the default dispatcher before a reload is shown. */
internal suspend fun runLayoutForFit(g: GraphData): Unit = withContext(Dispatchers.Default) { runLayout(g) }
