package dev.brirenia.sandbox

/** The nodes and edges of a fetched graph. */
class GraphData(val nodes: List<GraphNode>, val edges: List<GraphEdge>)
