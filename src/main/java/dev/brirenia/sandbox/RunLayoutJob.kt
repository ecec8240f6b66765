package dev.brirenia.sandbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the layout on the default dispatcher. */
internal suspend fun runLayoutJob(g: GraphData): Unit = withContext(Dispatchers.Default) { runLayout(g) }
