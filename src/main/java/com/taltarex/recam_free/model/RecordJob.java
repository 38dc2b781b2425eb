/*
 * Describes one scheduled recording: record time, camera and profile ids, a duration value with a
 * unit id, weekdays, audio and video flags, storage and account names. Jobs convert to and from
 * JSON and Android Bundles using the same key names. Serialize and deserialize build fresh
 * objects, and the instance that receives the call is not otherwise used. Related objects are kept
 * as ids and resolved on demand through CameraItem.cameras and EnumLookup. Two jobs are equal only
 * when they share a non-null created time.
 */
package com.taltarex.recam_free.model;

import android.os.Bundle;

import com.taltarex.recam_free.util.EnumLookup;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RecordJob extends Nameable implements JsonDeserializer<RecordJob>, JsonSerializer<RecordJob> {
    /**
     * Defaults to true here, while fromJson treats a missing "Active" key as false.
     */
    private Boolean active = true;
    private Date recTime;
    private Integer cameraId;
    private Integer profileId;
    private Integer durationValue;
    private Date createdTime;
    /**
     * A new job starts in seconds, id 0.
     */
    private Integer durationChoiceId = DurationUnit.seconds.getId();
    private Boolean recurring = false;
    /**
     * Mutable list, so callers such as the job list can add days to it in place.
     */
    private List<DayOfWeek> days = new ArrayList<>();
    private Boolean recordAudio = true;
    private Boolean recordVideo = true;
    /**
     * Takes the name of the first storage option, or an empty string when there are no options.
     */
    private String storage = StorageOption.options.isEmpty() ? "" : StorageOption.options.get(0).getName();

    private String youTubeAccount;
    private String driveAccount;

    public Date getRecTime() {
        return recTime;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public CameraItem getCamera() {
        // The cameraId is a position in CameraItem.cameras, so loadCameras must have run and the
        // id must be within the list, or List.get throws.
        return CameraItem.cameras.get(cameraId);
    }

    public static RecordJob fromBundle(Bundle bundle) {
        // Reads the keys toBundle writes. A missing key gives Bundle's defaults: false, 0 or null,
        // and a time of 0 becomes the epoch. Days are not carried, so the job keeps its empty day
        // list.
        RecordJob job = new RecordJob();
        job.setActive(bundle.getBoolean("Active"));
        job.setRecTime(new Date(bundle.getLong("RecTime")));
        job.setName(bundle.getString("JobName"));
        job.setCameraId(bundle.getInt("CamDir"));
        job.setProfileId(bundle.getInt("CamProfile"));
        job.setDurationValue(bundle.getInt("duration"));
        job.setRecurring(bundle.getBoolean("recurring"));
        job.setCreatedTime(new Date(bundle.getLong("created")));
        job.setRecordAudio(bundle.getBoolean("recordAudio"));
        job.setRecordVideo(bundle.getBoolean("recordVideo"));
        job.setStorage(bundle.getString("storage"));
        job.setDurationChoiceId(bundle.getInt("durationChoice"));
        job.setYouTubeAccount(bundle.getString("YouTubeAccountName"));
        job.setDriveAccount(bundle.getString("GoogleDriveAccountName"));
        return job;
    }

    @Override
    public RecordJob deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return fromJson(json, typeOfT, context);
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof RecordJob))
            return false;
        // A job whose created time is null is equal only to itself.
        if(this == obj)
            return true;
        RecordJob other = (RecordJob)obj;
        if(getCreatedTime() == null || !getCreatedTime().equals(other.getCreatedTime()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals: the created time, or the identity of a job without one.
        return getCreatedTime() == null ? super.hashCode() : getCreatedTime().hashCode();
    }

    @Override
    public JsonElement serialize(RecordJob src, Type typeOfSrc, JsonSerializationContext context) {
        return toJson(src, typeOfSrc, context);
    }

    /**
     * Each missing key gets a default: Active false, created and RecTime set to the current time,
     * name "RecordJob", camera and profile 0, duration 1, recurring false, audio and video true,
     * and null for storage, unit and account names.
     */
    public RecordJob fromJson(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jObj = json.getAsJsonObject();

        RecordJob result = new RecordJob();
        result.setActive(jObj.get("Active") == null ? Boolean.FALSE : jObj.get("Active").getAsBoolean());
        result.setCreatedTime(jObj.get("created") == null ? new Date() : new Date(jObj.get("created").getAsLong()));
        result.setRecTime(jObj.get("RecTime") == null ? new Date() : new Date(jObj.get("RecTime").getAsLong()));
        result.setName(jObj.get("JobName") == null ? "RecordJob" : jObj.get("JobName").getAsString());
        result.setCameraId(jObj.get("CamDir") == null ? 0 : jObj.get("CamDir").getAsInt());
        result.setProfileId(jObj.get("CamProfile") == null ? 0 : jObj.get("CamProfile").getAsInt());
        result.setDurationValue(jObj.get("duration") == null ? 1 : jObj.get("duration").getAsInt());
        result.setRecurring(jObj.get("recurring") == null ? Boolean.FALSE : jObj.get("recurring").getAsBoolean());
        result.setRecordAudio(jObj.get("recordAudio") == null ? Boolean.TRUE : jObj.get("recordAudio").getAsBoolean());
        result.setRecordVideo(jObj.get("recordVideo") == null ? Boolean.TRUE : jObj.get("recordVideo").getAsBoolean());
        result.setStorage(jObj.get("storage") == null ? null : jObj.get("storage").getAsString());
        result.setDurationChoiceId(jObj.get("durationChoice") == null ? null : jObj.get("durationChoice").getAsInt());
        result.setYouTubeAccount(jObj.get("YouTubeAccountName") == null ? null : jObj.get("YouTubeAccountName").getAsString());
        result.setDriveAccount(jObj.get("GoogleDriveAccountName") == null ? null : jObj.get("GoogleDriveAccountName").getAsString());

        // DayChoice is a comma-separated list of DayOfWeek ids. "2,6" gives monday and friday, and
        // a missing key gives "", which splits to one blank piece and so to an empty list.
        String daysOfWeek = jObj.get("DayChoice") == null ? "" : jObj.get("DayChoice").getAsString();
        String[] rawDays = daysOfWeek.split(",");

        List<DayOfWeek> daysOfWeekList = new ArrayList<>();
        for(String v : rawDays) {
            // Blank pieces are skipped; a non-numeric piece makes Integer.parseInt throw
            // NumberFormatException.
            if(!StringUtils.isBlank(v))
              daysOfWeekList.add(EnumLookup.find(DayOfWeek.class, Integer.parseInt(v)));
        }

        result.setDays(daysOfWeekList);

        return result;
    }

    public JsonElement toJson(RecordJob src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty("Active", src.isActive());
        // Times are written as epoch milliseconds, so the created time and record time must not be
        // null.
        result.addProperty("created", src.getCreatedTime().getTime());
        result.addProperty("RecTime", src.getRecTime().getTime());
        result.addProperty("JobName", src.getName());
        result.addProperty("CamDir", src.getCameraId());
        result.addProperty("CamProfile", src.getProfileId());
        result.addProperty("duration", src.getDurationValue());
        result.addProperty("recurring", src.isRecurring());
        result.addProperty("recordAudio", src.isRecordAudio());
        result.addProperty("recordVideo", src.isRecordVideo());
        result.addProperty("storage", src.getStorage());
        result.addProperty("durationChoice", src.getDurationChoiceId());
        result.addProperty("YouTubeAccountName", src.getYouTubeAccount());
        result.addProperty("GoogleDriveAccountName", src.getDriveAccount());

        StringBuilder sb = new StringBuilder();
        // Joins day ids with commas and no trailing comma, so [monday, friday] becomes "2,6", the
        // form fromJson reads.
        for (int i=0; i < src.getDays().size(); i++) {
            sb.append(Integer.toString(src.getDays().get(i).getId()));
            if (i != (src.getDays().size() - 1)) sb.append(",");
        }

        result.addProperty("DayChoice", sb.toString());

        return result;
    }

    public void setCamera(CameraItem cameraItem) {
        // Only the camera's id is stored; a null camera clears it.
        this.cameraId = cameraItem == null ? null : cameraItem.getId();
    }

    public void setVideoProfile(VideoProfile videoProfile) {
        this.profileId = videoProfile == null ? null : videoProfile.getId();
    }

    public void setDurationUnit(DurationUnit durationUnit) {
        this.durationChoiceId = durationUnit == null ? null : durationUnit.getId();
    }

    public void setRecurring(Boolean recurring) {
        this.recurring = recurring;
    }

    public void setRecTime(Date recTime) {
        this.recTime = recTime;
    }

    public void setCameraId(Integer cameraId) {
        this.cameraId = cameraId;
    }

    public void setDays(List<DayOfWeek> days) {
        this.days = days;
    }

    public void setRecordAudio(Boolean recordAudio) {
        this.recordAudio = recordAudio;
    }

    public void setDurationValue(Integer durationValue) {
        this.durationValue = durationValue;
    }

    public void setYouTubeAccount(String youTubeAccount) {
        this.youTubeAccount = youTubeAccount;
    }

    public Integer getCameraId() {
        return cameraId;
    }

    public void setRecordVideo(Boolean recordVideo) {
        this.recordVideo = recordVideo;
    }

    public void setDurationChoiceId(Integer durationChoiceId) {
        this.durationChoiceId = durationChoiceId;
    }

    public void setDriveAccount(String driveAccount) {
        this.driveAccount = driveAccount;
    }

    public VideoProfile getVideoProfile() {
        // Resolved from profileId on every call, so changes to the id show up at once.
        return EnumLookup.find(VideoProfile.class, profileId);
    }

    public Integer getProfileId() {
        return profileId;
    }

    public List<DayOfWeek> getDays() {
        return days;
    }

    public Boolean isRecurring() {
        return recurring;
    }

    public Integer getDurationValue() {
        return durationValue;
    }

    public DurationUnit getDurationUnit() {
        // Resolved from durationChoiceId on every call, in the same way as the video profile.
        return EnumLookup.find(DurationUnit.class, durationChoiceId);
    }

    public Integer getDurationChoiceId() {
        return durationChoiceId;
    }

    public Boolean isActive() {
        return active;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public Boolean isRecordAudio() {
        return recordAudio;
    }

    public Boolean isRecordVideo() {
        return recordVideo;
    }

    public String getStorage() {
        return storage;
    }

    public String getYouTubeAccount() {
        return youTubeAccount;
    }

    public String getDriveAccount() {
        return driveAccount;
    }

    public static final Comparator<RecordJob> byCreatedDesc = new Comparator<RecordJob>() {
        public int compareByCreatedDesc(RecordJob a, RecordJob b) {
            // Arguments are swapped so newer jobs sort first: a job created at 1000 ms compared
            // with one created at 2000 ms gives a positive result, which places the older job
            // after the newer one.
            return b.getCreatedTime().compareTo(a.getCreatedTime());
        }

        public int compare(RecordJob a, RecordJob b) {
            return compareByCreatedDesc(a, b);
        }
    };

    public Bundle toBundle() {
        // The Boolean, Integer and Date fields are unboxed or dereferenced here, so active,
        // recTime, cameraId, profileId, durationValue, recurring, createdTime, the audio and video
        // flags and durationChoiceId must all be non-null. Days are not written.
        Bundle bundle = new Bundle();
        bundle.putBoolean("Active", active);
        bundle.putLong("RecTime", recTime.getTime());
        bundle.putString("JobName", getName());
        bundle.putInt("CamDir", cameraId);
        bundle.putInt("CamProfile", profileId);
        bundle.putInt("duration", durationValue);
        bundle.putBoolean("recurring", recurring);
        bundle.putLong("created", createdTime.getTime());
        bundle.putBoolean("recordAudio", recordAudio);
        bundle.putBoolean("recordVideo", recordVideo);
        bundle.putString("storage", storage);
        bundle.putInt("durationChoice", durationChoiceId);
        bundle.putString("YouTubeAccountName", youTubeAccount);
        bundle.putString("GoogleDriveAccountName", driveAccount);
        return bundle;
    }
}
