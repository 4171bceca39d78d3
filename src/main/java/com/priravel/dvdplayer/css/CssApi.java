/*
 * Defines the op codes, payload size limits, error codes and timeout flags for a request/response
 * exchange, plus two static checks that decide whether a received response of a given op code has
 * an acceptable size. Each request op code is odd and its response is the next even value, so
 * CAOP_REQ_ECHO 0x8001 pairs with CAOP_RESP_ECHO 0x8002. IsValidResponse checks raw payload byte
 * counts against the OP_RESP_* limits, while IsValidBase64Response checks the length of the same
 * payload after Base64 encoding. The class holds only constants and no state, so the checks can be
 * called in any order.
 */
package com.priravel.dvdplayer.css;

public class CssApi
{
    // Request op codes
    public static final int CssApiOpCode                = 0x8000;           // base op code
    /**
     * Request codes run from 0x8001 to 0x801f in steps of two, and adding one to any of them gives
     * its matching response code below.
     */
    public static final int CAOP_REQ_ECHO               = 0x8001;
    public static final int CAOP_REQ_LOCK_DISC          = 0x8003;
    public static final int CAOP_REQ_QUERY_DISC_REGION  = 0x8005;
    public static final int CAOP_REQ_QUERY_DRIVE_REGION = 0x8007;
    public static final int CAOP_REQ_SET_DRIVE_REGION   = 0x8009;
    public static final int CAOP_REQ_QUERY_LBN          = 0x800b;
    public static final int CAOP_REQ_QUERY_SCRAMBLE_STATUS = 0x800d;
    public static final int CAOP_REQ_CSS_OPEN           = 0x800f;
    public static final int CAOP_REQ_GET_CSS_KEY        = 0x8011;
    public static final int CAOP_REQ_CSS_CLOSE          = 0x8013;
    public static final int CAOP_REQ_QUERY_DVD_DISC_PRESENT  = 0x8015;
    public static final int CAOP_REQ_AUTHENTICATE       = 0x8017;
    public static final int CAOP_REQ_GET_VERSION_INFO   = 0x8019;
    public static final int CAOP_REQ_ECHO_TRIAL         = 0x801b;
    public static final int CAOP_REQ_UPDATE_TRIAL       = 0x801d;
    public static final int CAOP_REQ_ECHO_WSN           = 0x801f;

    // Response op codes
    public static final int CAOP_RESP_ECHO              = 0x8002;
    /**
     * Only some of these response codes are recognised by the two size checks at the end of the
     * class; the rest are treated like unknown codes.
     */
    public static final int CAOP_RESP_LOCK_DISC         = 0x8004;
    public static final int CAOP_RESP_QUERY_DISC_REGION = 0x8006;
    public static final int CAOP_RESP_QUERY_DRIVE_REGION= 0x8008;
    public static final int CAOP_RESP_SET_DRIVE_REGION  = 0x800A;
    public static final int CAOP_RESP_QUERY_LBN         = 0x800c;
    public static final int CAOP_RESP_QUERY_SCRAMBLE_STATUS = 0x800e;
    public static final int CAOP_RESP_CSS_OPEN          = 0x8010;
    public static final int CAOP_RESP_GET_CSS_KEY       = 0x8012;
    public static final int CAOP_RESP_CSS_CLOSE         = 0x8014;
    public static final int CAOP_RESP_QUERY_DVD_DISC_PRESENT = 0x8016;
    public static final int CAOP_RESP_AUTHENTICATE      = 0x8018;
    public static final int CAOP_RESP_GET_VERSION_INFO  = 0x801a;
    public static final int CAOP_RESP_ECHO_TRIAL        = 0x801c;
    public static final int CAOP_RESP_UPDATE_TRIAL      = 0x801e;
    public static final int CAOP_RESP_ECHO_WSN          = 0x8020;

    // Payload size limits
    private static final int SERIAL_NUMBER_LENGTH                      =30;
    /**
     * The echo request limit is derived from the serial number length: 30 + 63 gives 93 bytes.
     */
    public static final int OP_REQ_ECHO_MAX_PAYLOAD_SIZE               =SERIAL_NUMBER_LENGTH+63;
    /**
     * Most variable-length payloads are capped at 260 or 261 bytes, and a limit of 0 marks an op
     * whose request or response carries no payload.
     */
    public static final int OP_RESP_ECHO_MAX_PAYLOAD_SIZE              =261;

    public static final int OP_REQ_LOCK_DISC_MAX_PAYLOAD_SIZE          =0;
    public static final int OP_RESP_LOCK_DISC_MAX_PAYLOAD_SIZE         =260;

    public static final int OP_REQ_QUERY_DISC_REGION_MAX_PAYLOAD_SIZE  =0;
    /**
     * The two region responses are fixed-size: IsValidResponse demands exactly 2 bytes for the
     * disc region and exactly 4 for the drive region, not merely at most that many.
     */
    public static final int OP_RESP_QUERY_DISC_REGION_MAX_PAYLOAD_SIZE =2;

    public static final int OP_REQ_QUERY_DRIVE_REGION_MAX_PAYLOAD_SIZE =0;
    public static final int OP_RESP_QUERY_DRIVE_REGION_MAX_PAYLOAD_SIZE=4;

    public static final int OP_REQ_SET_DRIVE_REGION_MAX_PAYLOAD_SIZE   =1;
    public static final int OP_RESP_SET_DRIVE_REGION_MAX_PAYLOAD_SIZE  =0;

    public static final int OP_REQ_QUERY_LBN_MAX_PAYLOAD_SIZE          =260;
    public static final int OP_RESP_QUERY_LBN_MAX_PAYLOAD_SIZE         =4;

    public static final int OP_REQ_QUERY_SCRAMBLE_STATUS_MAX_PAYLOAD_SIZE = 0;
    public static final int OP_RESP_QUERY_SCRAMBLE_STATUS_MAX_PAYLOAD_SIZE   = 1;

    public static final int OP_REQ_CSS_OPEN_MAX_PAYLOAD_SIZE           = 0;
    public static final int OP_RESP_CSS_OPEN_MAX_PAYLOAD_SIZE          = 0;

    public static final int OP_REQ_CSS_KEY_MAX_PAYLOAD_SIZE            = 4;
    public static final int OP_RESP_CSS_KEY_MAX_PAYLOAD_SIZE           = 5;

    public static final int OP_REQ_CSS_CLOSE_MAX_PAYLOAD_SIZE          =0;
    public static final int OP_RESP_CSS_CLOSE_MAX_PAYLOAD_SIZE         =0;

    public static final int OP_REQ_DVD_DISC_MAX_PAYLOAD_PRESENT_SIZE   = 0;
    public static final int OP_RESP_DVD_DISC_MAX_PAYLOAD_PRESENT_SIZE  = 1;

    public static final int OP_REQ_AUTHENTICATE_MAX_PAYLOAD_SIZE       =4;
    public static final int OP_RESP_AUTHENTICATE_MAX_PAYLOAD_SIZE      =260;

    public static final int OP_REQ_GET_VERSION_INFO_MAX_PAYLOAD_SIZE   = 0;
    public static final int OP_RESP_GET_VERSION_INFO_MAX_PAYLOAD_SIZE = 260;

    public static final int OP_REQ_ECHO_TRIAL_MAX_PAYLOAD_SIZE         = 261;
    public static final int OP_RESP_ECHO_TRIAL_MAX_PAYLOAD_SIZE        = 261;

    public static final int OP_REQ_UPDATE_TRIAL_MAX_PAYLOAD_SIZE       = 261;
    public static final int OP_RESP_UPDATE_TRIAL_MAX_PAYLOAD_SIZE      = 261;

    public static final int OP_REQ_ECHO_WSN_MAX_PAYLOAD_SIZE           = 123;
    public static final int OP_RESP_ECHO_WSN_MAX_PAYLOAD_SIZE          = 261;

    // Error codes
    public static final int CAERR_RESPOND_ERROR                        = -1;
    public static final int CAERR_REQUEST_ERROR                        = -2;
    public static final int CAERR_SYNC_WORD_ERROR                      = -3;
    public static final int CAERR_SERVER_OCCUPIED_ERROR                = -4;
    public static final int CAERR_INVALID_SERIAL_NUMBER                = -5;

    // Command timeout status
    public static final int CATMOUT_CMD_TIMEOUT = 1;
    public static final int CATMOUT_CMD_OK = 0;

    // Misc constants
    public static final int MAX_LENGTH = 260;
    public static final int MAX_COMPUTERNAME_LENGTH = 15;
    private static final int MAX_SKEWNAME_LENGTH = 32;

    // Checks a raw response size against the limit for its op code
    public static boolean IsValidResponse(int dwOp, int dwResponseSize)
    {
        // Returns true only for the eight response codes handled below; every request code and the
        // other response codes, such as CAOP_RESP_QUERY_LBN or CAOP_RESP_CSS_OPEN, fall through to
        // the default branch and give false.
        switch(dwOp)
        {
            case CAOP_RESP_ECHO:
                // The upper-bound checks accept a size of 0 and any negative value, so an empty
                // payload is not rejected here.
                return dwResponseSize <= OP_RESP_ECHO_MAX_PAYLOAD_SIZE;

            case CAOP_RESP_LOCK_DISC:
                return dwResponseSize <= OP_RESP_LOCK_DISC_MAX_PAYLOAD_SIZE;

            case CAOP_RESP_QUERY_DISC_REGION:
                // Equality rather than an upper bound, so a 1-byte or 3-byte disc region response
                // is refused.
                return dwResponseSize == OP_RESP_QUERY_DISC_REGION_MAX_PAYLOAD_SIZE;

            case CAOP_RESP_QUERY_DRIVE_REGION:
                return dwResponseSize == OP_RESP_QUERY_DRIVE_REGION_MAX_PAYLOAD_SIZE;

            case CAOP_RESP_AUTHENTICATE:
                return dwResponseSize <= OP_RESP_AUTHENTICATE_MAX_PAYLOAD_SIZE;
            case CAOP_RESP_ECHO_TRIAL:
                return dwResponseSize <= OP_RESP_ECHO_TRIAL_MAX_PAYLOAD_SIZE;
            case CAOP_RESP_UPDATE_TRIAL:
                return dwResponseSize <= OP_RESP_UPDATE_TRIAL_MAX_PAYLOAD_SIZE;
            case  CAOP_RESP_ECHO_WSN:
                return dwResponseSize <= OP_RESP_ECHO_WSN_MAX_PAYLOAD_SIZE;

            // These request codes are listed explicitly but share the default result, so passing a
            // request code never validates.
            case CAOP_REQ_SET_DRIVE_REGION:
            case CAOP_REQ_QUERY_LBN:
            case CAOP_REQ_QUERY_SCRAMBLE_STATUS:
            case CAOP_REQ_CSS_OPEN:
            case CAOP_REQ_GET_CSS_KEY:
            case CAOP_REQ_CSS_CLOSE:
            case CAOP_REQ_QUERY_DVD_DISC_PRESENT:
            case CAOP_REQ_GET_VERSION_INFO:
            case CAOP_REQ_ECHO_TRIAL:
            case CAOP_REQ_UPDATE_TRIAL:
            case CAOP_REQ_ECHO_WSN:
            default:
                return false;    
        }
    }

    // Checks a Base64-encoded response size against the limit for its op code
    public static boolean IsValidBase64Response(int dwOp, int dwResponseSize)
    {
        // Limits are the Base64 lengths of the raw limits, 4 × ceil(n / 3) characters: 261 or 260
        // bytes give 4 × 87 = 348, 2 bytes give 4 and 4 bytes give 8.
        switch(dwOp)
        {
            case CAOP_RESP_ECHO:
                // The same 348 cap is used for the echo, lock-disc, authenticate, both trial and
                // WSN responses, because 260 and 261 raw bytes encode to the same length.
                return dwResponseSize <= 348;

            case CAOP_RESP_LOCK_DISC:
                return dwResponseSize <= 348;

            case CAOP_RESP_QUERY_DISC_REGION:
                // Unlike the raw check, the region sizes here are upper bounds, so a shorter
                // encoded string still passes.
                return dwResponseSize <= 4;

            case CAOP_RESP_QUERY_DRIVE_REGION:
                return dwResponseSize <= 8;

            case CAOP_RESP_AUTHENTICATE:
                return dwResponseSize <= 348;
            case CAOP_RESP_ECHO_TRIAL:
                return dwResponseSize <= 348;
            case CAOP_RESP_UPDATE_TRIAL:
                return dwResponseSize <= 348;
            case  CAOP_RESP_ECHO_WSN:
                return dwResponseSize <= 348;

            // The same set of codes returns false as in IsValidResponse, so both checks agree on
            // which op codes are recognised.
            case CAOP_REQ_SET_DRIVE_REGION:
            case CAOP_REQ_QUERY_LBN:
            case CAOP_REQ_QUERY_SCRAMBLE_STATUS:
            case CAOP_REQ_CSS_OPEN:
            case CAOP_REQ_GET_CSS_KEY:
            case CAOP_REQ_CSS_CLOSE:
            case CAOP_REQ_QUERY_DVD_DISC_PRESENT:
            case CAOP_REQ_GET_VERSION_INFO:
            case CAOP_REQ_ECHO_TRIAL:
            case CAOP_REQ_UPDATE_TRIAL:
            case CAOP_REQ_ECHO_WSN:
            default:
                return false;    
        }
    }
}
