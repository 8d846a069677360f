/*
 * The face library's Room database, one per process, in the file faceai_search.db. Its
 * implementation is com.ai.face.core.db.DatabaseManger, written in the form Room generates; reads
 * may run on the main thread, because the face library's query methods are synchronous.
 */
package app.facesearch;

import android.content.Context;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.room.Database;
import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import com.ai.face.core.db.DatabaseManger;

import java.util.Collections;

@Database(entities = {FaceEntry.class}, version = 1, exportSchema = false)
public abstract class FaceDatabase extends RoomDatabase {
    private static volatile FaceDatabase instance;

    public abstract FaceDao matchManyLogDao();

    public static FaceDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (FaceDatabase.class) {
                if (instance == null) {
                    Context app = context.getApplicationContext();
                    DatabaseConfiguration configuration = new DatabaseConfiguration(app, "faceai_search.db",
                            new FrameworkSQLiteOpenHelperFactory(), new MigrationContainer(),
                            Collections.emptyList(), true, JournalMode.TRUNCATE,
                            ArchTaskExecutor.getIOThreadExecutor(), ArchTaskExecutor.getIOThreadExecutor(),
                            null, false, false, null, null, null, null, null,
                            Collections.emptyList(), Collections.emptyList());
                    DatabaseManger database = new DatabaseManger();
                    database.init(configuration);
                    instance = database;
                }
            }
        }
        return instance;
    }
}
