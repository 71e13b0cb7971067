package processing.ffmpeg.videokit;

/**
 * Stand-in for VideoKit (ffmpeg for Android, not served here; the native ffmpeg library is not
 * built): commands are run by an ffmpeg program found on the PATH. Where there is none, a command
 * fails with code -1 and the caller takes its failure path.
 */
public class VideoKit {

    private LogLevel logLevel = LogLevel.NO_LOG;

    public CommandBuilder createCommand() {
        return new CommandBuilder(this);
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /** Applies to commands built afterwards. */
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
