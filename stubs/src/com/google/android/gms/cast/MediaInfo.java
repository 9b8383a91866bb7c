// Stand-in for Play services cast's MediaInfo (no registry serves the cast SDK): the media a
// receiver plays, named by its content id (the stream URL the app compares with its own).
package com.google.android.gms.cast;

public final class MediaInfo {
    private final String contentId;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public static final class Builder {
        private final String contentId;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public MediaInfo build() {
            return new MediaInfo(contentId);
        }
    }
}
