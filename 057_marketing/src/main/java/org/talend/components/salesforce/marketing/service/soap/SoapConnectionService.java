/*
 * Builds a CXF client port for the generated SOAP partner API and attaches credentials to it.
 * getConnection creates the port with getPort, resolves credentials with auth, and applies them
 * with insertAuth. In access-token mode, auth returns an OAuth Token held in the LocalCache, and
 * insertOAuthToken sends it as a "fueloauth" SOAP header. In other modes, auth returns the
 * datastore's UsernameToken, which insertUserPassword turns into a WS-Security interceptor.
 * refreshIfNeed repeats the token lookup on an existing SFMSoapEx and puts the header back, so a
 * token that has expired is replaced before later calls.
 */
package org.talend.components.salesforce.marketing.service.soap;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.ws.BindingProvider;

import java.net.URL;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.ext.logging.slf4j.Slf4jVerboseEventSender;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.headers.Header;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.message.Message;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.dom.handler.WSHandlerConstants;
import org.slf4j.event.Level;
import org.talend.components.salesforce.marketing.datastore.SFMDatastore;
import org.talend.components.salesforce.marketing.generated.PartnerAPI;
import org.talend.components.salesforce.marketing.generated.SFMSoap;
import org.talend.components.salesforce.marketing.service.I18n;
import org.talend.components.salesforce.marketing.service.SFMHttpClient;
import org.talend.components.salesforce.marketing.service.data.AuthPayload;
import org.talend.components.salesforce.marketing.service.data.OAuthResponse;
import org.talend.components.salesforce.marketing.service.data.Token;
import org.talend.components.salesforce.marketing.service.soap.data.SFMSoapEx;
import org.talend.components.salesforce.marketing.util.ClassLoaderInvokeUtils;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.cache.LocalCache;
import org.talend.sdk.component.api.service.connection.CreateConnection;
import org.talend.sdk.component.api.service.http.Response;

@Service
public class SoapConnectionService extends BaseService {

    private static final String FUELOAUTH = "fueloauth";

    public static final String ACCESS_TOKEN_SM_TOKEN = "ACCESS_TOKEN_SM_TOKEN";

    @Service
    private LocalCache cache;

    @Service
    private SFMHttpClient httpClient;

    @Service
    private I18n i18n;

    /**
     * Port creation and credential insertion both run through ClassLoaderInvokeUtils with this
     * class's class loader. Errors from token retrieval or credential checks surface here as
     * ComponentException.
     */
    @CreateConnection
    public SFMSoapEx getConnection(@Option("configuration") final SFMDatastore datastore) {
        final SFMSoapEx soap = ClassLoaderInvokeUtils.invokeInLoader(() -> getPort(datastore), SoapConnectionService.class.getClassLoader());
        insertAuth(soap.getDelegate(), auth(datastore));
        return soap;
    }

    /**
     * Acts only in access-token mode. auth returns the cached token, or fetches a new one if the
     * cached token has expired, and the header list is rebuilt with it. In username mode the soap
     * is returned untouched, because the WS-Security interceptor added earlier already carries the
     * credentials.
     */
    public SFMSoapEx refreshIfNeed(final SFMSoapEx soap) {
        SFMDatastore datastore = soap.getDatastore();
        if (datastore.getAuthMode() == SFMDatastore.AuthMode.ACCESS_TOKEN) {
            ClassLoaderInvokeUtils.runInLoader(() -> {
                insertOAuthToken(soap.getDelegate(), (Token)auth(datastore));
            },SoapConnectionService.class.getClassLoader());
        }
        return soap;
    }

    private Object auth(final SFMDatastore datastore) {
        if (datastore.getAuthMode() == SFMDatastore.AuthMode.ACCESS_TOKEN) {
                // The cache key includes the client id, so each client keeps its own cached token.
                final String cacheKey = ACCESS_TOKEN_SM_TOKEN + ":" + datastore.getAccessToken().getClientId();
                // The supplier runs only when nothing is cached under the key. The expiry is
                // computed locally from the time of the response: an expiresIn of 1200 gives a
                // Token that expires 20 minutes after Instant.now().
                final Token token = cache.computeIfAbsent(Token.class, cacheKey, () -> {
                    final SFMDatastore.AccessToken accessToken = datastore.getAccessToken();
                    final Response<OAuthResponse> response = httpClient.restAuth(datastore.authUrl(),
                        new AuthPayload()
                            .setClientId(accessToken.getClientId())
                            .setClientSecret(accessToken.getClientSecret()));
                    final OAuthResponse body = response.body();
                // A null body means the auth call failed. The error payload is read as a String
                // and put into the exception message.
                if (body == null) {
                        throw new ComponentException(i18n.errCantAuth(response.error(String.class)));
                    }
                return new Token(
                    body.getAccessToken(),
                    body.getTokenType(),
                    Instant.now().plus(body.getExpiresIn(), ChronoUnit.SECONDS));
            });
            // An expired cached token is evicted, and auth recurses so that computeIfAbsent
            // fetches a fresh one.
            if (token.isExpired()) {
                cache.evict(cacheKey);
                return auth(datastore);
            }
            return token;
        } else {
            // Any mode other than ACCESS_TOKEN uses the username token. insertAuth tells the two
            // kinds of result apart by their runtime type.
            return datastore.getUsernameToken();
        }
    }

    private void insertAuth(final SFMSoap port, final Object authObj) {
        ClassLoaderInvokeUtils.runInLoader(() -> {
            // An authObj that is neither a Token nor a UsernameToken, null included, matches no
            // branch, so no authentication is added.
            if (authObj instanceof Token) {
                insertOAuthToken(port, (Token) authObj);
            } else if (authObj instanceof SFMDatastore.UsernameToken) {
                insertUserPassword(port, (SFMDatastore.UsernameToken) authObj);
            }
        }, SoapConnectionService.class.getClassLoader());
    }


    @SuppressWarnings("unchecked")
    private void insertOAuthToken(final SFMSoap port, final Token token) throws JAXBException {
        final Client client = ClientProxy.getClient(port);
        final List<Header> headers = new ArrayList<>();
        // The header has an unqualified QName "fueloauth" and carries the raw access token string,
        // serialized with a String JAXB binding.
        headers.add(new Header(new QName(FUELOAUTH), token.getAccessToken(), new JAXBDataBinding(String.class)));
        // put replaces any earlier HEADER_LIST, so a refresh leaves a single fueloauth header
        // rather than adding another one.
        client.getRequestContext().put(Header.HEADER_LIST, headers);
    }

    private void insertUserPassword(final SFMSoap soap, final SFMDatastore.UsernameToken usernameToken) {
        // Both values are checked before any interceptor is built, so an empty username or
        // password fails fast with a localized message.
        if (StringUtils.isEmpty(usernameToken.getUsername())) {
            throw new ComponentException(i18n.errUsernameIsEmpty());
        }

        if (StringUtils.isEmpty(usernameToken.getPassword())) {
            throw new ComponentException(i18n.errPasswordIsEmpty());
        }
        final Client client = ClientProxy.getClient(soap);
        final WSS4JOutInterceptor wssOut = new WSS4JOutInterceptor();
        // Configures a WS-Security UsernameToken with a plain-text password. The password is not
        // set as a property; it is handed to WSS4J through the callback below.
        wssOut.setProperty(WSHandlerConstants.ACTION, WSHandlerConstants.USERNAME_TOKEN);
        wssOut.setProperty(WSHandlerConstants.PASSWORD_TYPE, "PasswordText");
        wssOut.setProperty(WSHandlerConstants.USER, usernameToken.getUsername());
        wssOut.getProperties().put(WSHandlerConstants.PW_CALLBACK_REF, (CallbackHandler) callbacks -> {
            // Only the first callback in the array receives the password.
            final WSPasswordCallback pc = (WSPasswordCallback) callbacks[0];
            pc.setPassword(usernameToken.getPassword());
        });
        // Appends to the client's outbound chain, so each call adds another interceptor to the
        // same port.
        client.getOutInterceptors().add(wssOut);
    }

    private SFMSoapEx getPort(final SFMDatastore datastore) {
        final LoggingFeature loggingFeature = new LoggingFeature();
        loggingFeature.setPrettyLogging(true);
        final Slf4jVerboseEventSender sender = new Slf4jVerboseEventSender();
        sender.setLoggingLevel(Level.DEBUG);
        loggingFeature.setSender(sender);
        // These element names are masked in the DEBUG-level pretty logs, which keeps the OAuth
        // header and the WS-Security password out of log output.
        loggingFeature.setSensitiveElementNames(new HashSet<>(Arrays.asList(FUELOAUTH, "wsse:Password")));
        // No WSDL URL is passed, so the endpoint address has to be set on the request context
        // below.
        final PartnerAPI partnerAPI = new PartnerAPI((URL) null, loggingFeature);
        final SFMSoap soap = partnerAPI.getSoap();
        final BindingProvider provider = (BindingProvider) soap;
        final Map<String, Object> requestContext = provider.getRequestContext();
        // The suffix is joined straight onto soapUrl(), with no separator added. A base ending in
        // "/" yields ".../Service.asmx".
        requestContext.put(Message.ENDPOINT_ADDRESS, datastore.soapUrl() + "Service.asmx");

        // The datastore travels with the port so that refreshIfNeed and the describe cache key can
        // read the auth settings later.
        return new SFMSoapEx(soap, datastore);

    }

}
