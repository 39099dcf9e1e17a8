/*
 * Wraps an authenticated SMB session and offers file operations on a share: opening a file for
 * reading or writing, listing files by glob masks, and deleting files or folders. getConnection
 * must be called first, because each operation connects to a share through the stored session.
 * Each operation first closes the share and file left by the previous one and stores the new ones
 * in fields, so one share and one file are held at a time. release then closes either just those
 * two or the whole chain down to the client.
 */
package org.talend.components.samba.service;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SmbPath;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.lib.StringUtils;
import org.talend.components.samba.common.SambaConnection;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
public class SambaConnectionHelper implements AutoCloseable {

    /**
     * Set by getConnection together with the connection and session; the share and file fields
     * below are replaced by each operation and closed by the next one or by release.
     */
    private transient SMBClient client;

    private transient Connection connection;

    private transient Session session;

    private transient DiskShare diskShare;

    private transient File file;

    private SambaService service;

    public SambaConnectionHelper(SambaService service) {
        this.service = service;
    }

    /**
     * Builds a fresh client from the service, connects to host and port, and authenticates with
     * username, password and domain; a failed connect becomes ComponentException. Calling it again
     * replaces the stored client, connection and session.
     */
    public Session getConnection(@Option("configuration") SambaConnection sambaConnection) {
        log.debug("Creating Client with " + sambaConnection.toString());
        client = service.getClient();
        try {
            connection = client.connect(sambaConnection.getHost(), sambaConnection.getPort());
        } catch (IOException e) {
            throw new ComponentException(e);
        }
        AuthenticationContext ac = new AuthenticationContext(sambaConnection.getUsername(),
                sambaConnection.getPassword().toCharArray(), sambaConnection.getDomain());
        session = connection.authenticate(ac);
        return session;
    }

    public boolean release(boolean reuseConnection) {
        // With reuse, only the file and share are closed, so a session owned by someone else stays
        // usable; otherwise the session, connection and client are closed after them. The result
        // is always true, since closeAll returns nothing else.
        return reuseConnection ? service.closeAll(file, diskShare) : service.closeAll(file, diskShare, session, connection, client);
    }

    public File openFileForInput(String shareDir, String remoteFile) {
        //must close resource if you call multiple time this method: File, DiskShare
        checkAndClose();
        diskShare = (DiskShare) session.connectShare(shareDir);
        // Read access with FILE_OPEN means the file must already exist; the share mode lets other
        // handles keep reading it while it is open.
        file = diskShare.openFile(remoteFile, EnumSet.of(AccessMask.GENERIC_READ),
                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                SMB2CreateDisposition.FILE_OPEN,
                EnumSet.noneOf(SMB2CreateOptions.class));
        return file;
    }

    public File openFileForOutput(String shareDir, String remoteFile, Boolean isCreateDir) {
        //must close resource if you call multiple time this method: File, DiskShare
        checkAndClose();
        diskShare = (DiskShare) session.connectShare(shareDir);
        if (isCreateDir) {
            // The path is built only to take its parent: for remoteFile "out/x/a.csv" the parent
            // is "out/x", which mkdirs creates one level at a time.
            SmbPath smbPath = new SmbPath(connection.getRemoteHostname(), shareDir, remoteFile);
            service.mkdirs(diskShare, smbPath.getParent());
        }
        // FILE_OVERWRITE_IF creates the file or truncates an existing one, so a repeated put
        // replaces the content.
        file = diskShare.openFile(remoteFile, EnumSet.of(AccessMask.GENERIC_WRITE),
                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_WRITE),
                SMB2CreateDisposition.FILE_OVERWRITE_IF,
                EnumSet.noneOf(SMB2CreateOptions.class));
        return file;
    }

    @Override
    public void close() throws Exception {
        // Full release; the health check reaches it through try-with-resources.
        release(false);
    }

    private void checkAndClose() {
        // Fields still null on a first call are skipped by closeAll, so this does nothing before
        // anything was opened.
        service.closeAll(file, diskShare);
    }

    /**
     * Appends to the caller's files list and returns that same list. remotePath should be empty or
     * end with a slash, since names are joined to it directly. With dieOnError false, a failed
     * listing is logged and that folder yields no entries. A file is kept if any mask matches its
     * whole name, so an empty mask list adds no files.
     */
    public List<Record> listFiles(String shareDir, String remotePath,
            List<String> fileMasks, List<Record> files,
            boolean includingSubFolder, boolean dieOnError,
            RecordBuilderFactory builderFactory) {
        //must close resource if you call multiple time this method: DiskShare
        checkAndClose();
        diskShare = (DiskShare) session.connectShare(shareDir);

        List<FileIdBothDirectoryInformation> directors = new ArrayList<>();

        // Each glob becomes a regex once per call; matches() below requires the full file name to
        // match, not a part of it.
        List<Pattern> collect = fileMasks.stream().map(e -> StringUtils.globToRegex(e))
                .map(Pattern::compile)
                .collect(Collectors.toList());

        List<FileIdBothDirectoryInformation> fileList = new ArrayList<>();
        try {
            fileList = diskShare.list(remotePath);
        } catch (SMBApiException e) {
            log.error(e.getMessage(), e);
            if (dieOnError) {
                throw e;
            }
        }
        for (FileIdBothDirectoryInformation fileIdBothDirectoryInformation : fileList) {
            // A clear directory bit means a regular file.
            if ((fileIdBothDirectoryInformation.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) == 0) {
                log.trace("Current file name: " + fileIdBothDirectoryInformation.getFileName());
                for (Pattern pattern : collect) {
                    log.trace("Current pattern: " + pattern.pattern() + "  Match result: "
                            + pattern.matcher(fileIdBothDirectoryInformation.getFileName()).matches());
                    if (pattern.matcher(fileIdBothDirectoryInformation.getFileName()).matches()) {
                        files.add(buildRecord(fileIdBothDirectoryInformation, remotePath, builderFactory));
                        // Stops at the first matching mask, so a file that fits several masks is
                        // added only once.
                        break;
                    }
                }
            } else if ((fileIdBothDirectoryInformation.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0
                    && !".".equals(fileIdBothDirectoryInformation.getFileName())
                    && !"..".equals(fileIdBothDirectoryInformation.getFileName())) {
                log.trace("Current director name: " + fileIdBothDirectoryInformation.getFileName());
                directors.add(fileIdBothDirectoryInformation);
            }
        }
        // Subfolders are visited after the current folder's files, depth first: with remotePath
        // "in/" and a subfolder "a", the next call lists "in/a/". Each recursive call closes and
        // reconnects the share through checkAndClose.
        if (includingSubFolder) {
            for (FileIdBothDirectoryInformation director : directors) {
                listFiles(shareDir,
                        remotePath + director.getFileName() + "/",
                        fileMasks,
                        files,
                        true,
                        dieOnError,
                        builderFactory);
            }
        }
        return files;
    }

    private Record buildRecord(FileIdBothDirectoryInformation fileInfo, String remotePath,
            RecordBuilderFactory builderFactory) {
        // Field names match the schema from SambaService.addColumns; Length is the end-of-file
        // size in bytes and the four timestamps are converted to dates.
        Record build = builderFactory.newRecordBuilder()
                .withString("FileName", fileInfo.getFileName())
                .withString("FileName_with_Path", remotePath + fileInfo.getFileName())
                .withLong("Length", fileInfo.getEndOfFile())
                .withDateTime("Change_Time", fileInfo.getChangeTime().toDate())
                .withDateTime("Creation_Time", fileInfo.getCreationTime().toDate())
                .withDateTime("Last_Access_Time", fileInfo.getLastAccessTime().toDate())
                .withDateTime("Last_Write_Time", fileInfo.getLastWriteTime().toDate())
                .build();
        return build;
    }

    /**
     * With rmDir, the path is first removed as a folder together with its contents; if the server
     * answers STATUS_NOT_A_DIRECTORY it is deleted as a file instead, and any other error is
     * rethrown. Without rmDir, only a file delete is tried.
     */
    public void deleteFile(String shareDir, String remoteFile, boolean rmDir) {
        //must close resource if you call multiple time this method: DiskShare
        checkAndClose();
        diskShare = (DiskShare) session.connectShare(shareDir);
        if (rmDir) {
            try {
                diskShare.rmdir(remoteFile, true);
            } catch (SMBApiException e) {
                log.debug(remoteFile + " STATUS_NOT_A_DIRECTORY");
                if (NtStatus.STATUS_NOT_A_DIRECTORY.equals(e.getStatus())) {
                    diskShare.rm(remoteFile);
                } else {
                    throw e;
                }
            }
        } else {
            diskShare.rm(remoteFile);
        }
    }

}
