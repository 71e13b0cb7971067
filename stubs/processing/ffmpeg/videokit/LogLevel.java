package processing.ffmpeg.videokit;

/**
 * Stand-in for VideoKit (ffmpeg for Android, not served here): how much of ffmpeg's output is
 * logged, and the -loglevel ffmpeg is run with.
 */
public enum LogLevel {
    NO_LOG("quiet"),
    ERRORS_ONLY("error"),
    FULL("info");

    final String ffmpegLevel;

    LogLevel(String ffmpegLevel) {
        this.ffmpegLevel = ffmpegLevel;
    }
}
