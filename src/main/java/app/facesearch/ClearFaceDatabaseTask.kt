/*
 * Suspend task that, when run in a coroutine, calls clearAll on the feature manager's face DAO;
 * the scope argument is not used.
 */
package app.facesearch

import com.ai.face.faceSearch.search.FaceSearchFeatureManger
import kotlinx.coroutines.CoroutineScope

/**
 * 清空人脸库任务类。
 *
 * @constructor 接收人脸搜索特征管理器对象。
 * @param faceSearchFeatureManger 人脸搜索特征管理器对象。
 */
class ClearFaceDatabaseTask(val faceSearchFeatureManger: FaceSearchFeatureManger) :
    suspend (CoroutineScope) -> Unit {
    /**
     * 执行清空人脸库操作。
     * 调用人脸库DAO的清空方法。
     */
    override suspend fun invoke(scope: CoroutineScope) {
        faceSearchFeatureManger.faceDao.clearAll()
    }
}
