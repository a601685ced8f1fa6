package com.norvorix.ecg4gheart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App event log: lines are buffered with a time stamp and written by saveLogFile to
 * files/log_data/&lt;time&gt;.txt, which the log screen lists.
 */
public class LogManager {

    private static LogManager instance;

    private final List<String> lines = new ArrayList<>();
    private String phone = "";

    public static synchronized LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    public void setPhone(String phone) {
        this.phone = phone == null ? "" : phone;
    }

    public synchronized void addLogMessage(String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        lines.add(time + " " + message);
    }

    /**
     * Writes the buffered lines to a new file and empties the buffer. Nothing is written when the
     * buffer is empty.
     */
    public synchronized void saveLogFile() {
        if (lines.isEmpty() || BaseApp.getInstance() == null) {
            return;
        }
        File dir = new File(BaseApp.getInstance().getFilesDir(), "log_data");
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        String name = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date()) + ".txt";
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), StandardCharsets.UTF_8)) {
            writer.write("phone: " + phone + "\n");
            for (String line : lines) {
                writer.write(line);
                writer.write("\n");
            }
            lines.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
