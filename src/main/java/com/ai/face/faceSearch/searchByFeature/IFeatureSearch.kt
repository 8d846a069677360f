/*
 * Searches the face library for the face most like a feature string.
 */
package com.ai.face.faceSearch.searchByFeature

interface IFeatureSearch {
    fun search(faceFeature: String): FeatureSearchResult
}
