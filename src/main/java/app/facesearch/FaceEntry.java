/*
 * One row of the face library table match_many_log: the face ID (the primary key, which is also
 * the file name of the face's picture), its embedding, the update time, a tag and a group.
 */
package app.facesearch;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "match_many_log")
public final class FaceEntry {
    @PrimaryKey
    @NonNull
    public String faceId;
    public float[] embedding;
    public long updateTime;
    public String tag;
    public String group;

    public FaceEntry(String faceId, float[] embedding, long updateTime, String tag, String group) {
        this.faceId = faceId;
        this.embedding = embedding;
        this.updateTime = updateTime;
        this.tag = tag;
        this.group = group;
    }

    public String getFaceID() {
        return faceId;
    }

    /** A face is named by its ID. */
    public String getName() {
        return faceId;
    }

    /** The face's picture is the file named by its ID. */
    public String getFaceBitmap() {
        return faceId;
    }

    public float[] getFaceFeature() {
        return embedding;
    }
}
