/*
 * Prepares a FaceSearchProcess for searching. The silent liveness engine is set up only for
 * N_SEARCH_1. faceDao is then attached, and match logs are loaded on the IO dispatcher while this
 * function suspends. Finally, whether the face library is empty decides the last tip sent (-1 or
 * 1) and the value of liveEnabled.
 */
package com.ai.face.faceSearch.search

import com.norlanex.engine.SilentLiveEngine
import app.facesearch.FaceDatabase
import app.facesearch.FaceSearchProcess
import app.facesearch.MatchLogLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SearchProcessInitializer (private val process: FaceSearchProcess){
    suspend fun initialize() {
        if (process.processBuilder.searchType === SearchProcessBuilder.SearchType.N_SEARCH_1) {
            // Other search types do no liveness setup here.
            process.silentLiveEngine = SilentLiveEngine(process.appContext.assets)
            process.silentLiveEngine.init()
        }

        process.processBuilder.callBack.onProcessTips(0)
        process.processBuilder.callBack.onProcessTips(0)

        process.faceDao = FaceDatabase.getInstance(process.appContext).matchManyLogDao()
        withContext(Dispatchers.IO) {
            MatchLogLoader(process).load()
        }

        // -1: face library is empty, 1: face library is ready for searching
        if (process.faceLibList.isEmpty()) {
            process.processBuilder.callBack.onProcessTips(-1)
            process.liveEnabled = false
        } else {
            process.processBuilder.callBack.onProcessTips(1)
            process.liveEnabled = true
        }
    }

}
