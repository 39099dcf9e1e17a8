/*
 * Writes rows as comma-separated, gzip-compressed temporary files for a Snowflake bulk load. Each
 * submitted row is formatted field by field with SnowflakeType lexical values and CSV escaping,
 * then encoded as UTF-8 and appended to the current file. A file is opened lazily on the first row
 * and closed once its uncompressed byte count reaches chunkSize, so the next row starts a new
 * file. Every created file is tracked so rollback and close can delete it. Subclasses supply the
 * temp-file prefix, and setListener must be called before submitRow because each row increments
 * the listener's count.
 */
package org.talend.components.snowflake.ee.runtime.tsnowflakeoutputbulk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import net.snowflake.client.jdbc.SnowflakeType;
import net.snowflake.client.loader.LoadResultListener;
import net.snowflake.client.loader.Loader;
import net.snowflake.client.loader.LoaderProperty;
import net.snowflake.client.loader.Operation;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.snowflake.ee.runtime.loaders.utils.SnowflakeExceptionUtils;
import org.talend.components.snowflake.ee.tsnowflakeoutputbulk.LocalFileProperties;
import org.talend.components.snowflake.runtime.Formatter;
import org.talend.daikon.i18n.GlobalI18N;
import org.talend.daikon.i18n.I18nMessages;

public abstract class CsvSnowflakeLoader implements Loader {

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, used when no chunk size is configured.
     */
    public static final int DEFAULT_CHUNK_SIZE = 50 * 1024 * 1024;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final char FIELD_DELIMITER = ',';

    private static final char NEW_LINE = '\n';

    private static final I18nMessages I18N_MESSAGES = GlobalI18N.getI18nMessageProvider().getI18nMessages(CsvSnowflakeLoader.class);

    protected OutputStream outputStream;

    /**
     * Every temp file created so far, kept so cleanup can delete them all.
     */
    private ArrayList<File> files;

    protected LoadResultListener listener;

    protected File currentFile;

    /**
     * Counts uncompressed UTF-8 bytes written to the current file, not its gzip size on disk.
     */
    protected int currentFileSize;

    protected int chunkSize;

    protected File localFolder;


    Formatter formatter = new Formatter();

    public CsvSnowflakeLoader(LocalFileProperties localFileProps) {
        chunkSize = localFileProps.chunkSize.getValue() != null ?
                (int) localFileProps.chunkSize.getValue() : DEFAULT_CHUNK_SIZE;
        // A custom folder is used only when the flag is set and the path is non-empty; otherwise
        // localFolder stays null and File.createTempFile falls back to the system temp directory.
        if ((boolean) localFileProps.useCustomLocalFolder.getValue()
                && !StringUtils.isEmpty(localFileProps.localFolder.getValue())) {
            localFolder = new File(localFileProps.localFolder.getValue());
        }
        files = new ArrayList<>();
    }

    @Override
    public void submitRow(Object[] row) {
        // The stream is null before the first row and after each flushFile, so this opens a new
        // chunk file.
        if (outputStream == null) {
            createNewFile();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if (i > 0) {
                sb.append(FIELD_DELIMITER);
            }
            sb.append(getCsvValue(row[i]));
        }
        sb.append(NEW_LINE);
        byte[] bytes = sb.toString().getBytes(UTF_8);
        // The size is counted before the write, so it includes a row whose write then fails.
        currentFileSize += bytes.length;

        try {
            outputStream.write(bytes);
        } catch (IOException e) {
            // abort deletes every tracked file and throws, so a failed write stops the load.
            abort(I18N_MESSAGES.getMessage("error.writingToFile"), e);
        }

        listener.addSubmittedRowCount(1);

        // Checked after writing, so a file can pass chunkSize by up to one row: with chunkSize 20
        // and 10-byte rows, the second row brings the count to 20 and closes the file, and the
        // third row opens a new one.
        if (isCurrentFileFull()) {
            flushFile();
        }
    }

    private String getCsvValue(Object value) {
        // The timestamp formatter is passed for both timestamp arguments of lexicalValue.
        return SnowflakeType.escapeForCSV(SnowflakeType.lexicalValue(value,
                formatter.getDateFormatter(),
                formatter.getTimeFormatter(),
                formatter.getTimestampFormatter(),
                formatter.getTimestampFormatter()));
    }

    @Override
    public void setProperty(LoaderProperty loaderProperty, Object o) {
    }

    private void createNewFile() {
        currentFileSize = 0;
        try {
            // The prefix comes from the subclass and the suffix marks the gzip content.
            currentFile = File.createTempFile(getStoragePrefix(), ".gz", localFolder);
        } catch (IOException e) {
            abort(I18N_MESSAGES.getMessage("error.createTempFile"), e);
        }
        // The file is registered before its stream opens, so if opening fails, abort still deletes
        // it.
        files.add(currentFile);
        try {
            outputStream = new GZIPOutputStream(new FileOutputStream(currentFile));
        } catch (IOException e) {
            abort(I18N_MESSAGES.getMessage("error.createFileOutputStream"), e);
        }
    }

    protected abstract String getStoragePrefix();

    protected boolean isCurrentFileFull() {
        return currentFileSize >= chunkSize;
    }

    protected boolean isCurrentFileEmpty() {
        return currentFileSize == 0;
    }

    @Override
    public void resetOperation(Operation operation) {
    }

    /**
     * Never returns normally: it deletes all tracked files and then throws the built exception.
     */
    public void abort(String msg, Throwable e) {
        rollback();
        throw SnowflakeExceptionUtils.getTalendRuntimeException(msg, e);
    }

    @Override
    public void rollback() {
        removeTempFiles();
    }

    private void removeTempFiles() {
        for (File file : files) {
            file.delete();
        }
        files.clear();
    }

    protected void flushFile() {
        // The null guard makes repeated calls, such as finish after a size-triggered flush, do
        // nothing. Closing the gzip stream writes its trailer, so a file is complete only after
        // this.
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                abort(I18N_MESSAGES.getMessage("error.closeFileOutputStream"), e);
            }
            // Clearing the stream makes the next submitRow open a fresh file.
            outputStream = null;
        }
    }

    @Override
    public void finish() {
        // Closes the last, possibly partial, file but keeps every file; only rollback and close
        // delete them.
        flushFile();
    }

    @Override
    public void close() {
        // Deletes every temp file and empties the list, so a later rollback finds nothing left to
        // delete.
        removeTempFiles();
    }

    @Override
    public LoadResultListener getListener() {
        return listener;
    }

    @Override
    public void setListener(LoadResultListener loadResultListener) {
        listener = loadResultListener;
    }
}
