/*
 * Holds one video's id with its video and image URLs; until the setters run, the id reads -1 and
 * both URLs read as empty strings.
 */
package nl.norrotor.jobtease.model;

import org.json.JSONObject;

public class Video {
    private int video_id = -1;
    private String video_url = "";
    private String image_url = "";

    private JSONObject rawJsonObject;

    public void setId(int id) {
        this.video_id = id;
    }

    public int getId() {
        return this.video_id;
    }

    public void setVideoUrl(String videoUrl) {
        this.video_url = videoUrl;
    }

    public String getVideoUrl() {
        return this.video_url;
    }

    public void setImageUrl(String imageUrl) {
        this.image_url = imageUrl;
    }

    public String getImageUrl() {
        return this.image_url;
    }

}
