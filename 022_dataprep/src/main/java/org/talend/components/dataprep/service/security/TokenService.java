/*
 * Builds a TokenContext for a datastore, choosing by authentication type how three tokens are
 * obtained: the request token, the token used to log in to Vault, and the Vault token. Each token
 * comes from a TokenManager wrapping a supplier lambda, so network calls happen only when a
 * manager invokes it, not while the context is built. The Vault token supplier depends on the JWT
 * manager: it fetches a valid JWT first and then exchanges it at Vault. Failed HTTP responses and
 * unusable payloads become ComponentExceptions carrying localized messages.
 */
package org.talend.components.dataprep.service.security;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.json.JsonObject;
import javax.json.spi.JsonProvider;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.dataprep.CommonUtils;
import org.talend.components.dataprep.datastore.PrepDataStore;
import org.talend.components.dataprep.datastore.authentication.BasicAuthentication;
import org.talend.components.dataprep.datastore.authentication.PATAuthentication;
import org.talend.components.dataprep.security.PreparationToken;
import org.talend.components.dataprep.security.TokenContext;
import org.talend.components.dataprep.security.TokenManager;
import org.talend.components.dataprep.security.VaultToken;
import org.talend.components.dataprep.service.I18nMessage;
import org.talend.components.dataprep.service.User;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.http.Response;

/**
 * Service to manage token with information from datastore.
 */
@Slf4j
@Service
public class TokenService extends BaseService {

    @Service
    private SecurityService securityService;

    @Service
    private SecurityClient securityClient;

    @Service
    private JsonProvider jsonProvider;

    @Service
    private I18nMessage i18n;

    /**
     * Produce information for Request to Preparation service.
     *
     * @param datastore contain all necessary information to compute token and all service endpoints.
     * @return A new instance of manager.
     */
    public TokenContext newTokenContext(final PrepDataStore datastore) {
        final String iamEndpoint = datastore.lookupIAMURL();
        final String tdpEnvironment = datastore.lookupEndpointURL();
        final String vaultEndpoint = datastore.lookupVaultURL();

        // BASIC logs in against the preparation endpoint, while PAT obtains its JWT from the IAM
        // endpoint; any other type throws with the type's name.
        switch (datastore.getAuthType()) {
            case BASIC:
                return this.buildBasicContext(datastore.getPasswordAuthentication(), tdpEnvironment, vaultEndpoint);
            case PAT:
                return this.buildPatContext(datastore.getPatAuthentication(), iamEndpoint, vaultEndpoint);
            default:
                throw new ComponentException(i18n.errorNotSupportedAuth(datastore.getAuthType().name()));
        }
    }

    /**
     * With PAT the request token is the PAT itself, built without any call, while a separate JWT
     * manager fetched with the PAT serves only the Vault login.
     */
    private TokenContext buildPatContext(final PATAuthentication auth, final String iamEndpoint, final String vaultEndpoint) {
        final TokenManager<PreparationToken.JWT> vaultAuthToken = this.newJWTManagerByPAT(iamEndpoint, auth);

        return TokenContext.builder()
                .requestToken(new TokenManager<>(() -> new PreparationToken.PAT(auth.getPat())))
                .vaultAuthToken(vaultAuthToken)
                .vaultToken(this.newVaultTokenManager(vaultEndpoint, vaultAuthToken))
                .build();
    }

    private TokenContext buildBasicContext(final BasicAuthentication auth, final String tdpEndpoint, final String vaultEndpoint) {
        // With BASIC one JWT manager instance is both the request token and the Vault login token,
        // so both draw on the same supplier.
        final TokenManager<PreparationToken.JWT> requestToken = this.newJWTManager(auth, tdpEndpoint);

        return TokenContext.builder()
                .requestToken(requestToken)
                .vaultAuthToken(requestToken)
                .vaultToken(this.newVaultTokenManager(vaultEndpoint, requestToken))
                .build();
    }

    /**
     * Produce a new manager to provide JWT token from user creds.
     *
     * @param auth user credential.
     * @param tdpEndpoint endpoint to request new request.
     * @return A new instance of TokenManager.
     */
    protected TokenManager<PreparationToken.JWT> newJWTManager(final BasicAuthentication auth, final String tdpEndpoint) {
        return new TokenManager<>(() -> this.retrieveJWT(tdpEndpoint, auth));
    }

    /**
     * handleNOKResponse always throws, so the header parsing below runs only for responses that
     * CommonUtils.isNOK does not flag. The JWT is read from the first value of the "Authorization"
     * response header; a missing or empty header is a user-origin error.
     */
    private PreparationToken.JWT retrieveJWT(final String endPoint, final BasicAuthentication authentication) {
        final Response<Void> response = this.requestJWT(endPoint, authentication);
        if (CommonUtils.isNOK(response)) {
            this.handleNOKResponse(response);
        }

        final Map<String, List<String>> headers = response.headers();
        final List<String> authorization = headers.get("Authorization");
        if (authorization == null || authorization.isEmpty()) {
            final String authorizationError = i18n.authorizationError();
            log.error(authorizationError);
            throw new ComponentException(ComponentException.ErrorOrigin.USER, authorizationError);
        }

        final String auth = authorization.get(0);
        return this.buildPreparationToken(auth);
    }

    private Response<Void> requestJWT(final String endPoint, final BasicAuthentication authentication) {

        // The credentials are sent as the POST body produced by User.postContent, through the
        // AccessTokenConfigurer declared on newToken.
        final User user = new User(authentication.getUsername(), authentication.getPassword());
        final String content = user.postContent();
        log.info(this.i18n.infoRequestNewToken(endPoint));
        return this.securityClient.newToken(endPoint, content);
    }

    /**
     * Produce a JWT data from its header's Authorization
     *
     * @param auth the authorization string.
     * @return a new JWT token.
     */
    protected PreparationToken.JWT buildPreparationToken(final String auth) {
        try {
            return PreparationToken.JWT.build(auth);
        } catch (ParseException e) {
            throw new ComponentException(i18n.errorParseJWT(), e);
        }
    }

    private TokenManager<VaultToken> newVaultTokenManager(final String vaultEndpoint,
            final TokenManager<PreparationToken.JWT> jwt) {
        return new TokenManager<>(() -> this.retrieveVaultToken(vaultEndpoint, jwt));
    }

    private VaultToken retrieveVaultToken(final String vaultEndpoint,
            final TokenManager<PreparationToken.JWT> jwtManager) {

        // Calling getValidToken here means each Vault login first goes through the JWT manager;
        // its authorization string is posted as {"jwt": authorization}.
        final String authorization = jwtManager.getValidToken().getAuthorization();
        final JsonObject jwtPayload = this.jsonProvider.createObjectBuilder().add("jwt", authorization).build();

        final Response<JsonObject> loginVaultResponse = this.securityClient.loginVault(vaultEndpoint, jwtPayload);
        if (CommonUtils.isNOK(loginVaultResponse)) {
            String loginError = i18n.vaultLoginError(loginVaultResponse.error(String.class));
            log.error(loginError);
            throw new ComponentException(ComponentException.ErrorOrigin.USER, loginError);
        }

        // Every exception in this block, including the ComponentException thrown for a null
        // VaultToken, is rewrapped as a user-origin ComponentException that keeps the original
        // message and cause.
        try {
            final JsonObject vault = loginVaultResponse.body();
            VaultToken token = VaultToken.build(vault);

            if (token == null) {
                throw new ComponentException(i18n.errorVaultResponse());
            }
            return token;
        }catch (Exception e) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER, e.getMessage(), e);
        }
    }

    private TokenManager<PreparationToken.JWT> newJWTManagerByPAT(final String iamEndpoint, final PATAuthentication auth) {
        return new TokenManager<>(() -> this.retrieveJWTByPAT(iamEndpoint, auth));
    }

    /**
     * The PAT travels as the bearer token option consumed by BearerAuthConfigurer, and the
     * response body itself is the JWT string parsed by buildPreparationToken.
     */
    private PreparationToken.JWT retrieveJWTByPAT(final String iamEndpoint, final PATAuthentication auth) {
        final Response<String> response = this.securityClient.newJWT(iamEndpoint, auth.getPat());
        if (CommonUtils.isNOK(response)) {
            this.handleNOKResponse(response);
        }
        final String token = response.body();
        return this.buildPreparationToken(token);
    }

    /**
     * Reads the error body as a String, logs the localized login error and always throws, so
     * callers never continue past a failed response.
     */
    private void handleNOKResponse(final Response<?> response) {
        final String responseError = (String) response.error(String.class);
        final String error = i18n.loginError(responseError);
        log.error(error);
        throw new ComponentException(ComponentException.ErrorOrigin.USER, error);
    }
}
