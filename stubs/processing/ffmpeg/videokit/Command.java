package processing.ffmpeg.videokit;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for VideoKit (not served here): one built ffmpeg run. execute() blocks until ffmpeg
 * ends, so it belongs on a background thread.
 */
public class Command {

    private static final String TAG = "VideoKit";
    private static final String FFMPEG = "ffmpeg";

    private final List<String> arguments;
    private final String outputPath;
    private final LogLevel logLevel;

    Command(List<String> arguments, String outputPath, LogLevel logLevel) {
        this.arguments = arguments;
        this.outputPath = outputPath;
        this.logLevel = logLevel;
    }

    /** Runs ffmpeg; its exit code is the result's code, -1 when it could not be run. */
    public VideoProcessingResult execute() {
        List<String> command = new ArrayList<>();
        command.add(FFMPEG);
        command.addAll(arguments);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // ffmpeg's output is read to the end, or it would block once the pipe is full.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (logLevel != LogLevel.NO_LOG) {
                        Log.d(TAG, line);
                    }
                }
            }
            return new VideoProcessingResult(process.waitFor(), outputPath);
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg could not be run", e);
            return new VideoProcessingResult(-1, outputPath);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new VideoProcessingResult(-1, outputPath);
        }
    }
}
