// Stand-in for the QVD library's writer API: rows of named fields, written as one QVD file.
package com.caltenor.libqvd.writer.api;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

public interface QVDWriter {

    void init(List<String> fieldNames);

    void newRow();

    void setString(String field, String value);

    void setInt(String field, int value);

    void setDouble(String field, double value);

    void setLocalDate(String field, LocalDate value);

    void setLocalDateTime(String field, LocalDateTime value);

    void finishRow();

    void write() throws IOException;
}
