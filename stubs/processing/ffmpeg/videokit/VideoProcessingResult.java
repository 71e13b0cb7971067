package processing.ffmpeg.videokit;

/**
 * Stand-in for VideoKit (not served here): how an ffmpeg run ended; code 0 is success.
 */
public class VideoProcessingResult {

    private final int code;
    private final String path;

    VideoProcessingResult(int code, String path) {
        this.code = code;
        this.path = path;
    }

    public boolean isSuccessful() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "VideoProcessingResult{code=" + code + ", path=" + path + "}";
    }
}
