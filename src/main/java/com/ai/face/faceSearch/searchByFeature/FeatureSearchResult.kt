/*
 * The outcome of IFeatureSearch.search: the best similarity, the face ID that gave it, and whether
 * the search could run at all.
 */
package com.ai.face.faceSearch.searchByFeature

data class FeatureSearchResult(val maxSimilarity: Float, val faceID: String, val isSuccess: Boolean)
