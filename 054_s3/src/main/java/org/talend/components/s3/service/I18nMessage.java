/*
 * Declares the S3 service's localized messages; the component framework supplies the
 * implementation through @Internationalized, and the methods that take parameters put those values
 * into the message text.
 */
package org.talend.components.s3.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18nMessage {

    String emptyPrivateKeyFile();

    String unsupportedFileType(String fileType);

    String warnNoClientEncryption();

    String warnNoKMSID();

    String warnDisabledClientSideEncrypt();

    String warnNoCrt(String message);

    String warnNoCrtForInputStream();

    String warnDedicatedAsyncClient(String accel, String multi);

}
