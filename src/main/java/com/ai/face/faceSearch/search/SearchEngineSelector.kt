/*
 * Picks the search processor a FaceSearchEngine will use, based on the builder's search type; any
 * type other than N_SEARCH_1 or N_SEARCH_M falls back to DefaultSearchEngine.
 */
package com.ai.face.faceSearch.search

import app.facesearch.DefaultSearchEngine
import app.facesearch.FaceSearchProcessor
import app.facesearch.SingleFaceSearchProcessor

class SearchEngineSelector (private val engine: FaceSearchEngine,private val builder: SearchProcessBuilder){
    fun select() {
        // The processor is assigned, not returned, so calling select again replaces the engine's
        // current processor.
        engine.faceSearchProcess =
            if (builder.searchType === SearchProcessBuilder.SearchType.N_SEARCH_1)
                SingleFaceSearchProcessor(builder)
            else if (builder.searchType === SearchProcessBuilder.SearchType.N_SEARCH_M)
                FaceSearchProcessor(builder)
            else
                DefaultSearchEngine(builder)
    }
}
