package processing.ffmpeg.videokit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for VideoKit (not served here): collects the ffmpeg arguments of one run; the input
 * first, then the options, then the output.
 */
public class CommandBuilder {

    private final VideoKit videoKit;
    private final List<String> flags = new ArrayList<>();
    private String inputPath;
    private String outputPath;

    CommandBuilder(VideoKit videoKit) {
        this.videoKit = videoKit;
    }

    public CommandBuilder inputPath(String path) {
        inputPath = path;
        return this;
    }

    public CommandBuilder outputPath(String path) {
        outputPath = path;
        return this;
    }

    /** Replaces an existing output file instead of failing. */
    public CommandBuilder overwriteOutput() {
        flags.add("-y");
        return this;
    }

    /** Drops the audio streams. */
    public CommandBuilder withoutAudio() {
        flags.add("-an");
        return this;
    }

    /** The video bitrate ffmpeg aims for, as ffmpeg reads it (bits per second, or with k/M). */
    public CommandBuilder limitVideoBitrate(String bitrate) {
        flags.add("-b:v");
        flags.add(bitrate);
        return this;
    }

    /** Allows ffmpeg's experimental encoders. */
    public CommandBuilder experimentalFlag() {
        flags.add("-strict");
        flags.add("experimental");
        return this;
    }

    /** Extra ffmpeg arguments, separated by spaces, such as "-vf scale=320:-1". */
    public CommandBuilder customCommand(String command) {
        flags.addAll(Arrays.asList(command.trim().split("\\s+")));
        return this;
    }

    /** The command; fails when the input or the output path is missing. */
    public Command build() {
        if (inputPath == null || outputPath == null) {
            throw new IllegalStateException("VideoKit needs an input and an output path");
        }
        List<String> arguments = new ArrayList<>();
        arguments.add("-loglevel");
        arguments.add(videoKit.getLogLevel().ffmpegLevel);
        arguments.add("-i");
        arguments.add(inputPath);
        arguments.addAll(flags);
        arguments.add(outputPath);
        return new Command(arguments, outputPath, videoKit.getLogLevel());
    }
}
