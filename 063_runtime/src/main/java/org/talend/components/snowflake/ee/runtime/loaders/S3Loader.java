/*
 * Stages local files in an S3 bucket under a prefix and builds the Snowflake COPY INTO statement
 * that reads them, with a credentials or storage_integration clause. Before building the
 * statement, a caller picks the access clause through one of the setCopyIntoAccessParameters
 * overloads and may call setEncryption, because getStorageLocation and getEncryptionOption read
 * those fields. uploadFile and removeUploadedFiles both work on the same bucket and prefix. Each
 * blocks on the async client until its requests finish.
 */
package org.talend.components.snowflake.ee.runtime.loaders;

import java.io.File;

import org.talend.components.snowflake.ee.s3.S3Properties;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.sts.model.Credentials;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.FileUpload;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;

public class S3Loader implements StorageLoader {

    public static final String STORAGE_LOCATION = "'s3://%1$s/%2$s'";
    public static final String STORAGE_CREDENTIALS = "credentials=(aws_key_id='%1$s' aws_secret_key='%2$s')";
    public static final String STORAGE_TEMP_CREDENTIALS = "credentials=(aws_key_id='%1$s' aws_secret_key='%2$s' aws_token='%3$s')";
    public static final String STORAGE_INTEGRATION = "storage_integration=\"%1$s\"";
    public static final String S3_STORAGE_PREFIX = "s3-";
    /**
     * The leading space lets the option be appended directly after other options; it is filled
     * with an Encryption constant name.
     */
    public static final String ENCRYPTION_OPTION = " ENCRYPTION=(type='%1$s')";

    public enum Encryption {
        AWS_SSE_S3,
        NONE
    }

    private S3AsyncClient s3AsyncClient;
    private String bucket;
    private String storageLocation;
    /**
     * Holds the whole clause appended after the quoted s3 URL; it stays unset until one of the
     * setters is called.
     */
    private String copyIntoAccessParameters;
    /**
     * When true, objects are written with AES256 and the COPY option names AWS_SSE_S3; the default
     * false gives NONE.
     */
    private boolean serverSideEncryption;

    public S3Loader(S3AsyncClient s3AsyncClient, S3Properties s3ConnectionProperties) {
        this.s3AsyncClient = s3AsyncClient;
        this.bucket = s3ConnectionProperties.bucket.getValue();
        this.storageLocation = s3ConnectionProperties.getStorageLocation();
    }

    public void setCopyIntoAccessParameters(String accessKey, String secretKey) {
        this.copyIntoAccessParameters = String.format(STORAGE_CREDENTIALS, accessKey, secretKey);
    }

    /**
     * Temporary STS credentials add the session token as aws_token.
     */
    public void setCopyIntoAccessParameters(Credentials credentials) {
        this.copyIntoAccessParameters = String.format(STORAGE_TEMP_CREDENTIALS, credentials.accessKeyId(),
                credentials.secretAccessKey(), credentials.sessionToken());
    }

    /**
     * Refers to a named Snowflake storage integration instead of embedding keys.
     */
    public void setCopyIntoAccessParameters(String storageIntegration) {
        this.copyIntoAccessParameters = String.format(STORAGE_INTEGRATION, storageIntegration);
    }

    public void setEncryption(boolean serverSideEncryption) {
        this.serverSideEncryption = serverSideEncryption;
    }

    @Override
    public void uploadFile(File currentFile) {
        StringBuilder fileKey = new StringBuilder();
        fileKey.append(storageLocation);
        // The key is the prefix plus the file name with no separator, for example tmp/ and a.gz
        // give tmp/a.gz.
        fileKey.append(currentFile.getName());
        PutObjectRequest.Builder putObjectRequestBuilder = PutObjectRequest.builder();
        putObjectRequestBuilder
                .bucket(bucket)
                .key(fileKey.toString());
        if (serverSideEncryption) {
            putObjectRequestBuilder.serverSideEncryption(ServerSideEncryption.AES256);
        }
        // A new transfer manager is built around the shared async client on every upload.
        S3TransferManager transferManager = S3TransferManager
                .builder()
                .s3Client(s3AsyncClient)
                .build();
        UploadFileRequest uploadFileRequest = UploadFileRequest.builder()
                        .putObjectRequest(putObjectRequestBuilder.build())
                        .source(currentFile.toPath())
                        .build();
        FileUpload fileUpload = transferManager.uploadFile(uploadFileRequest);
        // join blocks until the transfer ends and throws the failure wrapped in
        // CompletionException, so a normal return means the upload completed.
        fileUpload.completionFuture().join();
    }

    @Override
    public void removeUploadedFiles() throws Exception {
        ListObjectsV2Request listObjectsRequest = ListObjectsV2Request.builder()
                .bucket(bucket)
                .prefix(storageLocation)
                .build();
        // One listing call is made. Each key it returns is then deleted in its own deleteObjects
        // request, and each request is awaited with join before the next.
        ListObjectsV2Response objectListing = s3AsyncClient.listObjectsV2(listObjectsRequest).join();
        for (S3Object content : objectListing.contents()) {
            s3AsyncClient.deleteObjects(s -> s
                    .bucket(bucket)
                    .delete(d -> d.objects(obj -> obj.key(content.key())))
            ).join();
        }
    }

    @Override
    public String getCopyIntoCommand(String tempTableName, String copyCommandOptions) {
        return String.format("copy into %1$s from %2$s %3$s", tempTableName, getStorageLocation(), copyCommandOptions);
    }
    
    @Override
    public String getEncryptionOption() {
        String value = serverSideEncryption ? Encryption.AWS_SSE_S3.name() : Encryption.NONE.name();
        return String.format(ENCRYPTION_OPTION, value);
    }
    
    protected String getStorageLocation() {
        return String.format(STORAGE_LOCATION, bucket, storageLocation) + " " + copyIntoAccessParameters;
    }
    
    @Override
    public String getStoragePrefix() {
        return S3_STORAGE_PREFIX;
    }

}
