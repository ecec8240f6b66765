package dev.brirenia.sandbox

/** Loads available sandbox views. */
suspend fun fetchViews(api: SandboxApi): List<SandboxApi.SbView> = api.listViews()
