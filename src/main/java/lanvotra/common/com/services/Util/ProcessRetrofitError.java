/*
 * Turns a Retrofit failure into an error toast for the user, or into its HTTP status code.
 * showError reports a timeout when no response arrived and the cause is a socket timeout, and a
 * credentials message on 401. Every other case, including every other HTTP error, gets the
 * no-connection message. The constants follow the standard HTTP codes; only HTTP_UNAUTHORIZED
 * drives a branch here, and three are public so code outside the package can compare them with
 * getType.
 */
package lanvotra.common.com.services.Util;

import android.content.Context;

import java.net.SocketTimeoutException;

import lanvotra.common.com.MessageToast;
import lanvotra.common.com.R;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProcessRetrofitError {

    // 1×× Informational
    static final int HTTP_CONTINUE = 100;
    static final int HTTP_SWITCHING_PROTOCOLS = 101;
    static final int HTTP_PROCESSING = 102;

    // 2×× Success
    static final int HTTP_OK = 200;
    static final int HTTP_CREATED = 201;
    static final int HTTP_ACCEPTED = 202;
    static final int HTTP_NON_AUTHORITATIVE_INFORMATION = 203;
    static final int HTTP_NO_CONTENT = 204;
    static final int HTTP_RESET_CONTENT = 205;
    static final int HTTP_PARTIAL_CONTENT = 206;
    static final int HTTP_MULTI_STATUS = 207;
    static final int HTTP_ALREADY_REPORTED = 208;

    static final int HTTP_IM_USED = 226;

    // 3×× Redirection
    static final int HTTP_MULTIPLE_CHOICES = 300;
    static final int HTTP_MOVED_PERMANENTLY = 301;
    static final int HTTP_FOUND = 302;
    static final int HTTP_SEE_OTHER = 303;
    static final int HTTP_NOT_MODIFIED = 304;
    static final int HTTP_USE_PROXY = 305;
    static final int HTTP_RESERVED = 306;
    static final int HTTP_TEMPORARY_REDIRECT = 307;
    static final int HTTP_PERMANENTLY_REDIRECT = 308;

    // 4×× Client Error
    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_UNAUTHORIZED = 401;
    static final int HTTP_PAYMENT_REQUIRED = 402;
    static final int HTTP_FORBIDDEN = 403;
    static final int HTTP_NOT_FOUND = 404;
    static final int HTTP_METHOD_NOT_ALLOWED = 405;
    static final int HTTP_NOT_ACCEPTABLE = 406;
    static final int HTTP_PROXY_AUTHENTICATION_REQUIRED = 407;
    static final int HTTP_REQUEST_TIMEOUT = 408;
    public static final int HTTP_CONFLICT = 409;
    static final int HTTP_GONE = 410;
    static final int HTTP_LENGTH_REQUIRED = 411;
    static final int HTTP_PRECONDITION_FAILED = 412;
    static final int HTTP_REQUEST_ENTITY_TOO_LARGE = 413;
    static final int HTTP_REQUEST_URI_TOO_LONG = 414;
    static final int HTTP_UNSUPPORTED_MEDIA_TYPE = 415;
    static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
    static final int HTTP_EXPECTATION_FAILED = 417;
    static final int HTTP_I_AM_A_TEAPOT = 418;

    static final int HTTP_UNPROCESSABLE_ENTITY = 422;
    static final int HTTP_LOCKED = 423;
    static final int HTTP_FAILED_DEPENDENCY = 424;

    static final int HTTP_RESERVED_FOR_WEBDAV_ADVANCED_COLLECTIONS_EXPIRED_PROPOSAL = 425;
    static final int HTTP_UPGRADE_REQUIRED = 426;

    static final int HTTP_PRECONDITION_REQUIRED = 428;
    static final int HTTP_TOO_MANY_REQUESTS = 429;
    static final int HTTP_REQUEST_HEADER_FIELDS_TOO_LARGE = 431;

    // 5×× Server Error
    static final int HTTP_INTERNAL_SERVER_ERROR = 500;
    static final int HTTP_NOT_IMPLEMENTED = 501;
    static final int HTTP_BAD_GATEWAY = 502;
    static final int HTTP_SERVICE_UNAVAILABLE = 503;
    static final int HTTP_GATEWAY_TIMEOUT = 504;
    static final int HTTP_VERSION_NOT_SUPPORTED = 505;
    static final int HTTP_VARIANT_ALSO_NEGOTIATES_EXPERIMENTAL = 506;
    static final int HTTP_INSUFFICIENT_STORAGE = 507;
    static final int HTTP_LOOP_DETECTED = 508;
    static final int HTTP_NOT_EXTENDED = 510;
    static final int HTTP_NETWORK_AUTHENTICATION_REQUIRED = 511;

    public ProcessRetrofitError(RetrofitError cause, Context context) {

    }

    /**
     * Needs the Context both to resolve the string resources and to show the toast.
     */
    public static void showError(RetrofitError cause, Context context) {
        Response response = cause.getResponse();
        // -1 marks a failure with no HTTP response, such as a network error. It never matches a
        // real status code, so the timeout check below can rely on it.
        Integer status = -1;
        if (response != null) {
            status = response.getStatus();
        }
        // Only a failure with no response whose direct cause is a SocketTimeoutException counts as
        // a timeout. A timeout nested deeper, or any other I/O error, falls through to the default
        // message.
        if (status == -1 && cause.getCause() instanceof SocketTimeoutException) {
            MessageToast.showError(context, context.getString(R.string.timeout));
        } else {
            // For example, a 401 reply shows the credential message, while a 404 or 500 reply
            // shows the same no-connection text as a dropped network.
            switch (status) {
                case HTTP_UNAUTHORIZED:
                    MessageToast.showError(context, context.getString(R.string.icorrect_credential));
                    break;
                default:
                    MessageToast.showError(context, context.getString(R.string.no_internet_connection));
                    break;
            }
        }
    }

    /**
     * Returns the raw HTTP status, or -1 when the error carries no response, for example a failed
     * connect.
     */
    public static int getType(RetrofitError cause) {
        Response response = cause.getResponse();
        int type = -1;
        if (response != null) {
            type = response.getStatus();
        }
        return type;
    }
}
